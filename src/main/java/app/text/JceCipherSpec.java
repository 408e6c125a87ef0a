/*
 * Builds cipher transforms on top of the platform JCA. The constructor upper-cases the algorithm
 * name and sets key, block and feedback sizes when the name matches one of its branches. Each
 * transform turns the mode and padding codes into an algorithm/mode/padding transformation string.
 * Each creates its Cipher on first use, feeds partial data through update and finishes with
 * doFinal. Keys come from a KeyGenerator that is created once, IVs come from a random source sized
 * by blockSize, and errors are rethrown unchecked through sneakyThrow.
 */
package app.text;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Specification: Jce custom algorithm
 */
public class JceCipherSpec extends CipherFactory {

    /**
     * algorithm holds the upper-cased, possibly replaced name; a null provider selects the
     * platform's default provider lookup.
     */
    public String algorithm, provider;
    /**
     * Created on the first generateKey call and reused afterwards.
     */
    public KeyGenerator keyGenerator = null;

    /**
     * constructor
     */
    public JceCipherSpec(String algorithm,String provider) {
        // Upper-casing makes the name checks case-insensitive; a null algorithm fails here with
        // NullPointerException.
        this.algorithm = algorithm.toUpperCase();
        this.provider = provider;
        // First branch: 128-bit block and feedback, 256-bit default key, and mode and padding code
        // 1.
        if(this.algorithm.equals(StringDecoder2.decodeHead(188, 3, 92))){
            this.keySizes = new KeySizeRange[]{ new KeySizeRange(128, 256, 64) };
            this.blockSizes = new KeySizeRange[]{ new KeySizeRange(128, 128, 0) };
            this.blockSize = 128;
            this.feedbackSize = 128;
            this.keySize = 256;
            this.mode = 1;
            this.padding = 1;
        }else if(this.algorithm.equals(StringDecoder2.decodeHead(191, 4, 126))
                || this.algorithm.equals(StringDecoder2.decodeHead(195, 9, 127))){
            // Either of the two accepted names is replaced by one fixed name, with a 128-bit
            // default key and 64-bit block and feedback, while mode and padding keep their
            // inherited values; names matching neither branch keep every inherited setting.
            this.algorithm = StringDecoder2.decodeHead(204, 6, 90);
            this.keySizes = new KeySizeRange[]{ new KeySizeRange(128, 192, 64) };
            this.keySize = 128;
            this.blockSize = 64;
            this.feedbackSize = 64;
        }
    }

    /**
     * get mode name
     */
    public static String getMode(int mode){
        // Codes 1 to 6 map to mode names; any other code returns an empty string, which leaves an
        // empty middle segment in the transformation.
        String sMode = "";
        switch(mode){
            case 1:
                sMode = StringDecoder2.decodeHead(210, 3, 117);
                break;
            case 2:
                sMode = StringDecoder2.decodeHead(213, 3, 92);
                break;
            case 3:
                sMode = StringDecoder2.decodeHead(216, 3, 5);
                break;
            case 4:
                sMode = StringDecoder2.decodeHead(219, 3, 95);
                break;
            case 5:
                sMode = StringDecoder2.decodeHead(222, 3, 63);
                break;
            case 6:
                sMode = StringDecoder2.decodeHead(225, 3, 37);
                break;
        }
        return sMode;
    }

    /**
     * get padding name
     */
    public static String errorMessage(int sPad, String provider){
        // Returns the padding name for a padding code: code 2 depends on whether a provider is
        // given, code 3 throws, and unmapped codes return an empty string.
        String sPadding = "";
        switch(sPad){
            case 1:
                sPadding = StringDecoder2.decodeHead(228, 9, 90);
                break;
            case 2:
                sPadding = (provider == null)
                        ? StringDecoder2.decodeHead(237, 12, 65)
                        : StringDecoder2.decodeHead(249, 12, 9);
                break;
            case 5:
                sPadding = StringDecoder2.decodeHead(261, 17, 76);
                break;
            case 4:
                sPadding = StringDecoder2.decodeHead(278, 12, 103);
                break;
            case 3:
                throw sneakyThrow(new CryptoException2(StringDecoder2.decodeHead(290, 21, 107)));
        }
        return sPadding;
    }

    /**
     * create encipherer
     */
    @Override
    public Transform createEncryptor(byte[] key, byte[] iv) {
        return new JceEncryptor(key,iv,mode,padding,feedbackSize,algorithm,provider);
    }

    /**
     * generate key
     */
    @Override
    public void generateKey() {
        try{
            // The generator is initialised with keySize only when it is first created, so a later
            // change to keySize does not affect the keys it generates; lookup failures are
            // rewrapped as CryptoException2 with the original message.
            if(keyGenerator == null){
                try{
                    keyGenerator =
                            (provider != null) ? KeyGenerator.getInstance(algorithm, provider) :
                                    KeyGenerator.getInstance(algorithm);
                }catch (Exception e) {
                    throw new CryptoException2(e.getMessage());
                }
                keyGenerator.init(keySize);
            }
            // Any throwable, wrapped or not, leaves through sneakyThrow.
            setKey(keyGenerator.generateKey().getEncoded());
        }catch(Throwable e){
            throw sneakyThrow(e);
        }
    }

    /**
     * for random iv
     */
    @Override
    public void generateIv(){
        // IV length is blockSize/8: 16 bytes for the first branch's 128-bit block, 8 for the
        // second branch's 64-bit block.
        setIv(SecureRandomSource.nextRandomBytes(blockSize/8));
    }

    /**
     * create decipherer
     */
    @Override
    public Transform createDecryptor(byte[] key, byte[] iv) {
        return new JceDecryptor(key,iv,mode,padding,feedbackSize,algorithm,provider);
    }

    /**
     * rethrow a throwable without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable, checked or not, propagates
        // unchanged; callers write throw sneakyThrow(e) only to satisfy the compiler.
        throw (T) thrown;
    }

    /**
     * Encrypting transform that hands all cipher work to a JCA Cipher.
     */
    public class JceEncryptor extends FeedbackMode {
        public String algorithm, transformation, provider;
        public byte[] key;
        public Cipher cipher = null;

        public JceEncryptor(byte[] key, byte[] iv, int mode, int pad, int feedbackSize,
                             String algorithm, String provider){
            super(iv, 16, 16, mode, pad, feedbackSize);
            this.algorithm = algorithm;
            // Building the transformation here means padding code 3 fails at construction rather
            // than on first use.
            this.transformation = algorithm + "/"
                    + getMode(mode) + "/" + errorMessage(pad, provider);
            this.key = key;
            this.provider = provider;
        }

        public final void initCipher(){
            try{
                // The Cipher is created and initialised only once, and later calls reuse it.
                if(cipher != null) return;
                cipher = (provider != null) ?
                        Cipher.getInstance(transformation, provider) :
                        Cipher.getInstance(transformation);
                // Mode code 2 is initialised without an IV parameter; every other mode passes the
                // IV given at construction.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm),
                        (mode == 2) ? null : new IvParameterSpec(iv));
            }catch(Throwable e){
                throw sneakyThrow(e);
            }
        }

        @Override
        public void stepFeedback(){
            // Block-by-block stepping is refused here; data must go through processInto or
            // processBytes.
            throw new CryptoException(StringDecoder2.decodeHead(311, 29, 1));
        }

        @Override
        public int processInto(
                byte[] input, int inputOffset, int length, byte[] output, int outputOffset) {
            initCipher();
            // update may return null when it has no output yet, which is reported as 0 bytes
            // written; otherwise output must have room for the returned bytes from outputOffset.
            byte[] bytes = cipher.update(input, inputOffset, length);
            if(bytes == null) return 0;
            System.arraycopy(bytes, 0, output, outputOffset, bytes.length);
            return bytes.length;
        }

        @Override
        public byte[] processBytes(byte[] input, int inputOffset, int length){
            try{
                initCipher();
                // doFinal applies padding and flushes buffered input, and it leaves the Cipher
                // reset to its initialised state, ready for a new message with the same key and
                // IV.
                return cipher.doFinal(input, inputOffset, length);
            }catch(Throwable e){
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Decrypting counterpart with the same lazy Cipher handling, initialised in DECRYPT_MODE.
     */
    public class JceDecryptor extends CipherModeBase {
        public String algorithm, transformation, provider;
        public byte[] key;
        public Cipher cipher = null;

        public JceDecryptor(byte[] key, byte[] iv, int mode, int pad, int feedbackSize,
                             String algorithm, String provider){
            super(iv, 16, 16, mode, pad, feedbackSize);
            this.algorithm = algorithm;
            this.transformation = algorithm + "/"
                    + getMode(mode) + "/" + errorMessage(pad, provider);
            this.key = key;
            this.provider = provider;
        }

        public final void initCipher(){
            try{
                if(cipher != null) return;
                cipher = (provider != null) ?
                        Cipher.getInstance(transformation, provider) :
                        Cipher.getInstance(transformation);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm),
                        (mode == 2) ? null : new IvParameterSpec(iv));
            }catch(Throwable e){
                throw sneakyThrow(e);
            }
        }

        @Override
        public void processBlock(){
            // As in the encryptor, block stepping is refused.
            throw new CryptoException(StringDecoder2.decodeHead(340, 29, 33));
        }

        @Override
        public int processInto(
                byte[] input, int inputOffset, int length, byte[] output, int outputOffset) {
            initCipher();
            byte[] bytes = cipher.update(input, inputOffset, length);
            if(bytes == null) return 0;
            System.arraycopy(bytes, 0, output, outputOffset, bytes.length);
            return bytes.length;
        }

        @Override
        public byte[] processBytes(byte[] input, int inputOffset, int length){
            try{
                initCipher();
                // doFinal checks and removes the padding here, so a padding or length error
                // surfaces from this call.
                return cipher.doFinal(input, inputOffset, length);
            }catch(Throwable e){
                throw sneakyThrow(e);
            }
        }
    }

}
