/*
 * Loads a PKCS#12 store through EncryptedContainer and exposes its certificates and one private
 * key document. load first takes the document from the container; select may then replace it with
 * the key matching a chosen certificate subject.
 */
package app.text;

import java.util.Vector;

/** A PKCS#12 store as ConfigKeyStore reads it: an EncryptedContainer with the key of a chosen certificate. */
public class HeaderList {
    public EncryptedContainer container = new EncryptedContainer();
    public Document document = null;

    public void load(byte[] data, String password) {
        container.load(data, password);
        // Until load is called, getDocument returns null.
        document = container.sink;
    }

    public Document getDocument() {
        return document;
    }

    /** The certificates, each with the document of its public key. */
    public Vector getEntries() {
        Vector out = new Vector();
        for (int i = 0; i < container.parameters.size(); i++) out.add(new ParsedFile((FileInfo) container.parameters.get(i)));
        return out;
    }

    /** Makes the key stored under the same id as the certificate with this subject the document. */
    public void select(String alias) {
        for (int i = 0; i < container.parameters.size(); i++) {
            FileInfo certificate = (FileInfo) container.parameters.get(i);
            if (!ConfigKeyStore.getSubjectName(certificate).equals(alias)) continue;
            // names and parameters are index-aligned: the i-th name is the id of the i-th
            // certificate.
            String key = container.findValue((String) container.names.get(i));
            if (!ByteUtil.isNullOrEmpty(key)) {
                document = new Document();
                CertificateUtil.parsePemBlock(document, key);
            }
            // Only the first certificate with this subject is tried. If its key is empty the
            // document stays as it was, and no match also leaves it unchanged.
            return;
        }
    }
}
