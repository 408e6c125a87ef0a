package app.text;

public class SymmetricEngine extends CipherModeBase {

    public int[] subkeys;
    public int rounds;

    /**
     * Block size is 16. Modes 3, 4 and 6 fill the first (encryption) schedule slot and use encryptBlock;
     * all other modes fill the second (decryption) slot and use decryptBlock. The two choices must stay in step.
     */
    public SymmetricEngine(byte[] key, byte[] iv, int mode, int variant, int wordSize) {
        super(iv, 16, 16, mode, variant, wordSize);
        this.subkeys = new int[64];
        this.rounds = 10;
        int currentMode = this.mode;
        // rounds is replaced by the value expandKey returns, so the initial 10 is only a
        // placeholder.
        this.rounds = currentMode != 4 && currentMode != 3 && currentMode != 6
                ? KeyScheduler.expandKey(key, 0, key.length, new int[64], this.subkeys)
                : KeyScheduler.expandKey(key, 0, key.length, this.subkeys, new int[64]);
        this.finished = true;
    }

    @Override
    public void processBlock() {
        if (this.mode != 4 && this.mode != 3 && this.mode != 6) {
            KeyScheduler.decryptBlock(this.blockBuffer, this.subkeys, this.rounds);
        } else {
            KeyScheduler.encryptBlock(this.blockBuffer, this.subkeys, this.rounds);
        }

    }
}
