/*
 * Runs AES-GCM as static steps on a GcmState, in the order reset, setNonce, setAad, crypt (any
 * number of calls) and then computeTag. GHASH is fed one byte at a time into st.key and multiplied
 * by H after every 16 bytes. The keystream comes from encrypting successive counter blocks with
 * the AES schedule already held in st.indexes and st.count.
 */
package app.text;

/** AES-GCM catalogue entry and the GCM functions (GHASH and CTR over AES) on a GcmState. */
public class GcmEngine extends AesGcmCipherFactory {

    public static void reset(GcmState st) {
        st.key = new byte[16];
        st.hash = new byte[16];
        // H is the encryption of the zero block, so the AES schedule must be set before reset.
        KeyScheduler.encryptBlock(st.hash, st.indexes, st.count);
        st.sizes = new long[2];
        st.data = new byte[16];
        // Index 16 marks the keystream block as used up, which forces a fresh counter block on the
        // first byte.
        st.index = 16;
        st.iterations = 0;
        st.keyLength = 0;
    }

    static void ghashByte(GcmState st, byte b) {
        st.key[st.iterations++] ^= b;
        if (st.iterations == 16) {
            st.key = multiply(st.key, st.hash);
            st.iterations = 0;
        }
    }

    static void ghashFlush(GcmState st) {
        if (st.iterations > 0) {
            st.key = multiply(st.key, st.hash);
            st.iterations = 0;
        }
    }

    static byte[] multiply(byte[] x, byte[] y) {
        byte[] z = new byte[16];
        byte[] v = y.clone();
        for (int i = 0; i < 128; i++) {
            // Bits are taken most significant first within each byte, which is GCM's bit order.
            if ((x[i >> 3] & (0x80 >>> (i & 7))) != 0) {
                for (int j = 0; j < 16; j++) {
                    z[j] ^= v[j];
                }
            }
            // Shifting V right one bit multiplies it by x. A bit that falls off the end is folded
            // back by XOR with 0xE1, the reduction constant of GCM's polynomial.
            boolean lsb = (v[15] & 1) != 0;
            for (int j = 15; j > 0; j--) {
                v[j] = (byte) (((v[j] & 0xFF) >>> 1) | (v[j - 1] << 7));
            }
            v[0] = (byte) ((v[0] & 0xFF) >>> 1);
            if (lsb) {
                v[0] ^= (byte) 0xE1;
            }
        }
        return z;
    }

    static void increment(byte[] counter) {
        // Only the last four bytes change, so the counter wraps mod 2^32: ...00 00 FF becomes
        // ...00 01 00, and FF FF FF FF becomes 00 00 00 00.
        for (int i = 15; i >= 12; i--) {
            if (++counter[i] != 0) {
                break;
            }
        }
    }

    public static void setNonce(GcmState st, byte[] iv) {
        byte[] j0 = new byte[16];
        // A 12-byte IV gives J0 = IV || 00 00 00 01. Any other length is hashed together with its
        // bit length, using st.key as the accumulator, and st.key is then cleared for the AAD and
        // text.
        if (iv.length == 12) {
            System.arraycopy(iv, 0, j0, 0, 12);
            j0[15] = 1;
        } else {
            for (byte b : iv) {
                ghashByte(st, b);
            }
            ghashFlush(st);
            long bits = iv.length * 8L;
            for (int i = 0; i < 16; i++) {
                ghashByte(st, i < 8 ? 0 : (byte) (bits >>> (8 * (15 - i))));
            }
            j0 = st.key;
            st.key = new byte[16];
        }
        st.nonce = j0;
        st.salt = j0.clone();
        increment(st.salt);
    }

    public static void setAad(GcmState st, byte[] aad) {
        if (aad != null) {
            for (byte b : aad) {
                ghashByte(st, b);
            }
            // sizes[0] is replaced rather than added to, so the AAD must be given in one call.
            st.sizes[0] = aad.length;
        }
        // Flushing pads the AAD to a block boundary before any ciphertext is hashed, even when aad
        // is null.
        ghashFlush(st);
        st.keyLength = 2;
    }

    /** Encrypts plain into cipher (enc) or decrypts cipher into plain, hashing the ciphertext. */
    public static void crypt(GcmState st, byte[] plain, byte[] cipher, boolean enc) {
        byte[] in = enc ? plain : cipher;
        byte[] out = enc ? cipher : plain;
        for (int i = 0; i < in.length; i++) {
            if (st.index == 16) {
                st.data = st.salt.clone();
                KeyScheduler.encryptBlock(st.data, st.indexes, st.count);
                increment(st.salt);
                st.index = 0;
            }
            out[i] = (byte) (in[i] ^ st.data[st.index++]);
            // The ciphertext is hashed in both directions; when encrypting, it is the byte just
            // written.
            ghashByte(st, cipher[i]);
        }
        st.sizes[1] += in.length;
    }

    public static void computeTag(GcmState st, byte[] tag) {
        ghashFlush(st);
        for (int i = 0; i < 16; i++) {
            // The length block holds the AAD bit count in bytes 0-7 and the text bit count in
            // bytes 8-15, both big-endian.
            long bits = st.sizes[i / 8] * 8;
            ghashByte(st, (byte) (bits >>> (8 * (7 - (i & 7)))));
        }
        byte[] s = st.nonce.clone();
        KeyScheduler.encryptBlock(s, st.indexes, st.count);
        // The tag is E(J0) XOR GHASH, cut to tag.length, which must be at most 16.
        for (int i = 0; i < tag.length; i++) {
            tag[i] = (byte) (s[i] ^ st.key[i]);
        }
    }
}
