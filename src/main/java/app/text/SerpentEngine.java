/*
 * Describes Serpent for the cipher catalogue and builds transforms around a freshly keyed
 * BouncyCastle engine. Encryptors run the engine forward on each 16-byte block through
 * FeedbackMode. Decryptors use CipherModeBase and choose the engine direction from mode, so mode
 * must be final before createDecryptor is called.
 */
package app.text;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/** Serpent catalogue entry (128-bit block, 128- to 256-bit key) on BouncyCastle's engine. */
public class SerpentEngine extends CipherFactory {
    public SerpentEngine() {
        // Allowed key sizes step by 64 bits: 128, 192 and 256.
        keySizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
        blockSizes = new KeySizeRange[] {new KeySizeRange(128, 128, 0)};
        keySize = 256;
        blockSize = 128;
        feedbackSize = 128;
        mode = 1;
        padding = 1;
    }

    /**
     * forward true sets the engine to encrypt and false to decrypt; every call returns a new
     * engine bound to this key.
     */
    static BlockCipher engine(byte[] key, boolean forward) {
        BlockCipher c = new org.bouncycastle.crypto.engines.SerpentEngine();
        c.init(forward, new KeyParameter(key));
        return c;
    }

    @Override
    public Transform createEncryptor(byte[] key, byte[] iv) {
        BlockCipher c = engine(key, true);
        return new FeedbackMode(iv, 16, 16, mode, padding, feedbackSize) {
            {
                finished = true;
            }

            @Override
            public void stepFeedback() {
                // The block is transformed in place, with input and output both at offset 0 of
                // blockBuffer.
                c.processBlock(blockBuffer, 0, blockBuffer, 0);
            }
        };
    }

    @Override
    public Transform createDecryptor(byte[] key, byte[] iv) {
        // The keystream modes 3, 4 and 6 run the cipher forward.
        BlockCipher c = engine(key, mode == 3 || mode == 4 || mode == 6);
        return new CipherModeBase(iv, 16, 16, mode, padding, feedbackSize) {
            {
                finished = true;
            }

            @Override
            public void processBlock() {
                c.processBlock(blockBuffer, 0, blockBuffer, 0);
            }
        };
    }
}
