/*
 * Uses Ripemd160Digest whatever name is given, and the null key acts as empty until setKey.
 */
package app.text;

/** HMAC-RIPEMD-160 engine without a key; the key is set later. */
public class HmacDigestTwo extends HmacBase {
    public HmacDigestTwo() {
        super(null, null);
    }

    @Override
    public Digest createDigest(String digestName) {
        return new Ripemd160Digest();
    }
}
