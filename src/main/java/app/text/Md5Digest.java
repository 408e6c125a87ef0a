package app.text;

/** MD5 over java.security.MessageDigest. */
public class Md5Digest extends FileResource {
    public Md5Digest() {
        super("MD5", null);
        bufferLength = 128;
    }
}
