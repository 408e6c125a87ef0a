/*
 * Describes a cipher with 64-bit blocks that takes 128- or 192-bit keys and sets defaults for
 * mode, padding and feedback. It hands out DesEngine to encrypt and its nested Decryptor to
 * decrypt, both with the same settings.
 */
package app.text;

/** Triple-DES (EDE with two or three keys) catalogue entry; DesEngine encrypts. */
public class IdentityCipher extends CipherFactory {
    public IdentityCipher() {
        // 128 to 192 bits in steps of 64, which means 16- or 24-byte keys.
        keySizes = new KeySizeRange[] {new KeySizeRange(128, 192, 64)};
        blockSizes = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
        keySize = 192;
        blockSize = 64;
        feedbackSize = 64;
        mode = 1;
        padding = 1;
    }

    @Override
    public Transform createEncryptor(byte[] key, byte[] iv) {
        return new DesEngine(key, iv, mode, padding, feedbackSize);
    }

    @Override
    public Transform createDecryptor(byte[] key, byte[] iv) {
        return new Decryptor(key, iv, mode, padding, feedbackSize);
    }

    /** Decrypt side of DesEngine; the keystream modes 3, 4 and 6 run EDE forward. */
    public static class Decryptor extends CipherModeBase {
        public int[] k1 = new int[32];
        public int[] k2 = new int[32];
        public int[] k3;

        public Decryptor(byte[] key, byte[] iv, int mode, int padding, int feedback) {
            super(iv, 8, 8, mode, padding, feedback);
            DesKeySchedule.generate(key, 0, k1);
            DesKeySchedule.generate(key, 8, k2);
            // A 16-byte key reuses k1 as the third key, giving two-key EDE.
            if (key.length == 24) {
                DesKeySchedule.generate(key, 16, k3 = new int[32]);
            } else {
                k3 = k1;
            }
            finished = true;
        }

        @Override
        public void processBlock() {
            // The keystream modes only ever run the cipher forward, on the same three keys.
            if (mode == 3 || mode == 4 || mode == 6) {
                TripleDes.processBlock(blockBuffer, k1, k2, k3);
            } else {
                // Undoes EDE by taking the keys last to first: k3 reversed, then k2 as generated,
                // then k1 reversed.
                DesKeyUtils.crypt(blockBuffer, DesKeyUtils.reversed(k3));
                DesKeyUtils.crypt(blockBuffer, k2);
                DesKeyUtils.crypt(blockBuffer, DesKeyUtils.reversed(k1));
            }
        }
    }
}
