/*
 * Computes a CBC-MAC byte by byte. Each byte is XORed into the mac block at position, and each
 * full block is encrypted with the round keys expanded once in the constructor. The final update
 * flushes a partial block, and reset restores the zero block before another message.
 */
package app.text;

/**
 * AES CBC-MAC with a zero IV for CcmCodec. Bytes are chained as they come; the three-argument
 * update ends the message, zero-pads the last block and leaves the result in mac.
 */
public class CbcMacEngine {
    public byte[] mac = new byte[16];
    public int[] roundKeys = new int[64];
    public int rounds;
    public int position;

    public CbcMacEngine(CipherFactory engine, byte[] key) {
        rounds = KeyScheduler.expandKey(key, 0, key.length, roundKeys, new int[64]);
    }

    public void reset() {
        mac = new byte[16];
        position = 0;
    }

    public void update(byte b) {
        mac[position++] ^= b;
        if (position == 16) {
            KeyScheduler.encryptBlock(mac, roundKeys, rounds);
            position = 0;
        }
    }

    public void writeBlock(byte[] data, int off, int len) {
        for (int i = 0; i < len; i++) {
            update(data[off + i]);
        }
    }

    public void update(byte[] data, int off, int len, byte[] out, int outOff) {
        writeBlock(data, off, len);
    }

    public void update(byte[] data, int off, int len) {
        writeBlock(data, off, len);
        // Unfilled bytes of the block keep their chained value, which is the same as padding with
        // zeros. A 20-byte message is encrypted once at byte 16 and again here, while a 16-byte
        // message needs nothing here.
        if (position > 0) {
            KeyScheduler.encryptBlock(mac, roundKeys, rounds);
            position = 0;
        }
    }
}
