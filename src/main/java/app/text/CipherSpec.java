package app.text;

/** Block cipher specification with 128-bit keys and 64-bit blocks */
public class CipherSpec extends BaseBlockCipher {
    public int ivBits = 0;
    public int tagBits = 0;

    public CipherSpec() {
        keySizes = new KeySizeRange[1];
        keySizes[0] = new KeySizeRange(128, 128, 0);
        ivSizes = new KeySizeRange[1];
        ivSizes[0] = new KeySizeRange(64, 64, 0);
        ivBits = 64;
        ivSize = 64;
        blockSize = 64;
        keySize = 128;
        modeCode = 1;
        paddingCode = 1;
    }

    @Override
    public Transform createEncryptor(byte[] key, byte[] iv) {
        return new KeyedBlockCipher2(key, iv, modeCode, paddingCode, ivBits, tagBits, blockSize);
    }

    @Override
    public void generateKey() {
        setKey(IntUtil.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() {
        setIv(IntUtil.randomBytes(ivSize / 8));
    }

    @Override
    public Transform createDecryptor(byte[] key, byte[] iv) {
        return new KeyedBlockDecryptor(key, iv, modeCode, paddingCode, ivBits, tagBits, blockSize);
    }
}
