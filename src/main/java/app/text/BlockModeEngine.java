/*
 * Encrypts 16-byte blocks for the inherited feedback-mode code. The constructor expands the key
 * once into subkeys and a round count, and stepFeedback then encrypts the shared blockBuffer in
 * place with them.
 */
package app.text;

/** AES encrypt side (the twin of SymmetricEngine): 16-byte blocks on the encryption schedule. */
public class BlockModeEngine extends FeedbackMode {
    public int[] subkeys = new int[64];
    public int rounds;

    public BlockModeEngine(byte[] key, byte[] iv, int mode, int padding, int feedback) {
        super(iv, 16, 16, mode, padding, feedback);
        rounds = KeyScheduler.expandKey(key, 0, key.length, subkeys, new int[64]);
        finished = true;
    }

    @Override
    public void stepFeedback() {
        KeyScheduler.encryptBlock(blockBuffer, subkeys, rounds);
    }
}
