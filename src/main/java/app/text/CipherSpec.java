/*
 * Describes a cipher that allows exactly 128-bit keys and 64-bit blocks, and builds encryptors and
 * decryptors from the same settings.
 */
package app.text;

/** Block cipher specification with 128-bit keys and 64-bit blocks */
public class CipherSpec extends CipherFactory {
    public int ivBits = 0;
    public int tagBits = 0;

    public CipherSpec() {
        // Each range has equal minimum and maximum, so only one key size and one block size are
        // offered.
        keySizes = new KeySizeRange[1];
        keySizes[0] = new KeySizeRange(128, 128, 0);
        blockSizes = new KeySizeRange[1];
        blockSizes[0] = new KeySizeRange(64, 64, 0);
        // The IV, feedback and block sizes all match the 64-bit block; mode and padding are passed
        // unchanged to each transform.
        ivBits = 64;
        blockSize = 64;
        feedbackSize = 64;
        keySize = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public Transform createEncryptor(byte[] key, byte[] iv) {
        return new KeyedBlockCipher2(key, iv, mode, padding, ivBits, tagBits, feedbackSize);
    }

    @Override
    public void generateKey() {
        // 128 / 8 gives a 16-byte random key.
        setKey(IntUtil.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() {
        // The IV length comes from blockSize, 64 / 8 = 8 bytes, not from ivBits.
        setIv(IntUtil.randomBytes(blockSize / 8));
    }

    @Override
    public Transform createDecryptor(byte[] key, byte[] iv) {
        return new KeyedBlockDecryptor(key, iv, mode, padding, ivBits, tagBits, feedbackSize);
    }
}
