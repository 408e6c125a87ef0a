/*
 * Wraps a javax.crypto Cipher in encryptor and decryptor transforms, picking the secret-key
 * algorithm name from the configured algorithm string and using the provider name when one is set.
 * Each transform creates its Cipher lazily on the first update. It initialises it with a parameter
 * spec built by reflection from selectedLength and the saved IV, then passes op to a Cipher method
 * looked up by name. The outer instance's tag and selectedLength are shared by every transform it
 * builds: the encryptor leaves the trailing tag bytes in tag, and the decryptor checks and
 * consumes tag when it finishes. Both builders run checkJavaVersion first.
 */
package app.text;

import java.lang.reflect.Constructor;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherFactory extends CipherSpecBase {
    /**
     * Compared against table strings to choose both the Cipher algorithm name and the
     * SecretKeySpec algorithm name.
     */
    public String algorithm;
    /**
     * When null, Cipher.getInstance is called without a provider, so the platform's default lookup
     * applies.
     */
    public String provider;

    public AesCipherFactory(String algo, String providerName) {
        // Block size is fixed at 128 bits and key sizes span 128 to 256; ranges spans 96 to 128,
        // and the constructor starts at its low end with setKeyLength(96).
        this.blockSizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        this.keySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 8)};
        this.ranges = new KeySizeRange[]{new KeySizeRange(96, 128, 8)};
        // generateKey derives its byte count from this, so the default key is 256 / 8 = 32 bytes.
        this.keySize = 256;
        this.blockSize = 128;
        this.feedbackSize = 128;
        this.algorithm = algo;
        this.provider = providerName;
        setKeyLength(96);
    }

    public class AesEncryptor extends FeedbackMode implements CipherTransform {
        public Cipher cipher;
        public SecretKey key;
        public byte[] op;
        public String providerName;
        public byte[] saveIV;

        public AesEncryptor(SecretKey secretKey, byte[] iv, byte[] input, int size, int blockLength, String provider) {
            super(iv, 16, 16, 1, 1, blockLength);
            this.finished = true;
            this.passThrough = true;
            this.key = secretKey;
            this.saveIV = iv;
            this.op = input;
            this.providerName = provider;
            // This sets state on the outer factory, so building another transform from the same
            // factory changes the length this one uses too.
            AesCipherFactory.this.setKeyLength(size);
            // Left null so the first updateCipher call builds and initialises the Cipher.
            this.cipher = null;
        }

        @Override
        public void stepFeedback() throws CryptoException2 {
            // Always throws: this transform does its work only through the wrapped Cipher, never
            // by stepping feedback block by block.
            throw new CryptoException2(StringTable.composeFromInts(315, 29, 38));
        }

        @Override
        public void setIv(byte[] iv) {
        }

        // Lazily creates and initialises the cipher for encryption on first use
        public int updateCipher(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
            String algName;
            String paramClassName;
            try {
                // Runs only while cipher is null; processBytes resets it, so the next call
                // re-initialises with the saveIV, op and selectedLength current at that moment.
                if (this.cipher == null) {
                    // The algorithm name and the parameter class name come as one of two pairs,
                    // chosen by a single string comparison.
                    if (AesCipherFactory.this.algorithm.equals(StringTable.composeFromInts(344, 7, 105))) {
                        algName = StringTable.composeFromInts(351, 17, 83);
                        paramClassName = StringTable.composeFromInts(368, 34, 10);
                    } else {
                        algName = StringTable.composeFromInts(402, 17, 22);
                        paramClassName = StringTable.composeFromInts(419, 34, 45);
                    }
                    if (this.providerName == null) {
                        this.cipher = Cipher.getInstance(algName);
                    } else {
                        this.cipher = Cipher.getInstance(algName, this.providerName);
                    }
                    // The named class must have a public (int, byte[]) constructor, and its
                    // instance must implement AlgorithmParameterSpec, or the cast on the next
                    // lines fails and the error is rethrown.
                    Class c = Class.forName(paramClassName);
                    Constructor ct = c.getConstructor(new Class[]{Integer.TYPE, byte[].class});
                    Object attrParams = ct.newInstance(new Object[]{Integer.valueOf(AesCipherFactory.this.selectedLength), this.saveIV});
                    // Mode 1 is Cipher.ENCRYPT_MODE.
                    this.cipher.init(1, this.key, (AlgorithmParameterSpec) attrParams);
                    // Looks up a public Cipher method by name that takes one byte[], and calls it
                    // with op once init has finished.
                    Cipher.class.getMethod(StringTable.composeFromInts(453, 9, 94), new Class[]{byte[].class}).invoke(this.cipher, new Object[]{this.op});
                }
                // Returns the number of bytes update wrote, which can be fewer than inLen when the
                // Cipher holds input back until doFinal.
                return this.cipher.update(in, inOfs, inLen, out, outOfs);
            } catch (Throwable t) {
                // Every failure, checked or not, propagates unchanged through sneakyThrow.
                throw sneakyThrow(t);
            }
        }

        @Override
        public int processInto(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
            return updateCipher(in, inOfs, inLen, out, outOfs);
        }

        @Override
        public byte[] getIv() {
            // Returns the factory's tag, not saveIV.
            return AesCipherFactory.this.tag;
        }

        @Override
        public void prepare(byte[] newIv, byte[] newOp, int newKeyLength) {
            // The new IV, op and length take effect only when the Cipher is rebuilt, that is,
            // after processBytes has finished the previous run.
            this.saveIV = newIv;
            this.op = newOp;
            AesCipherFactory.this.setKeyLength(newKeyLength);
        }

        // Encrypts the input; the trailing tag bytes of the final output are kept as the tag
        @Override
        public byte[] processBytes(byte[] in, int inOfs, int inLen) {
            try {
                // The bounds check runs before any cipher work, so an overlong request leaves
                // cipher state untouched.
                if (inOfs + inLen > in.length) {
                    throw new Exception(StringTable.composeFromInts(462, 58, 51));
                }
                byte[] out = new byte[inLen];
                int written = updateCipher(in, inOfs, inLen, out, 0);
                // doFinal returns any data the Cipher held back plus the trailing tag bytes; the
                // whole result is kept in tag for now and trimmed below.
                AesCipherFactory.this.tag = this.cipher.doFinal();
                this.cipher = null;
                byte[] res = AesCipherFactory.this.tag;
                // The held-back data length is the doFinal length minus selectedLength / 8; it
                // must equal what update left unwritten. Example: selectedLength 128, inLen 40,
                // written 32, doFinal 24 bytes gives 24 - 16 = 8 = 40 - 32.
                int rawDataLength = res.length - (AesCipherFactory.this.selectedLength / 8);
                int remaining = inLen - written;
                if (rawDataLength != remaining) {
                    throw new Exception(StringTable.composeFromInts(520, 17, 51));
                }
                // In that example, bytes 0 to 7 of the doFinal result fill out[32..39], and tag
                // keeps the last 16 bytes; when update wrote everything, tag already holds only
                // tag bytes.
                if (written < inLen) {
                    System.arraycopy(res, 0, out, written, remaining);
                    byte[] full = AesCipherFactory.this.tag;
                    AesCipherFactory.this.tag = ByteUtil.subArray(full, remaining, full.length - remaining);
                }
                return out;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }

    /**
     * Reads a system property named by the table. A "1." prefix is dropped, so "1.8.0_292" becomes
     * "8.0_292". The major number then runs up to the first '.', or else the first '-', or else
     * the whole string, so "17.0.2" gives 17 and "9-ea" gives 9. Numbers of 6 or less throw. A
     * missing property or non-numeric text also fails, and the error is rethrown.
     */
    public static void checkJavaVersion() {
        try {
            String version = System.getProperty(StringTable.composeFromInts(262, 12, 122));
            if (version.startsWith("1.")) {
                version = ByteUtil.substringFrom(version, 2);
            }
            int endIndex = version.indexOf('.');
            int dashIndex = version.indexOf('-');
            if (endIndex <= -1) {
                if (dashIndex > -1) {
                    endIndex = dashIndex;
                } else {
                    endIndex = version.length();
                }
            }
            if (Integer.parseInt(version.substring(0, endIndex)) <= 6) {
                throw new CryptoException2(StringTable.composeFromInts(274, 41, 40));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void generateKey() {
        // Example: keySize 256 gives a 32-byte key.
        int keyLength = this.keySize / 8;
        // The strong random source is created once, on first need, and stored in a static field
        // for all later keys.
        if (SecureRandomSource.strongRandom == null) {
            SecureRandomSource.strongRandom = SecureRandomSource.createRandom(StringDecoder2.decodeFirst(10, 7, 124));
        }
        byte[] out = new byte[keyLength];
        SecureRandomSource.strongRandom.nextBytes(out);
        setKey(out);
    }

    @Override
    public void generateIv() {
        // The IV is always 12 random bytes, whatever blockSize says.
        setIv(SecureRandomSource.nextRandomBytes(12));
    }

    @Override
    public CipherTransform buildEncryptor(byte[] key, byte[] iv, byte[] input) {
        SecretKeySpec skey;
        checkJavaVersion();
        // Three table strings select one key algorithm name; every other algorithm value gets the
        // second name.
        if (this.algorithm.equals(StringTable.composeFromInts(204, 6, 1)) || this.algorithm.equals(StringTable.composeFromInts(210, 7, 38)) || this.algorithm.equals(StringTable.composeFromInts(217, 7, 75))) {
            skey = new SecretKeySpec(key, StringTable.composeFromInts(224, 3, 19));
        } else {
            skey = new SecretKeySpec(key, StringTable.composeFromInts(227, 6, 124));
        }
        return new AesEncryptor(skey, iv, input, this.selectedLength, this.feedbackSize, this.provider);
    }

    @Override
    public CipherTransform buildDecryptor(byte[] key, byte[] iv, byte[] input, byte[] tempIvTag) {
        SecretKeySpec skey;
        checkJavaVersion();
        if (this.algorithm.equals(StringTable.composeFromInts(233, 6, 44)) || this.algorithm.equals(StringTable.composeFromInts(239, 7, 105)) || this.algorithm.equals(StringTable.composeFromInts(246, 7, 92))) {
            skey = new SecretKeySpec(key, StringTable.composeFromInts(253, 3, 18));
        } else {
            skey = new SecretKeySpec(key, StringTable.composeFromInts(256, 6, 121));
        }
        // tempIvTag is stored as the factory's tag, replacing whatever an earlier encryptor left
        // there.
        return new AesDecryptor(skey, iv, input, tempIvTag, this.selectedLength, this.feedbackSize, this.provider);
    }

    public class AesDecryptor extends CipherModeBase implements CipherTransform {
        public Cipher cipher;
        public SecretKey key;
        public byte[] op;
        public String providerName;
        public byte[] saveIV;

        public AesDecryptor(SecretKey secretKey, byte[] iv, byte[] input, byte[] tempIvTag, int size, int blockLength, String provider) {
            super(iv, 16, 16, 1, 1, blockLength);
            this.finished = true;
            this.passThrough = true;
            this.key = secretKey;
            this.saveIV = iv;
            this.op = input;
            AesCipherFactory.this.tag = tempIvTag;
            this.providerName = provider;
            AesCipherFactory.this.setKeyLength(size);
            this.cipher = null;
        }

        @Override
        public void processBlock() throws CryptoException2 {
            // Always throws: decryption goes only through the wrapped Cipher.
            throw new CryptoException2(StringTable.composeFromInts(537, 29, 33));
        }

        @Override
        public void setIv(byte[] iv) {
            // Unlike the encryptor, this setIv replaces the factory's tag, which processBytes
            // later checks and passes to doFinal.
            AesCipherFactory.this.tag = iv;
        }

        @Override
        public void setIv(byte[] iv, byte[] input, byte[] tempIvTag, int size) {
            this.saveIV = iv;
            this.op = input;
            AesCipherFactory.this.tag = tempIvTag;
            AesCipherFactory.this.setKeyLength(size);
        }

        // Lazily creates and initialises the cipher for decryption on first use
        public int updateCipher(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
            String algName;
            String paramClassName;
            int outLen;
            try {
                if (this.cipher == null) {
                    if (AesCipherFactory.this.algorithm.equals(StringTable.composeFromInts(566, 7, 38))) {
                        algName = StringTable.composeFromInts(573, 17, 10);
                        paramClassName = StringTable.composeFromInts(590, 34, 57);
                    } else {
                        algName = StringTable.composeFromInts(624, 17, 31);
                        paramClassName = StringTable.composeFromInts(641, 34, 44);
                    }
                    if (this.providerName == null) {
                        this.cipher = Cipher.getInstance(algName);
                    } else {
                        this.cipher = Cipher.getInstance(algName, this.providerName);
                    }
                    Class c = Class.forName(paramClassName);
                    Constructor ct = c.getConstructor(new Class[]{Integer.TYPE, byte[].class});
                    Object attrParams = ct.newInstance(new Object[]{Integer.valueOf(AesCipherFactory.this.selectedLength), this.saveIV});
                    // Mode 2 is Cipher.DECRYPT_MODE.
                    this.cipher.init(2, this.key, (AlgorithmParameterSpec) attrParams);
                    Cipher.class.getMethod(StringTable.composeFromInts(675, 9, 99), new Class[]{byte[].class}).invoke(this.cipher, new Object[]{this.op});
                }
                outLen = this.cipher.update(in, inOfs, inLen, out, outOfs);
                return outLen;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public int processInto(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) {
            return updateCipher(in, inOfs, inLen, out, outOfs);
        }

        @Override
        public byte[] getIv() {
            return AesCipherFactory.this.tag;
        }

        @Override
        public byte[] processBytes(byte[] in, int inOfs, int inLen) {
            byte[] res;
            try {
                if (inOfs + inLen > in.length) {
                    throw new Exception(StringTable.composeFromInts(684, 58, 44));
                }
                // An empty tag is rejected unless selectedLength is 0; otherwise its length must
                // be selectedLength / 8, for example 16 bytes for 128, or error 2001 is raised.
                if (AesCipherFactory.this.tag.length <= 0 && AesCipherFactory.this.selectedLength != 0) {
                    throw new CryptoException(StringTable.composeFromInts(742, 22, 51));
                } else if (AesCipherFactory.this.selectedLength / 8 != AesCipherFactory.this.tag.length) {
                    throw new CryptoException(2001, StringTable.composeFromInts(764, 38, 92));
                } else {
                    byte[] out = new byte[inLen];
                    int written = updateCipher(in, inOfs, inLen, out, 0);
                    // The tag is the final input to doFinal, so a mismatch makes doFinal throw,
                    // and that error is rethrown.
                    res = this.cipher.doFinal(AesCipherFactory.this.tag);
                    this.cipher = null;
                    // update may write nothing when the Cipher holds all data until doFinal; in
                    // that case the doFinal output is returned alone, otherwise it is appended to
                    // the first written bytes.
                    if (written != 0) {
                        byte[] combined = new byte[(res.length + written)];
                        System.arraycopy(out, 0, combined, 0, written);
                        System.arraycopy(res, 0, combined, written, res.length);
                        res = combined;
                    }
                    return res;
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions escape without a throws clause, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" so the compiler
        // sees that the path ends.
        throw (T) thrown;
    }
}
