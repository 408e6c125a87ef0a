/*
 * A plain record of one X.509 extension's identifier, value bytes and critical flag, filled by
 * CertificateUtil.toAttributes.
 */
package app.text;

/** One certificate extension: its object identifier, encoded value and critical mark. */
public class CertificateExtension {
    public String oid;
    public byte[] value;
    public boolean critical;

    public CertificateExtension(String oid, byte[] value, boolean critical) {
        this.oid = oid;
        this.value = value;
        this.critical = critical;
    }
}
