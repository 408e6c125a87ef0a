package app.text;

public class EncryptedBlockStream extends FeedbackMode {
    public RC4Cipher streamCipher;

    /**
     * Constructs a new stream with the given key.
     */
    public EncryptedBlockStream(byte[] key, byte[] iv, int offKey, int lenKey) {
        super(iv, 8, 8, offKey, lenKey, 8);
        // Create and configure the stream cipher
        streamCipher = new RC4Cipher();
        streamCipher.setKey(key);
        // Begin chaining immediately.
        passThrough = true;
        finished = true;
        return;
    }

    @Override
    public void stepFeedback() {
        StreamCipherSpec.xorInPlace(blockBuffer, streamCipher);
    }
}
