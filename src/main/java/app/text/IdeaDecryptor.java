/*
 * Decrypts with IDEA. The constructor packs the key into 52 encryption subkeys and, for the block
 * modes, turns them into the decryption schedule with invert. processBlock then runs the shared
 * block function on blockBuffer with whichever schedule is held.
 */
package app.text;

/**
 * IDEA decrypt side: the block function with the inverted key schedule; modes 3, 4 and 6 run
 * the forward schedule.
 */
public class IdeaDecryptor extends CipherModeBase {
    public short[] words = new short[52];

    public IdeaDecryptor(byte[] key, byte[] iv, int mode, int padding, int feedback) {
        super(iv, 8, 8, mode, padding, feedback);
        BlockCipher2.packWords(key, words);
        // The keystream modes 3, 4 and 6 only ever run the cipher forward, so they keep the
        // encryption subkeys.
        if (mode != 3 && mode != 4 && mode != 6) {
            words = invert(words);
        }
        finished = true;
    }

    /**
     * Reads the encryption subkeys front to back and writes the decryption subkeys back to front.
     * Each of the 9 rounds takes four keys, inverting the two multiplicative ones and negating the
     * two additive ones. Rounds 1 to 8 first take the two MA keys, which keep their order. That
     * accounts for 9 × 4 + 8 × 2 = 52 keys.
     */
    static short[] invert(short[] ek) {
        short[] dk = new short[52];
        int p = 52;
        int in = 0;
        for (int round = 0; round < 9; round++) {
            if (round > 0) {
                short t1 = ek[in++];
                dk[--p] = ek[in++];
                dk[--p] = t1;
            }
            short t1 = BlockCipher2.inverse(ek[in++]);
            // Negating and casting to short gives the additive inverse modulo 65536.
            short t2 = (short) -ek[in++];
            short t3 = (short) -ek[in++];
            dk[--p] = BlockCipher2.inverse(ek[in++]);
            // The two additive keys change places except in the first and last rounds.
            boolean swap = round > 0 && round < 8;
            dk[--p] = swap ? t2 : t3;
            dk[--p] = swap ? t3 : t2;
            dk[--p] = t1;
        }
        return dk;
    }

    @Override
    public void processBlock() {
        BlockCipher2.encryptBlock(blockBuffer, words);
    }
}
