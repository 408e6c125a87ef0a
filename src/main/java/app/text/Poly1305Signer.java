package app.text;

/** HMAC-SHA-224 engine without a key; the key is set later. */
public class Poly1305Signer extends HmacBase {
    public Poly1305Signer() {
        super(null, null);
    }

    @Override
    public Digest createDigest(String digestName) {
        return new Sha224Digest();
    }
}
