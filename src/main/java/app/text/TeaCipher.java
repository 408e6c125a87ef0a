/*
 * Static helpers for a 64-bit block cipher with a 128-bit key. readInt and writeInt convert
 * big-endian 32-bit words. loadWords turns 16 key bytes into four words, and process runs rounds
 * on the first 8 bytes of a block.
 */
package app.text;

public class TeaCipher extends CipherSpec {
    public static void writeInt(final int n, final byte[] array, final int n2) {
        array[n2] = (byte) (n >>> 24);
        array[n2 + 1] = (byte) (n >>> 16);
        array[n2 + 2] = (byte) (n >>> 8);
        array[n2 + 3] = (byte) n;
    }

    public static void loadWords(final byte[] array, final int[] array2) {
        for (int i = 0; i < 4; ++i) {
            array2[i] = readInt(array, i * 4);
        }
    }

    // Runs n rounds over the first 8 bytes in place; n2 selects which round function is used.
    public static void process(final byte[] array, final int[] array2, final int n, final int n2) {
        int n3 = readInt(array, 0);
        int n4 = readInt(array, 4);
        if (n2 == 0) {
            int i = 0;
            int n5 = 0;
            // The round sum starts at 0 and drops by 1640531527 each round, wrapping in int. Key
            // words are chosen by the sum's low two bits and by bits 11 and 12. In this branch
            // Java precedence groups the terms as (n4 << 4) ^ ((n4 >>> 5) + n4) ^ (key + sum).
            while (i < n) {
                n3 += (n4 << 4 ^ (n4 >>> 5) + n4 ^ array2[n5 & 0x3] + n5);
                n5 -= 1640531527;
                n4 += (n3 << 4 ^ (n3 >>> 5) + n3 ^ array2[(n5 >>> 11) & 0x3] + n5);
                ++i;
            }
        } else {
            int j = 0;
            int n6 = 0;
            while (j < n) {
                // The grouping here is ((n4 << 4) ^ (n4 >>> 5)) + n4, XORed with key + sum, so the
                // two branches give different results.
                n3 += ((((n4 << 4) ^ (n4 >>> 5)) + n4) ^ (array2[n6 & 0x3] + n6));
                n6 -= 1640531527;
                n4 += ((((n3 << 4) ^ (n3 >>> 5)) + n3) ^ (array2[(n6 >>> 11) & 0x3] + n6));
                ++j;
            }
        }
        writeInt(n3, array, 0);
        writeInt(n4, array, 4);
    }

    public static int readInt(final byte[] array, final int n) {
        return (array[n] << 24 & 0xFF000000) | (array[n + 1] << 16 & 0xFF0000) | (array[n + 2] << 8 & 0xFF00)
                | (array[n + 3] & 0xFF);
    }
}
