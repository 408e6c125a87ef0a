/*
 * Computes HMAC as H((K ^ opad) || H((K ^ ipad) || message)). setKey builds both pads, initMac
 * starts the inner hash, update feeds it, and doFinal finishes both passes.
 */
package app.text;

/** HMAC (RFC 2104) over the digest named at construction. A null key counts as empty. */
public class HmacBase extends CipherEngine2 {
    public Digest digest;
    public byte[] innerPad;
    public byte[] outerPad;

    public HmacBase(String digestName, byte[] key) {
        // createDigest is called from the constructor, so overrides run before subclass fields are
        // set.
        digest = createDigest(digestName);
        // bufferLength must be copied before setKey because it picks the block size.
        bufferLength = digest.bufferLength;
        setKey(key);
    }

    public Digest createDigest(String digestName) {
        return IntUtil.lookupKeyParams(digestName);
    }

    @Override
    public void setKey(byte[] key) {
        // Digests over 256 bits use 128-byte blocks and the rest use 64; a 256-bit digest gets 64.
        int blockSize = bufferLength > 256 ? 128 : 64;
        byte[] k = key == null ? new byte[0] : key;
        if (k.length > blockSize) {
            // Keys longer than a block are replaced by their digest, and shorter ones are
            // zero-padded, so a 20-byte key leaves bytes 20-63 of innerPad as 0x36.
            k = digest.digest(k);
        }
        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte b = i < k.length ? k[i] : 0;
            innerPad[i] = (byte) (b ^ 0x36);
            outerPad[i] = (byte) (b ^ 0x5c);
        }
        initMac();
    }

    @Override
    public void initMac() {
        digest.reset();
        digest.update(innerPad, 0, innerPad.length);
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    @Override
    public byte[] doFinal() {
        byte[] inner = digest.doFinal();
        digest.reset();
        digest.update(outerPad, 0, outerPad.length);
        digest.update(inner, 0, inner.length);
        byte[] mac = digest.doFinal();
        // Restarting with the inner pad lets the same key sign the next message without another
        // setKey.
        initMac();
        return mac;
    }
}
