/*
 * Configures a block cipher factory with a 128-bit block and feedback size, a 256-bit default key
 * and mode and padding codes of 1, then passes keys, IVs and those settings to separate encrypting
 * and decrypting transforms.
 */
package app.text;

/**
 * Specification: Aes Cipher.
 */
public class AesCipherSpec extends CipherFactory {

    /**
     * 构造函数
     */
    public AesCipherSpec() {
        this.keySizes = new KeySizeRange[]{ new KeySizeRange(128, 256, 8) };
        this.blockSizes = new KeySizeRange[]{ new KeySizeRange(128, 128, 0) };
        this.blockSize = 128;
        this.feedbackSize = 128;
        this.keySize = 256;
        this.mode = 1;
        this.padding = 1;
    }

    /**
     * create encipherer
     */
    @Override
    public Transform createEncryptor(byte[] key, byte[] iv) {
        return new TableCipher(key,iv,mode,padding,feedbackSize);
    }

    /**
     * overwrite method in super
     */
    @Override
    public void setKey(byte[] key){
        super.setKey(key);
    }

    /**
     * for random key
     */
    @Override
    public void generateKey(){
        // Key length follows keySize in bits, so 256/8 gives 32 random bytes.
        super.setKey(IntUtil.randomBytes(keySize/8));
    }

    /**
     * for random iv
     */
    @Override
    public void generateIv(){
        // IV length follows blockSize, so 128/8 gives 16 random bytes.
        setIv(IntUtil.randomBytes(blockSize/8));
    }

    /**
     * create decipherer
     */
    @Override
    public Transform createDecryptor(byte[] key, byte[] iv) {
        return new BlockCipherEngine(key,iv,mode,padding,feedbackSize);
    }
}
