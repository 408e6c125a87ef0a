package app.text;

/**
 * Stream mode with 64-byte blocks; each feedback step fills the blockBuffer from the engine.
 */
public class AesCtrTransform extends FeedbackMode {
    public Salsa20Engine aes;

    public AesCtrTransform(byte[] key, byte[] iv, int aesFeedback, int minRandomLast8Yr, long blockIndex, int keyOffset, int plaintextLength) {
        // Block, input and output sizes all 64 bytes.
        super(iv, 64, 64, aesFeedback, minRandomLast8Yr, 64);
        this.aes = new Salsa20Engine();
        this.aes.init(key, iv, blockIndex, keyOffset, plaintextLength);
        this.passThrough = true;
        this.finished = true;
    }

    @Override
    public void stepFeedback() { this.aes.processBytes(this.blockBuffer); }
}
