/*
 * Holds a cipher's size limits, its chosen sizes and its current key material, and hands the key
 * and IV to the subclass factories. The size setters check each value against the allowed ranges
 * before storing it. The key and IV are copied on the way in. createEncryptor draws a random key
 * when none is set, so callers may skip generateKey.
 */
package app.text;

/**
 * Base of every cipher spec: the allowed key and block sizes, the chosen sizes, cipher mode and
 * padding, the current key and IV, and the encryptor/decryptor factories. Sizes are in bits.
 * mode: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CBC-CTS, 6 CTR, 7 XTS; padding: 1 none, 2 PKCS#5,
 * 3 zero bytes, 4 ANSI X9.23, 5 ISO 10126.
 */
public abstract class CipherFactory {
    public KeySizeRange[] keySizes;
    public KeySizeRange[] blockSizes;
    public int keySize;
    public int blockSize;
    public int feedbackSize;
    public int mode;
    public int padding;
    public byte[] keyBytes;
    public byte[] ivBytes;

    public abstract Transform createEncryptor(byte[] key, byte[] iv);

    public abstract Transform createDecryptor(byte[] key, byte[] iv);

    /** Draws a random key of keySize bits. */
    public void generateKey() {
        // keySize is in bits, so 256 gives a 32-byte key, which setKey then copies.
        setKey(IntUtil.randomBytes(keySize / 8));
    }

    /** Draws a random IV of blockSize bits. */
    public void generateIv() {
        setIv(IntUtil.randomBytes(blockSize / 8));
    }

    public void setKey(byte[] key) {
        // The copy keeps later changes to the caller's array out of the stored key.
        this.keyBytes = (byte[]) key.clone();
    }

    public void setIv(byte[] iv) {
        this.ivBytes = (byte[]) iv.clone();
    }

    /** Builds an encryptor from the current key and IV, drawing a random key when none is set. */
    public Transform createEncryptor() {
        if (keyBytes == null) {
            generateKey();
        }
        return createEncryptor(keyBytes, ivBytes);
    }

    public Transform createDecryptor() {
        // Unlike createEncryptor this draws nothing, so keyBytes and ivBytes are passed as they
        // stand, null if never set.
        return createDecryptor(keyBytes, ivBytes);
    }

    public void setKeySize(int bits) throws CryptoException2 {
        if (!IntUtil.isInRange(keySizes, bits)) {
            IntUtil.throwRangeError(keySizes);
        }
        keySize = bits;
    }

    public void setBlockSize(int bits) throws CryptoException2 {
        if (!IntUtil.isInRange(blockSizes, bits)) {
            IntUtil.throwRangeError(blockSizes);
        }
        blockSize = bits;
    }

    /** Sets the feedback size in bits (8 selects OFB-8 and CFB-8). */
    public void setOutputSize(int bits) {
        feedbackSize = bits;
    }
}
