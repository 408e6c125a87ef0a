/*
 * Passes the digest name to FileResource and records its 384-bit output size.
 */
package app.text;

/** SHA-384 (the digest the cascade and the provider pick between SHA-256 and SHA-512) over java.security.MessageDigest. */
public class AltDigest extends FileResource {
    public AltDigest() {
        super("SHA-384", null);
        bufferLength = 384;
    }
}
