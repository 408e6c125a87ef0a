package app.text;

import org.bouncycastle.crypto.digests.GOST3411Digest;

/** GOST R 34.11-94 over BouncyCastle's lightweight digest; the JDK lacks it. */
public class GostDigest extends Digest {
    public GOST3411Digest engine = new GOST3411Digest();

    public GostDigest() {
        bufferLength = 256;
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
        engine.doFinal(out, 0);
        return out;
    }
}
