/*
 * Each Aead derives its Poly1305 key from the first keystream block, feeds the additional data
 * into the MAC when it is built, then runs text through processInto and finishes in processBytes.
 * The enclosing size field is read at construction as the starting block counter, so it must be
 * set before a build method is called. After processBytes, an encryptor exposes its computed tag
 * through getIv, while a decryptor checks the supplied tag and throws if it does not match.
 */
package app.text;

import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ChaCha20-Poly1305 (RFC 8439 layout) with a 12-byte nonce: the one-time Poly1305 key is the
 * keystream block at counter size, the text runs from size + 1. The tag is 128 bits.
 */
public class SizedCipher extends CipherSpecBase {
    public long size = 0L;

    public SizedCipher() {
        // Each list offers a single size: 256-bit keys, 96-bit nonces and 128 as the only range
        // and selected length.
        ranges = new KeySizeRange[] {new KeySizeRange(128, 128, 0)};
        keySizes = new KeySizeRange[] {new KeySizeRange(256, 256, 0)};
        blockSizes = new KeySizeRange[] {new KeySizeRange(96, 96, 0)};
        keySize = 256;
        blockSize = 96;
        selectedLength = 128;
    }

    @Override
    public CipherTransform buildEncryptor(byte[] key, byte[] nonce, byte[] aad) {
        // An encryptor starts with no tag; processBytes fills it in.
        return new Aead(key, nonce, aad, null, true);
    }

    @Override
    public CipherTransform buildDecryptor(byte[] key, byte[] nonce, byte[] aad, byte[] tag) {
        return new Aead(key, nonce, aad, tag, false);
    }

    public class Aead implements CipherTransform {
        public ChaChaCore core = new ChaChaCore();
        public Poly1305 mac = new Poly1305();
        public byte[] tag;
        public boolean encrypt;
        public long aadLength;
        public long textLength;

        public Aead(byte[] key, byte[] nonce, byte[] aad, byte[] tag, boolean encrypt) {
            // Running 64 zero bytes through the cipher yields exactly one keystream block; only
            // its first 32 bytes key Poly1305 and the rest are unused.
            byte[] polyKey = new byte[64];
            core.init(key, nonce, size);
            core.process(polyKey);
            mac.init(new KeyParameter(polyKey, 0, 32));
            // A null aad counts as none: nothing is authenticated and aadLength stays 0.
            if (aad != null) {
                mac.update(aad, 0, aad.length);
                // Example: 20 bytes of aad are followed by 12 zero bytes, so the text starts on a
                // 16-byte boundary in the MAC input.
                pad(aad.length);
                aadLength = aad.length;
            }
            this.tag = tag;
            this.encrypt = encrypt;
        }

        void pad(long length) {
            byte[] zeros = new byte[16];
            // A length already on a 16-byte boundary, including zero, adds no padding.
            if (length % 16 != 0) {
                mac.update(zeros, 0, (int) (16 - length % 16));
            }
        }

        @Override
        public int processInto(byte[] input, int inOff, int inLen, byte[] output, int outOff) {
            byte[] data = ByteUtil.subArray(input, inOff, inLen);
            // The MAC always covers ciphertext: decryption authenticates the input before the
            // keystream is applied, and encryption authenticates the output after it.
            if (!encrypt) {
                mac.update(data, 0, inLen);
            }
            core.process(data);
            if (encrypt) {
                mac.update(data, 0, inLen);
            }
            // textLength accumulates across calls, so the final length block covers all the text
            // and not just the last chunk.
            textLength += inLen;
            System.arraycopy(data, 0, output, outOff, inLen);
            return inLen;
        }

        @Override
        public byte[] processBytes(byte[] input, int off, int len) {
            // This is the closing step: it processes its own chunk and then finalises the MAC, so
            // call it once, after every processInto call.
            byte[] out = new byte[len];
            processInto(input, off, len, out, 0);
            pad(textLength);
            // Length block: aadLength fills bytes 0 to 7 and textLength bytes 8 to 15, both
            // little-endian.
            byte[] lengths = new byte[16];
            ByteUtil.writeLittleEndian(aadLength, lengths, 0, 8);
            ByteUtil.writeLittleEndian(textLength, lengths, 8, 8);
            mac.update(lengths, 0, 16);
            byte[] computed = new byte[16];
            mac.doFinal(computed, 0);
            if (encrypt) {
                tag = computed;
            } else if (tag == null || !java.security.MessageDigest.isEqual(tag, computed)) {
                throw new CryptoException(2001, "tag mismatch");
            }
            // On decryption the output is returned only after the tag has matched.
            return out;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public byte[] getIv() {
            // Before processBytes this is the supplied tag, or null for an encryptor; afterwards
            // an encryptor returns the computed tag.
            return tag;
        }

        @Override
        public void setIv(byte[] value) {
            tag = value;
        }
    }
}
