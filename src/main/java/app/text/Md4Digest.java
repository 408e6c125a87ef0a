package app.text;

import org.bouncycastle.crypto.digests.MD4Digest;

/** MD4 over BouncyCastle's lightweight digest; the JDK lacks it. */
public class Md4Digest extends Digest {
    public MD4Digest engine = new MD4Digest();

    public Md4Digest() {
        bufferLength = 128;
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
