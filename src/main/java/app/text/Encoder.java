/*
 * Sets up SHA-1 through FileResource and records 160, the digest size in bits, as bufferLength.
 */
package app.text;

/** SHA-1 over java.security.MessageDigest. */
public class Encoder extends FileResource {
    public Encoder() {
        super("SHA-1", null);
        bufferLength = 160;
    }
}
