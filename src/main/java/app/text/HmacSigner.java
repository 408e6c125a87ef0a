/*
 * Hands HmacBase no key and no digest name at construction, and returns an AltDigest whatever
 * digestName is asked for.
 */
package app.text;

/** HMAC-SHA-384 engine without a key; the key is set later. */
public class HmacSigner extends HmacBase {
    public HmacSigner() {
        super(null, null);
    }

    @Override
    public Digest createDigest(String digestName) {
        return new AltDigest();
    }
}
