/*
 * Passes the digest name to FileResource and records its 512-bit output size.
 */
package app.text;

/** SHA3-512 (listed with the other SHA-3 sizes beside Sha384Digest) over java.security.MessageDigest. */
public class Blake2bDigest extends FileResource {
    public Blake2bDigest() {
        super("SHA3-512", null);
        bufferLength = 512;
    }
}
