/*
 * Provides the RC2 primitives on 16-bit words held in ints. expandKey turns a key into 64 round
 * words, and readWord and writeWord move words between bytes and ints, little-endian. mixRound and
 * mashRound each undo one forward round, reading keys downwards, while decryptBlock applies the
 * forward rounds to a block in place with the same keys. Every result is masked to 16 bits,
 * because int arithmetic and ~ would otherwise leave high bits set.
 */
package app.text;

/**
 * RC2 catalogue entry and the RC2 helpers IdeaEngine calls: key expansion (effective key bits =
 * key length, PITABLE from BouncyCastle's RC2Engine), 16-bit little-endian words, the reverse
 * mixing and mashing rounds, and decryptBlock, which runs RC2 forward for the keystream modes.
 */
public class IdeaUtils extends CipherSpec2 {
    static final byte[] PITABLE = (byte[]) KeyScheduler.readField(org.bouncycastle.crypto.engines.RC2Engine.class, "piTable");

    public static int[] expandKey(byte[] key) {
        // The key length t must be 1 to 128 bytes; t = 0 would index l[-1].
        int t = key.length;
        int[] l = new int[128];
        for (int i = 0; i < t; i++) {
            l[i] = key[i] & 0xFF;
        }
        // Fills the rest of the 128-byte buffer, each byte taken from PITABLE at the previous byte
        // plus the byte t places back.
        for (int i = t; i < 128; i++) {
            l[i] = PITABLE[(l[i - 1] + l[i - t]) & 0xFF] & 0xFF;
        }
        // With effective key bits equal to 8 × t the mask is 0xFF, so the byte at 128 - t goes
        // through PITABLE unmasked; the backward pass then rewrites every byte before it.
        l[128 - t] = PITABLE[l[128 - t]] & 0xFF;
        for (int i = 127 - t; i >= 0; i--) {
            l[i] = PITABLE[l[i + 1] ^ l[i + t]] & 0xFF;
        }
        int[] k = new int[64];
        for (int i = 0; i < 64; i++) {
            // Pairs bytes into the 64 round words little-endian, so k[0] = l[0] + 256 × l[1].
            k[i] = l[2 * i] + (l[2 * i + 1] << 8);
        }
        return k;
    }

    public static int readWord(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    public static void writeWord(int w, byte[] b, int off) {
        b[off] = (byte) w;
        b[off + 1] = (byte) (w >>> 8);
    }

    static int rotr(int x, int n) {
        // Masked first so that high bits of x cannot shift down into the result.
        x &= 0xFFFF;
        return ((x >>> n) | (x << (16 - n))) & 0xFFFF;
    }

    /** One reverse mixing round from key index j downwards; returns the next index. */
    public static int mixRound(int[] r, int[] k, int j) {
        // Undoes the words in the order 3, 2, 1, 0, the reverse of the forward round. Each word is
        // rotated right by 5, 3, 2 or 1, then its key and mixing terms are subtracted; starting j
        // at 63 undoes the last round first.
        r[3] = (rotr(r[3], 5) - k[j--] - (r[2] & r[1]) - (~r[2] & r[0])) & 0xFFFF;
        r[2] = (rotr(r[2], 3) - k[j--] - (r[1] & r[0]) - (~r[1] & r[3])) & 0xFFFF;
        r[1] = (rotr(r[1], 2) - k[j--] - (r[0] & r[3]) - (~r[0] & r[2])) & 0xFFFF;
        r[0] = (rotr(r[0], 1) - k[j--] - (r[3] & r[2]) - (~r[3] & r[1])) & 0xFFFF;
        return j;
    }

    public static void mashRound(int[] r, int[] k) {
        // Each word subtracts the key picked by the low six bits of the word updated just before
        // it, so r[0] uses the new r[3].
        r[3] = (r[3] - k[r[2] & 63]) & 0xFFFF;
        r[2] = (r[2] - k[r[1] & 63]) & 0xFFFF;
        r[1] = (r[1] - k[r[0] & 63]) & 0xFFFF;
        r[0] = (r[0] - k[r[3] & 63]) & 0xFFFF;
    }

    /** RC2 encryption of one 8-byte block in place. */
    public static void decryptBlock(byte[] b, int[] k) {
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            r[i] = readWord(b, 2 * i);
        }
        int j = 0;
        for (int round = 0; round < 16; round++) {
            // Mashing runs before the 6th and 12th mixing rounds, that is after 5 and 11; the 16
            // rounds of four words use k[0] to k[63] in order.
            if (round == 5 || round == 11) {
                for (int i = 0; i < 4; i++) {
                    r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xFFFF;
                }
            }
            for (int i = 0; i < 4; i++) {
                int x = (r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3])) & 0xFFFF;
                // The rotate-left amounts for the four words are 1, 2, 3 and 5.
                int s = i == 0 ? 1 : i == 1 ? 2 : i == 2 ? 3 : 5;
                r[i] = ((x << s) | (x >>> (16 - s))) & 0xFFFF;
            }
        }
        for (int i = 0; i < 4; i++) {
            writeWord(r[i], b, 2 * i);
        }
    }
}
