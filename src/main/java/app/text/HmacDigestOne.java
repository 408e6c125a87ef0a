/*
 * Uses Sha256Digest whatever name is given, and the null key acts as empty until setKey.
 */
package app.text;

/** HMAC-SHA-256 engine without a key; the key is set later. */
public class HmacDigestOne extends HmacBase {
    public HmacDigestOne() {
        super(null, null);
    }

    @Override
    public Digest createDigest(String digestName) {
        return new Sha256Digest();
    }
}
