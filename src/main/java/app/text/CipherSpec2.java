package app.text;

public class CipherSpec2 extends BaseBlockCipher {

    public CipherSpec2() {
        // The minimum key size depends on Constants.useShortKeys. The IV is fixed at 64 bits, and
        // the defaults are 64-bit block and key.
        keySizes = new KeySizeRange[]{
            new KeySizeRange(
                Constants.useShortKeys ? 8 : 112,
                128, 8)
        };
        ivSizes = new KeySizeRange[]{
            new KeySizeRange(64, 64, 0)
        };
        ivSize = 64;
        blockSize = 64;
        keySize = 64;
        mode     = 1;
        variant  = 1;
    }

    @Override
    public Transform newEncryptor(byte[] key, byte[] iv) {
        return new EncryptEngine(key, iv, mode, variant, blockSize);
    }

    @Override
    public void generateKey() {
        // Sizes are in bits, so 64 gives 8 random bytes.
        setKey(IntUtil.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() {
        setIv(IntUtil.randomBytes(ivSize / 8));
    }

    @Override
    public Transform newDecryptor(byte[] key, byte[] iv) {
        return new IdeaEngine(key, iv, mode, variant, blockSize);
    }
}
