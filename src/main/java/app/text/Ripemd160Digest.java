package app.text;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/** RIPEMD-160 over BouncyCastle's lightweight digest; the JDK lacks it. */
public class Ripemd160Digest extends Digest {
    public RIPEMD160Digest engine = new RIPEMD160Digest();

    public Ripemd160Digest() {
        bufferLength = 160;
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
