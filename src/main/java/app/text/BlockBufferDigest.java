/*
 * Buffers input one block at a time for subclasses that supply the compression step, and counts
 * bytes for the final length field.
 */
package app.text;

/**
 * The block buffering and length padding that Sha256Digest and LongStateDigest2 share: update
 * hands each full block to processBlock, pad appends 0x80, zeros and the message length in bits.
 */
public abstract class BlockBufferDigest extends Digest {
    public byte[] block;
    public int blockOffset;
    public long byteCount;

    protected BlockBufferDigest(int blockSize) {
        block = new byte[blockSize];
    }

    protected abstract void processBlock();

    @Override
    public void update(byte[] input, int offset, int length) {
        for (int i = 0; i < length; i++) {
            block[blockOffset++] = input[offset + i];
            if (blockOffset == block.length) {
                // processBlock must set blockOffset back to 0, or the next byte would run past
                // block.
                processBlock();
            }
        }
        byteCount += length;
    }

    /** Pads the message; the length ends the last block as a big-endian number of lengthBytes. */
    protected void pad(int lengthBytes) {
        long bits = byteCount * 8;
        int n = block.length;
        // Room is needed for the 0x80 byte and the length: with a 64-byte block and 8 length
        // bytes, 3 buffered bytes give 61 pad bytes, while 56 or more spill into a second block.
        byte[] pad = new byte[(blockOffset < n - lengthBytes ? n : 2 * n) - blockOffset];
        pad[0] = (byte) 0x80;
        // Only the low 8 bytes of the field are written; a wider field keeps zeros above them.
        for (int i = 0; i < 8; i++) {
            pad[pad.length - 1 - i] = (byte) (bits >>> (8 * i));
        }
        update(pad, 0, pad.length);
    }

    protected void copyBufferTo(BlockBufferDigest target) {
        target.block = block.clone();
        target.blockOffset = blockOffset;
        target.byteCount = byteCount;
        target.bufferLength = bufferLength;
    }
}
