package app.text;

public class CipherSpec2 extends CipherFactory {

    public CipherSpec2() {
        // The minimum key size depends on Constants.smallKeySupport. The IV is fixed at 64 bits, and
        // the defaults are 64-bit block and key.
        keySizes = new KeySizeRange[]{
            new KeySizeRange(
                Constants.smallKeySupport ? 8 : 112,
                128, 8)
        };
        blockSizes = new KeySizeRange[]{
            new KeySizeRange(64, 64, 0)
        };
        blockSize = 64;
        feedbackSize = 64;
        keySize = 64;
        mode     = 1;
        padding  = 1;
    }

    @Override
    public Transform createEncryptor(byte[] key, byte[] iv) {
        return new EncryptEngine(key, iv, mode, padding, feedbackSize);
    }

    @Override
    public void generateKey() {
        // Sizes are in bits, so 64 gives 8 random bytes.
        setKey(IntUtil.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() {
        setIv(IntUtil.randomBytes(blockSize / 8));
    }

    @Override
    public Transform createDecryptor(byte[] key, byte[] iv) {
        return new IdeaEngine(key, iv, mode, padding, feedbackSize);
    }
}
