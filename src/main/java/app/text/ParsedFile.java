/*
 * Builds a FileInfo, either by parsing bytes from offset 0 or by taking one already parsed. It
 * then converts the extensions bytes nested inside it into a fresh Document through
 * CertificateUtil.toJavaKey.
 */
package app.text;

public class ParsedFile {
    public FileInfo fileInfo = null;
    public Document document = null;

    public ParsedFile(byte[] b) {
        this.fileInfo = new FileInfo();
        this.document = new Document();
        this.fileInfo.parse(b, 0);
        CertificateUtil.toJavaKey(this.document, this.fileInfo.sequenceDecoder.lengthTree.extensions.toByteArray());
    }

    public ParsedFile(FileInfo f) {
        this.fileInfo = f;
        this.document = new Document();
        CertificateUtil.toJavaKey(this.document, this.fileInfo.sequenceDecoder.lengthTree.extensions.toByteArray());
    }

}
