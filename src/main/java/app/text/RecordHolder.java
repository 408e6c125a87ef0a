package app.text;

import java.util.Vector;

/**
 * A certificate's description as a store reports it (CertificateInfo names the same record).
 * name/owner hold the validity dates, host/version the issuer, port/label the subject, user the
 * key algorithm, password the serial in hex, domain the signature algorithm, realm the alias.
 */
public class RecordHolder {
    public byte[] payload = Constants.EMPTY_BYTES;
    public String thumbprint = "";
    public String longThumbprint = "";
    public String name = "";
    public String owner = "";
    public Vector attributes = new Vector();
    public String host = "";
    public String version = "";
    public String port = "";
    public String user = "";
    public String password = "";
    public String domain = "";
    public String realm = "";
    public String label = "";
    public String query = "";
    public boolean secure = false;
    /** Header values: the secure mark and the two thumbprints as Base64. */
    public boolean secureFlag = false;
    public String keywordData = "";
    public String serialData = "";

    /** Keeps the encoded certificate (or key) the record describes. */
    public void setPayload(byte[] encoded) {
        this.payload = encoded == null ? Constants.EMPTY_BYTES : encoded;
    }
}
