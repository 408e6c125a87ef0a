/*
 * Registers DES with fixed 64-bit key, block and feedback sizes and builds its transforms. A
 * subclass of BouncyCastle's DESEngine exposes the key-schedule and block routines; tables are
 * passed in per call, so one shared engine serves all keys.
 */
package app.text;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * DES catalogue entry (64-bit key and block) and its block helpers on BouncyCastle's DES
 * schedule and round function. A table from setKey encrypts; reversed() makes it decrypt.
 */
public class DesKeyUtils extends CipherFactory {
    static final class Des extends DESEngine {
        int[] table(byte[] key, int off) {
            // Copies exactly 8 bytes, so off + 8 must not exceed the key length.
            byte[] k = new byte[8];
            System.arraycopy(key, off, k, 0, 8);
            // true selects the encrypting schedule of 32 ints.
            return generateWorkingKey(true, k);
        }

        void run(int[] table, byte[] b) {
            // Transforms one 8-byte block in place.
            desFunc(table, b, 0, b, 0);
        }
    }

    static final Des DES = new Des();

    public DesKeyUtils() {
        keySizes = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
        blockSizes = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
        keySize = 64;
        blockSize = 64;
        feedbackSize = 64;
        mode = 1;
        padding = 1;
    }

    public static void setKey(byte[] key, int off, int[] table) {
        System.arraycopy(DES.table(key, off), 0, table, 0, 32);
    }

    public static void crypt(byte[] b, int[] table) {
        DES.run(table, b);
    }

    /** The decryption table: the round-key pairs of an encryption table in reverse order. */
    static int[] reversed(int[] table) {
        // Pairs are swapped end to end: r[0], r[1] take table[30], table[31], and r[30], r[31]
        // take table[0], table[1].
        int[] r = new int[32];
        for (int i = 0; i < 16; i++) {
            r[2 * i] = table[30 - 2 * i];
            r[2 * i + 1] = table[31 - 2 * i];
        }
        return r;
    }

    @Override
    public Transform createEncryptor(byte[] key, byte[] iv) {
        return new KeyedBlockDecoder(key, iv, mode, padding, feedbackSize);
    }

    @Override
    public Transform createDecryptor(byte[] key, byte[] iv) {
        return new Decryptor(key, iv, mode, padding, feedbackSize);
    }

    /** Decrypt side of KeyedBlockDecoder; the keystream modes 3, 4 and 6 run DES forward. */
    public static class Decryptor extends CipherModeBase {
        public int[] keyTable = new int[32];

        public Decryptor(byte[] key, byte[] iv, int mode, int padding, int feedback) {
            super(iv, 8, 8, mode, padding, feedback);
            setKey(key, 0, keyTable);
            // Every other mode swaps in the reversed table before any block is processed.
            if (mode != 3 && mode != 4 && mode != 6) {
                keyTable = reversed(keyTable);
            }
            finished = true;
        }

        @Override
        public void processBlock() {
            // Runs on blockBuffer in place with the chosen table.
            crypt(blockBuffer, keyTable);
        }
    }
}
