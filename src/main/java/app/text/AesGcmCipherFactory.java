/*
 * Builds AES-GCM encryptors and decryptors behind the CipherTransform interface, and generates
 * random keys and 12-byte nonces. Each transform expands its key into a GcmState once, at
 * construction. Each processBytes call then restarts that state from the nonce and associated
 * data, runs GcmEngine.crypt over a copy of the requested slice, and computes a tag. The encryptor
 * exposes that tag through getIv. The decryptor holds an expected tag and returns plaintext only
 * when the computed tag matches it.
 */
package app.text;

import java.security.MessageDigest;

public class AesGcmCipherFactory extends CipherSpecBase {
    public AesGcmCipherFactory() {
        // Values run from 96 to 128 in steps of 8, giving five sizes: 96, 104, 112, 120 and 128.
        ranges = new KeySizeRange[]{new KeySizeRange(96, 128, 8)};
        keySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 8)};
        blockSizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        keySize = 256;
        blockSize = 128;
        feedbackSize = 128;
        setKeyLength(96);
    }

    @Override
    public void generateKey() {
        // keySize / 8 gives the key size in bytes: 256 / 8 = 32 random bytes.
        setKey(IntUtil.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() {
        // Twelve random bytes give the 96-bit nonce length that GCM uses directly.
        setIv(IntUtil.randomBytes(12));
    }

    @Override
    public CipherTransform buildEncryptor(byte[] key, byte[] nonce, byte[] aad) {
        // selectedLength becomes the transform's tag length in bits, so the tag is selectedLength
        // / 8 bytes long.
        return new Encryptor(key, nonce, aad, selectedLength, feedbackSize);
    }

    @Override
    public CipherTransform buildDecryptor(byte[] key, byte[] nonce, byte[] aad, byte[] tag) {
        return new Decryptor(key, nonce, aad, tag, selectedLength, feedbackSize);
    }

    public class Encryptor extends FeedbackMode implements CipherTransform {
        public byte[] nonce;
        public byte[] associatedData;
        public GcmState cipherState;
        public int tagLength;

        public Encryptor(byte[] key, byte[] nonce, byte[] associatedData, int tagLength, int blockSize) {
            super(nonce, 16, 16, 1, 1, blockSize);
            cipherState = new GcmState();
            finished = true;
            passThrough = true;
            cipherState.indexes = new int[64];
            this.nonce = nonce;
            this.associatedData = associatedData;
            this.tagLength = tagLength;
            // expandKey fills cipherState.indexes from the whole key, and its return value is kept
            // as count; later encrypt calls reuse this expanded key.
            cipherState.count = KeyScheduler.expandKey(key, 0, key.length, cipherState.indexes, new int[64]);
        }

        @Override
        public void stepFeedback() throws CryptoException2 {
            blockBuffer = encrypt(blockBuffer);
        }

        public byte[] encrypt(byte[] plaintext) throws CryptoException2 {
            // Unless keyLength is 2, each call restarts GCM from the current nonce and associated
            // data, so every call starts a fresh message instead of continuing the previous one.
            if (cipherState.keyLength != 2) {
                GcmEngine.reset(cipherState);
                GcmEngine.setNonce(cipherState, nonce);
                GcmEngine.setAad(cipherState, associatedData);
            }
            byte[] encrypted = new byte[plaintext.length];
            GcmEngine.crypt(cipherState, plaintext, encrypted, true);
            return encrypted;
        }

        @Override
        public void setIv(byte[] bytes) {
        }

        @Override
        public void prepare(byte[] nonce, byte[] aad, int tagLength) {
            this.nonce = nonce;
            associatedData = aad;
            this.tagLength = tagLength;
        }

        @Override
        public byte[] getIv() {
            // Returns the tag stored by the latest processBytes call, not the nonce; before any
            // call it is whatever cipherState.data held.
            return cipherState.data;
        }

        @Override
        public byte[] processBytes(byte[] data, int offset, int length) {
            try {
                // Example: 10 bytes of data with offset 4 and length 8 would need bytes up to
                // index 11, so 12 > 10 throws.
                if (offset + length > data.length) {
                    throw new Exception(StringPool.get(0, 58, 44));
                }
                byte[] output = new byte[length];
                byte[] clone = new byte[length];
                System.arraycopy(data, offset, clone, 0, length);
                byte[] encrypted = encrypt(clone);
                // The tag's byte count comes from its bit length: 96 / 8 = 12, and 128 / 8 = 16.
                byte[] tag = new byte[tagLength / 8];
                // computeTag must run after encrypt, because it finalises the state that encrypt
                // just ran over the input.
                GcmEngine.computeTag(cipherState, tag);
                cipherState.data = tag;
                return encrypted;
            } catch (Throwable error) {
                throw sneakyThrow(error);
            }
        }

        // Rethrows checked exceptions without declaring them
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public class Decryptor extends CipherModeBase implements CipherTransform {
        public byte[] nonce;
        public byte[] associatedData;
        public byte[] tag;
        public GcmState cipherState;
        public int tagLength;

        public Decryptor(byte[] key, byte[] nonce, byte[] associatedData, byte[] tag, int tagLength, int blockSize) {
            super(nonce, 16, 16, 1, 1, blockSize);
            cipherState = new GcmState();
            finished = true;
            passThrough = true;
            cipherState.indexes = new int[64];
            this.nonce = nonce;
            this.associatedData = associatedData;
            this.tag = tag;
            this.tagLength = tagLength;
            cipherState.count = KeyScheduler.expandKey(key, 0, key.length, cipherState.indexes, new int[64]);
        }

        @Override
        public void processBlock() throws CryptoException2 {
            blockBuffer = decrypt(blockBuffer);
        }

        public byte[] decrypt(byte[] ciphertext) throws CryptoException2 {
            // Uses the same restart rule as encrypt: the state is rebuilt from the nonce and
            // associated data unless keyLength is 2.
            if (cipherState.keyLength != 2) {
                GcmEngine.reset(cipherState);
                GcmEngine.setNonce(cipherState, nonce);
                GcmEngine.setAad(cipherState, associatedData);
            }
            byte[] text = new byte[ciphertext.length];
            // Unlike encrypt, the output blockBuffer comes first and the ciphertext second.
            GcmEngine.crypt(cipherState, text, ciphertext, false);
            return text;
        }

        @Override
        public void setIv(byte[] bytes) {
            // In the decryptor, the IV accessors carry the expected tag, which processBytes later
            // checks.
            tag = bytes;
        }

        @Override
        public void setIv(byte[] nonce, byte[] aad, byte[] bytes, int tagLength) {
            this.nonce = nonce;
            associatedData = aad;
            tag = bytes;
            this.tagLength = tagLength;
        }

        @Override
        public byte[] getIv() {
            return tag;
        }

        @Override
        public byte[] processBytes(byte[] data, int offset, int length) {
            try {
                if (offset + length > data.length) {
                    throw new Exception(StringPool.get(58, 58, 121));
                }
                // An empty tag is refused whenever a nonzero tag length is expected.
                if (tag.length <= 0 && tagLength != 0) {
                    throw new CryptoException(StringPool.get(116, 22, 57));
                }
                String msg = StringPool.get(138, 38, 13);
                // Checked before decrypting: a tagLength of 128 needs a 16-byte tag. A mismatch
                // throws code 2001 with the same message as a failed comparison.
                if (tagLength / 8 != tag.length) {
                    throw new CryptoException(2001, msg);
                }
                byte[] clone = new byte[length];
                System.arraycopy(data, offset, clone, 0, length);
                byte[] decrypted = decrypt(clone);
                byte[] cipherTag = new byte[tag.length];
                GcmEngine.computeTag(cipherState, cipherTag);
                // MessageDigest.isEqual compares the whole arrays, however early they differ, and
                // the decrypted bytes are returned only if the tags match.
                if (!MessageDigest.isEqual(cipherTag, tag)) {
                    throw new CryptoException(2001, msg);
                }
                return decrypted;
            } catch (Throwable error) {
                throw sneakyThrow(error);
            }
        }

        // Rethrows checked exceptions without declaring them
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
