/*
 * Block cipher mode. The constructor expands the key once into keys and fixes the round count, and
 * processBlock then transforms blockBuffer in place with that schedule.
 */
package app.text;

/**
 * Modes 3, 4 and 6 use the inverse key schedule and inverse block transform; other modes use the
 * forward ones.
 */
public class BlockKeyTransform extends CipherModeBase {
    public int[] keys = new int[120];
    public int rounds = 10;
    public int blockSize2;

    public BlockKeyTransform(byte[] key, byte[] iv, int feedback, int clip, int blockSize, int actualOutputSize) {
        super(iv, blockSize, blockSize, feedback, clip, actualOutputSize);
        this.blockSize2 = blockSize;
        // expandKey writes the schedule for one direction into its third argument and for the
        // other into its fourth, and returns the round count. The argument order sends the
        // schedule that processBlock needs into keys and the other one into a scratch array that
        // is thrown away.
        this.rounds = (this.mode != 4 && this.mode != 3 && this.mode != 6) ? BlockCipherUtils.expandKey(key, blockSize, new int[120], this.keys) : BlockCipherUtils.expandKey(key, blockSize, this.keys, new int[120]);
        this.finished = true;
    }

    @Override
    public void processBlock() { if (this.mode == 4 || this.mode == 3 || this.mode == 6){ BlockCipherUtils.inverseTransformBlock(this.blockBuffer, this.keys, this.rounds, this.blockSize2); }
        else { BlockCipherUtils.transformBlock(this.blockBuffer, this.keys, this.rounds, this.blockSize2); } }
}
