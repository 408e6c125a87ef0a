/*
 * Implements Rijndael on a byte state laid out column by column (byte 4c + r is row r of column
 * c), building its S-boxes at class load and deriving round keys word by word. Encryption adds
 * round key 0, then runs rounds of substitution, row shift, column mix and key addition;
 * decryption undoes these steps in exact reverse order with the same schedule, which is why
 * decKeys is a plain copy.
 */
package app.text;

/**
 * Rijndael catalogue entry and block functions for 128- to 256-bit blocks. A schedule holds
 * blockBytes / 4 words per round; inverseTransformBlock runs the cipher forward and
 * transformBlock runs it backward, each with the schedule that expandKey wrote.
 */
public class BlockCipherUtils extends BlockCipherSpec {
    static final byte[] SBOX = new byte[256];
    static final byte[] INV_SBOX = new byte[256];

    static {
        // The S-box is the multiplicative inverse in GF(2^8) followed by the affine map.
        int p = 1, q = 1;
        // p steps through every nonzero element by multiplying by 3 while q divides by 3, so q
        // stays the inverse of p; the loop ends when p returns to 1 after 255 steps.
        do {
            p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xFF;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            // The affine map: q XOR its rotations by 1 to 4 bits, then XOR 0x63.
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4);
            SBOX[p] = (byte) (x ^ 0x63);
        } while (p != 1);
        // Zero has no inverse, so it is set apart.
        SBOX[0] = 0x63;
        for (int i = 0; i < 256; i++) {
            INV_SBOX[SBOX[i] & 0xFF] = (byte) i;
        }
    }

    static int rotl8(int x, int n) {
        return ((x << n) | (x >>> (8 - n))) & 0xFF;
    }

    /**
     * Multiplies in GF(2^8) by shift-and-add, reducing by 0x1B when the top bit overflows; a is
     * masked so sign-extended bytes work.
     */
    static int mul(int a, int b) {
        int r = 0;
        a &= 0xFF;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a = ((a << 1) ^ ((a & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
            b >>>= 1;
        }
        return r;
    }

    static int subWord(int w) {
        return (SBOX[w >>> 24] & 0xFF) << 24 | (SBOX[(w >>> 16) & 0xFF] & 0xFF) << 16
                | (SBOX[(w >>> 8) & 0xFF] & 0xFF) << 8 | (SBOX[w & 0xFF] & 0xFF);
    }

    /** Expands the key for the given block size into both arrays and returns the round count. */
    public static int expandKey(byte[] key, int blockBytes, int[] encKeys, int[] decKeys) {
        int nk = key.length / 4;
        int nb = blockBytes / 4;
        // A 16-byte key and block give nk 4, nb 4, 10 rounds and 44 words; a 32-byte key gives 14
        // rounds and 60 words. Both arrays must hold that many.
        int rounds = Math.max(nk, nb) + 6;
        int total = nb * (rounds + 1);
        int rcon = 1;
        for (int i = 0; i < total; i++) {
            int w;
            if (i < nk) {
                w = (key[4 * i] & 0xFF) << 24 | (key[4 * i + 1] & 0xFF) << 16 | (key[4 * i + 2] & 0xFF) << 8 | (key[4 * i + 3] & 0xFF);
            } else {
                int t = encKeys[i - 1];
                // Every nk words the previous word is rotated, substituted and mixed with rcon,
                // which doubles in GF(2^8) each time; keys over 6 words get an extra substitution
                // midway.
                if (i % nk == 0) {
                    t = subWord(t << 8 | t >>> 24) ^ (rcon << 24);
                    rcon = mul(rcon, 2);
                } else if (nk > 6 && i % nk == 4) {
                    t = subWord(t);
                }
                w = encKeys[i - nk] ^ t;
            }
            encKeys[i] = w;
            decKeys[i] = w;
        }
        return rounds;
    }

    static void addRoundKey(byte[] b, int[] keys, int round, int nb) {
        for (int c = 0; c < nb; c++) {
            int w = keys[round * nb + c];
            b[4 * c] ^= (byte) (w >>> 24);
            b[4 * c + 1] ^= (byte) (w >>> 16);
            b[4 * c + 2] ^= (byte) (w >>> 8);
            b[4 * c + 3] ^= (byte) w;
        }
    }

    static void shiftRows(byte[] b, int nb, boolean inverse) {
        // Row offsets: 1, 2, 3 up to 6 columns; 1, 2, 4 for 7; 1, 3, 4 for 8. With 4 columns, row
        // 1 moves left by one.
        int[] shifts = {0, 1, nb == 8 ? 3 : 2, nb >= 7 ? 4 : 3};
        byte[] row = new byte[nb];
        for (int r = 1; r < 4; r++) {
            for (int c = 0; c < nb; c++) {
                int from = inverse ? (c - shifts[r] + nb) % nb : (c + shifts[r]) % nb;
                row[c] = b[4 * from + r];
            }
            for (int c = 0; c < nb; c++) {
                b[4 * c + r] = row[c];
            }
        }
    }

    static void mixColumns(byte[] b, int nb, boolean inverse) {
        // Forward uses 2, 3, 1, 1 and inverse 14, 11, 13, 9, rotated one place per output row.
        int m0 = inverse ? 14 : 2, m1 = inverse ? 11 : 3, m2 = inverse ? 13 : 1, m3 = inverse ? 9 : 1;
        for (int c = 0; c < nb; c++) {
            int a0 = b[4 * c], a1 = b[4 * c + 1], a2 = b[4 * c + 2], a3 = b[4 * c + 3];
            b[4 * c] = (byte) (mul(a0, m0) ^ mul(a1, m1) ^ mul(a2, m2) ^ mul(a3, m3));
            b[4 * c + 1] = (byte) (mul(a0, m3) ^ mul(a1, m0) ^ mul(a2, m1) ^ mul(a3, m2));
            b[4 * c + 2] = (byte) (mul(a0, m2) ^ mul(a1, m3) ^ mul(a2, m0) ^ mul(a3, m1));
            b[4 * c + 3] = (byte) (mul(a0, m1) ^ mul(a1, m2) ^ mul(a2, m3) ^ mul(a3, m0));
        }
    }

    static void subBytes(byte[] b, int len, byte[] box) {
        for (int i = 0; i < len; i++) {
            b[i] = box[b[i] & 0xFF];
        }
    }

    /** Enciphers one block in place. */
    public static void inverseTransformBlock(byte[] b, int[] keys, int rounds, int blockBytes) {
        int nb = blockBytes / 4;
        addRoundKey(b, keys, 0, nb);
        for (int round = 1; round <= rounds; round++) {
            subBytes(b, blockBytes, SBOX);
            shiftRows(b, nb, false);
            // The last round skips the column mix, so transformBlock skips its inverse in the
            // first round it undoes.
            if (round != rounds) {
                mixColumns(b, nb, false);
            }
            addRoundKey(b, keys, round, nb);
        }
    }

    /** Deciphers one block in place. */
    public static void transformBlock(byte[] b, int[] keys, int rounds, int blockBytes) {
        int nb = blockBytes / 4;
        for (int round = rounds; round >= 1; round--) {
            addRoundKey(b, keys, round, nb);
            if (round != rounds) {
                mixColumns(b, nb, true);
            }
            shiftRows(b, nb, true);
            subBytes(b, blockBytes, INV_SBOX);
        }
        addRoundKey(b, keys, 0, nb);
    }
}
