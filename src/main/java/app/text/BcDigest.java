/*
 * Adapts a BouncyCastle Digest by forwarding reset and update, and returns each result in a new
 * array sized by the engine.
 */
package app.text;

import org.bouncycastle.crypto.Digest;

/** A digest the JDK lacks, run on a BouncyCastle lightweight engine; bufferLength is in bits. */
public abstract class BcDigest extends app.text.Digest {
    private final Digest engine;

    protected BcDigest(Digest engine, int bufferLength) {
        this.engine = engine;
        this.bufferLength = bufferLength;
    }

    @Override
    public void reset() {
        engine.reset();
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        engine.update(input, offset, length);
    }

    @Override
    public byte[] doFinal() {
        byte[] out = new byte[engine.getDigestSize()];
        // The BouncyCastle engine resets itself after doFinal, so the object can hash again.
        engine.doFinal(out, 0);
        return out;
    }
}
