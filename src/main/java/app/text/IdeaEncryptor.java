/*
 * Encrypts with IDEA: the constructor packs the key into 52 subkey words once, and each feedback
 * step runs BlockCipher2's block function on blockBuffer with those words.
 */
package app.text;

/** IDEA encrypt side on BlockCipher2's key schedule and block function. */
public class IdeaEncryptor extends FeedbackMode {
    public short[] words = new short[52];

    public IdeaEncryptor(byte[] key, byte[] iv, int mode, int padding, int feedback) {
        super(iv, 8, 8, mode, padding, feedback);
        BlockCipher2.packWords(key, words);
        finished = true;
    }

    @Override
    public void stepFeedback() {
        BlockCipher2.encryptBlock(blockBuffer, words);
    }
}
