/*
 * Runs Blowfish on arrays that the caller owns. initBoxes seeds P and the four S-boxes, expandKey
 * mixes a key (and optionally a salt) into them by repeated encryption, and encrypt or
 * encryptBlock then use the result. transform chains these steps into a costly hash: it seeds the
 * tables, does one salted expansion and 64 alternating unsalted rounds, then encrypts a fixed
 * 32-byte text 64 times. The arrays are the only state, so each transform call starts from freshly
 * seeded tables.
 */
package app.text;

/**
 * Blowfish catalogue entry and block helpers: initial tables (BouncyCastle's digits of pi), the
 * key expansion (salted when a salt is given, as in the expensive key schedule), block encryption
 * and the bcrypt hash of the key-derivation function that ConfigKeyStore runs.
 */
public class BlowfishUtils extends BlowfishSpec {
    static final Class<?> TABLES = org.bouncycastle.crypto.engines.BlowfishEngine.class;

    public static void initBoxes(int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
        System.arraycopy((int[]) KeyScheduler.readField(TABLES, "KP"), 0, p, 0, 18);
        System.arraycopy((int[]) KeyScheduler.readField(TABLES, "KS0"), 0, s1, 0, 256);
        System.arraycopy((int[]) KeyScheduler.readField(TABLES, "KS1"), 0, s2, 0, 256);
        System.arraycopy((int[]) KeyScheduler.readField(TABLES, "KS2"), 0, s3, 0, 256);
        System.arraycopy((int[]) KeyScheduler.readField(TABLES, "KS3"), 0, s4, 0, 256);
    }

    /**
     * This is the Blowfish round function: the four bytes of x, high byte first, index s1 to s4 in
     * turn, and the sums wrap modulo 2^32 through int overflow.
     */
    static int f(int x, int[] s1, int[] s2, int[] s3, int[] s4) {
        return ((s1[x >>> 24] + s2[(x >>> 16) & 0xFF]) ^ s3[(x >>> 8) & 0xFF]) + s4[x & 0xFF];
    }

    /**
     * pos is a one-element array so that the cursor survives between calls. It wraps at the end of
     * data, so a 3-byte key abc yields the words abca, bcab and cabc; an empty array throws.
     */
    static int word(byte[] data, int[] pos) {
        int w = 0;
        for (int i = 0; i < 4; i++) {
            w = w << 8 | (data[pos[0]] & 0xFF);
            pos[0] = (pos[0] + 1) % data.length;
        }
        return w;
    }

    static void encrypt(int[] lr, int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
        // Sixteen rounds run as eight pairs over p[1] to p[16]. p[0] whitens the left half on
        // entry and p[17] the result, and writing r to lr[0] undoes the last swap.
        int l = lr[0] ^ p[0], r = lr[1];
        for (int i = 1; i < 16; i += 2) {
            r ^= f(l, s1, s2, s3, s4) ^ p[i];
            l ^= f(r, s1, s2, s3, s4) ^ p[i + 1];
        }
        lr[0] = r ^ p[17];
        lr[1] = l;
    }

    /** XORs the key into P cyclically, then re-encrypts every table, folding in the salt if given. */
    public static void expandKey(byte[] key, byte[] salt, int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
        int[] keyPos = {0};
        int[] saltPos = {0};
        for (int i = 0; i < 18; i++) {
            p[i] ^= word(key, keyPos);
        }
        int[] lr = {0, 0};
        int[][] tables = {p, s1, s2, s3, s4};
        // Each table is refilled two words at a time from the running lr block. Later tables are
        // encrypted with a P and S-boxes already changed by earlier steps, so the order P, s1, s2,
        // s3, s4 matters.
        for (int[] t : tables) {
            for (int i = 0; i < t.length; i += 2) {
                // With a salt, eight more salt bytes are XORed into lr before every encryption,
                // and the salt cursor wraps the same way as the key's.
                if (salt != null) {
                    lr[0] ^= word(salt, saltPos);
                    lr[1] ^= word(salt, saltPos);
                }
                encrypt(lr, p, s1, s2, s3, s4);
                t[i] = lr[0];
                t[i + 1] = lr[1];
            }
        }
    }

    public static void encryptBlock(byte[] b, int[] p, int[] s1, int[] s2, int[] s3, int[] s4) {
        int[] lr = {XteaCipher2.readInt(b, 0), XteaCipher2.readInt(b, 4)};
        encrypt(lr, p, s1, s2, s3, s4);
        XteaCipher2.writeInt(lr[0], b, 0);
        XteaCipher2.writeInt(lr[1], b, 4);
    }

    /** bcrypt hash of a hashed password and hashed salt (64 rounds) into 32 bytes. */
    public static void transform(byte[] hashedPassword, byte[] hashedSalt, byte[] out) {
        int[] p = new int[18], s1 = new int[256], s2 = new int[256], s3 = new int[256], s4 = new int[256];
        initBoxes(p, s1, s2, s3, s4);
        expandKey(hashedPassword, hashedSalt, p, s1, s2, s3, s4);
        // Each of the 64 rounds re-keys with the salt and then the password, both without salt;
        // this loop sets the cost.
        for (int i = 0; i < 64; i++) {
            expandKey(hashedSalt, null, p, s1, s2, s3, s4);
            expandKey(hashedPassword, null, p, s1, s2, s3, s4);
        }
        byte[] text = "OxychromaticBlowfishSwatDynamite".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int[] words = new int[8];
        int[] pos = {0};
        for (int i = 0; i < 8; i++) {
            words[i] = word(text, pos);
        }
        int[] lr = new int[2];
        // The eight words are encrypted as four 64-bit blocks, 64 times over, with the final
        // tables.
        for (int round = 0; round < 64; round++) {
            for (int i = 0; i < 8; i += 2) {
                lr[0] = words[i];
                lr[1] = words[i + 1];
                encrypt(lr, p, s1, s2, s3, s4);
                words[i] = lr[0];
                words[i + 1] = lr[1];
            }
        }
        // Each word is written low byte first, so the 8 words fill out[0] to out[31]; out needs at
        // least 32 bytes.
        for (int i = 0; i < 8; i++) {
            out[4 * i] = (byte) words[i];
            out[4 * i + 1] = (byte) (words[i] >>> 8);
            out[4 * i + 2] = (byte) (words[i] >>> 16);
            out[4 * i + 3] = (byte) (words[i] >>> 24);
        }
    }
}
