/*
 * Configures a cipher with a 128-bit key and 64-bit block, encrypting through ShortBlockEngine and
 * decrypting through XteaCipher, both built with the same mode, padding, 64-bit gmacTagLen and
 * feedback size.
 */
package app.text;

public class CipherSuiteSpec extends CipherFactory {
    public int gmacTagLen = 0;

    public CipherSuiteSpec() {
        this.keySizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        this.blockSizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
        this.gmacTagLen = 64;
        this.blockSize = 64;
        this.feedbackSize = 64;
        this.keySize = 128;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public Transform createEncryptor(byte[] keyData, byte[] iv) {
        return new ShortBlockEngine(keyData, iv, this.mode, this.padding, this.gmacTagLen, this.feedbackSize);
    }

    @Override
    public void generateKey() {
        // 128 / 8 gives a 16-byte key.
        setKey(IntUtil.randomBytes(this.keySize / 8));
    }

    @Override
    public void generateIv() {
        // 64 / 8 gives an 8-byte IV.
        setIv(IntUtil.randomBytes(this.blockSize / 8));
    }

    @Override
    public Transform createDecryptor(byte[] keyData, byte[] iv) {
        return new XteaCipher(keyData, iv, this.mode, this.padding, this.gmacTagLen, this.feedbackSize);
    }
}
