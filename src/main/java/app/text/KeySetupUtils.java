/*
 * Adapts BouncyCastle's CAST5Engine to a split key-and-round interface. setupKey copies the
 * masking and rotation keys out after setKey, and decryptBlock runs the Feistel rounds itself
 * through roundFunction.
 */
package app.text;

import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * CAST-128 helpers: the schedule and the three round functions come from BouncyCastle's
 * CAST5Engine. decryptBlock runs the cipher forward, as the keystream modes need.
 */
public class KeySetupUtils {
    static final class Cast extends CAST5Engine {
        void schedule(byte[] key, int[] km, byte[] kr) {
            setKey(key);
            for (int i = 0; i < 16; i++) {
                // CAST5Engine's key arrays start at index 1, so entry i + 1 goes to slot i.
                km[i] = _Km[i + 1];
                kr[i] = (byte) _Kr[i + 1];
            }
        }

        int round(int type, int d, int km, int kr) {
            return type == 0 ? F1(d, km, kr) : type == 1 ? F2(d, km, kr) : F3(d, km, kr);
        }
    }

    static final Cast CAST = new Cast();

    /** Fills the masking and rotation keys and returns the round count (12 for keys up to 80 bits). */
    public static int setupKey(byte[] key, int[] maskKeys, byte[] rotateKeys) {
        // A fresh engine per call keeps the schedules of different keys apart; the shared CAST
        // instance serves only the round functions.
        new Cast().schedule(key, maskKeys, rotateKeys);
        // For example, a 10-byte key gives 12 rounds and an 11-byte key gives 16.
        return key.length <= 10 ? 12 : 16;
    }

    public static int roundFunction(int type, int d, int maskKey, byte rotateKey) {
        // Only the low five bits are kept, which also clears the sign extension a negative byte
        // brings.
        return CAST.round(type, d, maskKey, rotateKey & 0x1F);
    }

    public static int readInt(byte[] b, int off) {
        return XteaCipher2.readInt(b, off);
    }

    public static void writeInt(int v, byte[] b, int off) {
        XteaCipher2.writeInt(v, b, off);
    }

    public static void decryptBlock(byte[] b, int[] maskKeys, byte[] rotateKeys, int rounds) {
        int l = readInt(b, 0);
        int r = readInt(b, 4);
        for (int i = 0; i < rounds; i++) {
            // i % 3 cycles through F1, F2 and F3; the halves swap every round and are written back
            // swapped once more.
            int t = l ^ roundFunction(i % 3, r, maskKeys[i], rotateKeys[i]);
            l = r;
            r = t;
        }
        writeInt(r, b, 0);
        writeInt(l, b, 4);
    }
}
