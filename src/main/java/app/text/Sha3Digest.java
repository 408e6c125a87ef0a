/*
 * Configures the FileResource base with the name "MD2" and a 128-bit output length.
 */
package app.text;

/** MD2 (the third of the provider's three-letter names, beside MD5 and MD4) over java.security.MessageDigest. */
public class Sha3Digest extends FileResource {
    public Sha3Digest() {
        super("MD2", null);
        bufferLength = 128;
    }
}
