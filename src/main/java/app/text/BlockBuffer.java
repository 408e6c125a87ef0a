/*
 * Collects incoming bytes in a ByteAccumulator and hands out whole blocks of `pending` bytes
 * through the onBlock hook, which is empty here. `offset` marks where the next block starts in the
 * accumulated bytes. consume returns how many of the new bytes were counted.
 */
package app.text;

public class BlockBuffer {
    public ByteAccumulator engine;
    public int pending;
    public int offset;

    public BlockBuffer() {
        engine = new ByteAccumulator();
        engine.clear();
        pending = 0;
        offset = 0;
    }

    public void onBlock(final byte[] array, final int n, final int n2) {
    }

    public int consume(final byte[] array, final int off, final int n) {
        engine.buffer.write(array, off, n);
        int consumed = off;
        int len = n;

        while (pending > 0 && len > 0) {
            final int size = engine.size();
            if (pending > size - offset) {
                consumed += len;
                break;
            }
            // The accumulator size already includes the new bytes, so this is the number of new
            // bytes needed to finish the block. Example: offset 0, 3 bytes buffered before,
            // pending 5, 4 new bytes: size 7, so leftover = 5 + 4 + 0 - 7 = 2.
            final int leftover = pending + len + offset - engine.size();
            consumed += leftover;
            len -= leftover;
            // onBlock sets pending for the next block, so the offset moves by this block's size.
            final int blockSize = pending;
            onBlock(engine.toBytes(), offset, blockSize);
            offset += blockSize;
        }

        return consumed - off;
    }
}
