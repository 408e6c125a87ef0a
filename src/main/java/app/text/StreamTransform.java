/*
 * Initialises a ChaChaCore with the key, the iv as nonce and the starting block counter, then runs
 * each 64-byte block buffer through it in place, the same keystream step that encryption uses.
 */
package app.text;

/** ChaCha20 decrypt side (the twin of ChaChaCipher): the keystream over the whole buffer. */
public class StreamTransform extends CipherModeBase {
    public ChaChaCore core;

    public StreamTransform(byte[] key, byte[] iv, int mode, int padding, long blockNumber) {
        super(iv, 64, 64, mode, padding, 64);
        core = new ChaChaCore();
        core.init(key, iv, blockNumber);
        passThrough = true;
        finished = true;
    }

    @Override
    public void processBlock() {
        core.process(blockBuffer);
    }
}
