/*
 * Decrypts one 8-byte block in place in the inherited blockBuffer, with the key held as four words
 * read by TeaCipher.loadWords.
 */
package app.text;

/**
 * XTEA decrypt side (the twin of KeyedBlockCipher2): the same argument order, the same round
 * form selector (0 = the precedence form TeaCipher.process uses for 0, otherwise standard).
 * Modes 3, 4 and 6 run the cipher forward.
 */
public class KeyedBlockDecryptor extends CipherModeBase {
    public int[] subkeys = new int[4];
    public int rounds;
    public int counter;

    public KeyedBlockDecryptor(byte[] rawKey, byte[] iv, int mode, int direction,
            int rounds, int counter, int delta) {
        super(iv, 8, 8, mode, direction, delta);
        TeaCipher.loadWords(rawKey, subkeys);
        this.rounds = rounds;
        this.counter = counter;
        finished = true;
    }

    @Override
    public void processBlock() {
        // Returning early means these modes never reach the inverse rounds below.
        if (mode == 3 || mode == 4 || mode == 6) {
            TeaCipher.process(blockBuffer, subkeys, rounds, counter);
            return;
        }
        int[] k = subkeys;
        int v0 = TeaCipher.readInt(blockBuffer, 0);
        int v1 = TeaCipher.readInt(blockBuffer, 4);
        // Starts the sum at rounds times the XTEA delta, wrapping as an int; each round steps it
        // back by one delta.
        int sum = -1640531527 * rounds;
        for (int i = 0; i < rounds; i++) {
            if (counter == 0) {
                // Java parses this as (v0 << 4) ^ ((v0 >>> 5) + v0) ^ (k + sum), because + binds
                // tighter than << and both bind tighter than ^.
                v1 -= (v0 << 4 ^ (v0 >>> 5) + v0 ^ k[(sum >>> 11) & 0x3] + sum);
                sum += 1640531527;
                v0 -= (v1 << 4 ^ (v1 >>> 5) + v1 ^ k[sum & 0x3] + sum);
            } else {
                // Here the shift-xor is formed first, then v0 is added, then the keyed sum is
                // xored in.
                v1 -= ((((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (k[(sum >>> 11) & 0x3] + sum));
                sum += 1640531527;
                v0 -= ((((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (k[sum & 0x3] + sum));
            }
        }
        TeaCipher.writeInt(v0, blockBuffer, 0);
        TeaCipher.writeInt(v1, blockBuffer, 4);
    }
}
