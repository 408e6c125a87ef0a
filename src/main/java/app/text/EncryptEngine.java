/*
 * Feedback-mode cipher with 8-byte blocks and IV, whose key is expanded once by
 * IdeaUtils.expandKey. Each feedback step runs IdeaUtils.decryptBlock over blockBuffer in place.
 */
package app.text;

/** RC2 encrypt side (the twin of IdeaEngine). */
public class EncryptEngine extends FeedbackMode {
    public int[] subkeys;

    public EncryptEngine(byte[] key, byte[] iv, int mode, int padding, int feedback) {
        super(iv, 8, 8, mode, padding, feedback);
        subkeys = IdeaUtils.expandKey(key);
        finished = true;
    }

    @Override
    public void stepFeedback() {
        IdeaUtils.decryptBlock(blockBuffer, subkeys);
    }
}
