/*
 * Passes the algorithm name to FileResource and sets bufferLength to 256.
 */
package app.text;

/** SHA3-256 (listed with the other SHA-3 sizes beside Sha384Digest) over java.security.MessageDigest. */
public class WhirlpoolDigest extends FileResource {
    public WhirlpoolDigest() {
        super("SHA3-256", null);
        bufferLength = 256;
    }
}
