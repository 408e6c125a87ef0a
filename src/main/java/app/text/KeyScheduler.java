/*
 * Holds static block-cipher helpers for two engines. The AES pair copies the key slice and defers
 * to BlockCipherUtils with a 16-byte block, and the round count expandKey returns is what the
 * block calls take. The Twofish path builds subkeys and tables once through a BouncyCastle engine
 * read by reflection. encryptBlock then runs sixteen rounds on them, with sboxLookup as g and
 * little-endian word access.
 */
package app.text;

import java.lang.reflect.Field;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES catalogue entry and the block helpers its engines call: the AES schedule and block
 * functions (on the Rijndael code with 16-byte blocks) and the Twofish schedule, g function and
 * encryption used by TableCipher and BlockCipherEngine. The Twofish schedule comes from
 * BouncyCastle's TwofishEngine.
 */
public class KeyScheduler extends AesCipher {

    /** Expands len key bytes from off into both schedules (at least 60 words each); returns the rounds. */
    public static int expandKey(byte[] key, int off, int len, int[] encKeys, int[] decKeys) {
        // Copying the slice lets BlockCipherUtils see a key that starts at index 0 and is exactly
        // len bytes long.
        byte[] k = new byte[len];
        System.arraycopy(key, off, k, 0, len);
        return BlockCipherUtils.expandKey(k, 16, encKeys, decKeys);
    }

    public static void encryptBlock(byte[] b, int[] keys, int rounds) {
        BlockCipherUtils.inverseTransformBlock(b, keys, rounds, 16);
    }

    public static void decryptBlock(byte[] b, int[] keys, int rounds) {
        BlockCipherUtils.transformBlock(b, keys, rounds, 16);
    }

    /** Twofish schedule: 40 subkeys and four key-dependent 256-entry tables with the MDS folded in. */
    public static void expandKey(byte[] key, int[] subkeys, int[] sbox) {
        // Keys that are not 128, 192 or 256 bits are padded with zero bytes to the next of these.
        byte[] k = new byte[key.length <= 16 ? 16 : key.length <= 24 ? 24 : 32];
        // Keys longer than 32 bytes make this copy throw; a 20-byte key, for example, lands in 24
        // bytes with 4 trailing zeros.
        System.arraycopy(key, 0, k, 0, key.length);
        org.bouncycastle.crypto.engines.TwofishEngine engine = new org.bouncycastle.crypto.engines.TwofishEngine();
        engine.init(true, new KeyParameter(k));
        // Both arrays are private to TwofishEngine, so they are read by field name, and init must
        // run first to fill them.
        int[] sk = (int[]) readField(engine, "gSubKeys");
        int[] box = (int[]) readField(engine, "gSBox");
        System.arraycopy(sk, 0, subkeys, 0, 40);
        // BouncyCastle keeps the four tables interleaved in pairs; this loop splits them into four
        // runs of 256, with table i at offset 256 * i, the layout sboxLookup indexes.
        for (int i = 0; i < 256; i++) {
            sbox[i] = box[2 * i];
            sbox[256 + i] = box[2 * i + 1];
            sbox[512 + i] = box[0x200 + 2 * i];
            sbox[768 + i] = box[0x201 + 2 * i];
        }
    }

    /** The g function on x, with byte (i + rot) % 4 of x feeding table i. */
    public static int sboxLookup(int[] sbox, int x, int rot) {
        int r = 0;
        for (int i = 0; i < 4; i++) {
            // With rot 3, table 0 takes byte 3 and table 1 takes byte 0, which is g applied to x
            // rotated left by 8 bits.
            r ^= sbox[256 * i + ((x >>> (8 * ((i + rot) & 3))) & 0xFF)];
        }
        return r;
    }

    public static int readWord(byte[] b, int off) {
        // Little-endian: bytes 01 02 03 04 give 0x04030201.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    public static void writeWord(int w, byte[] b, int off) {
        b[off] = (byte) w;
        b[off + 1] = (byte) (w >>> 8);
        b[off + 2] = (byte) (w >>> 16);
        b[off + 3] = (byte) (w >>> 24);
    }

    /** Twofish encryption of one 16-byte block in place. */
    public static void encryptBlock(byte[] b, int[] keys, int[] sbox) {
        // Input whitening uses keys 0 to 3; output whitening uses 4 to 7, and the round keys start
        // at 8.
        int x0 = readWord(b, 0) ^ keys[0];
        int x1 = readWord(b, 4) ^ keys[1];
        int x2 = readWord(b, 8) ^ keys[2];
        int x3 = readWord(b, 12) ^ keys[3];
        int k = 8;
        // Each pass does two rounds with four keys, so the eight passes use keys 8 through 39.
        for (int round = 0; round < 16; round += 2) {
            int t0 = sboxLookup(sbox, x0, 0);
            int t1 = sboxLookup(sbox, x1, 3);
            x2 ^= t0 + t1 + keys[k++];
            x2 = x2 >>> 1 | x2 << 31;
            // t0 + 2 * t1 is the pseudo-Hadamard mix, and all the additions wrap modulo 2^32.
            x3 = (x3 << 1 | x3 >>> 31) ^ (t0 + 2 * t1 + keys[k++]);
            t0 = sboxLookup(sbox, x2, 0);
            t1 = sboxLookup(sbox, x3, 3);
            x0 ^= t0 + t1 + keys[k++];
            x0 = x0 >>> 1 | x0 << 31;
            x1 = (x1 << 1 | x1 >>> 31) ^ (t0 + 2 * t1 + keys[k++]);
        }
        // Writing x2 and x3 before x0 and x1 undoes the swap of halves left by the last round.
        writeWord(x2 ^ keys[4], b, 0);
        writeWord(x3 ^ keys[5], b, 4);
        writeWord(x0 ^ keys[6], b, 8);
        writeWord(x1 ^ keys[7], b, 12);
    }

    public static void transformBlock(byte[] b, int[] keys, int[] sbox) {
        encryptBlock(b, keys, sbox);
    }

    /** Reads a private field of a BouncyCastle object or class (target may be a Class for statics). */
    static Object readField(Object target, String name) {
        try {
            // A Class target means a static field, read with a null receiver; otherwise only
            // fields declared by the object's own runtime class are found.
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            // Missing fields and access failures surface as the unchecked CryptoException.
            throw new CryptoException(e);
        }
    }
}
