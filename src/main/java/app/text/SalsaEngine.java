/*
 * Expands the key once at construction into keys and rounds, then on each feedback step applies
 * BlockCipherUtils.inverseTransformBlock to blockBuffer in place; block and feedback widths are
 * both blockBytes.
 */
package app.text;

/** Rijndael encrypt side (the twin of BlockKeyTransform) for 16- to 32-byte blocks. */
public class SalsaEngine extends FeedbackMode {
    public int[] keys = new int[120];
    public int rounds;
    public int blockBytes;

    public SalsaEngine(byte[] key, byte[] iv, int mode, int padding, int blockBytes, int feedback) {
        super(iv, blockBytes, blockBytes, mode, padding, feedback);
        this.blockBytes = blockBytes;
        // The second 120-word array is scratch for expandKey and is never kept.
        rounds = BlockCipherUtils.expandKey(key, blockBytes, keys, new int[120]);
        finished = true;
    }

    @Override
    public void stepFeedback() {
        BlockCipherUtils.inverseTransformBlock(blockBuffer, keys, rounds, blockBytes);
    }
}
