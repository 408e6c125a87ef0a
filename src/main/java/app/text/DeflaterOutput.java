/*
 * Feeds written bytes to an LzCompressor in slices of at most 1000 bytes and forwards the
 * compressed bytes it yields to a BufferedStreamWriter. write points the compressor's input fields
 * at the caller's array and calls deflateChunk until that slice is consumed. deflateChunk moves
 * input into a sliding window limited to 65535 bytes, runs block compression and drains up to 4096
 * output bytes through buffer. state and the compressor are the same object, so deflateChunk reads
 * the input fields that write sets.
 */
package app.text;

import java.io.IOException;

/** Compresses written data and passes it on to the output stream */
public class DeflaterOutput {
    public byte[] buffer;
    public BufferedStreamWriter output;
    public BaseStream state;

    public DeflaterOutput(BufferedStreamWriter output) {
        this.state = new LzCompressor();
        this.output = output;
        buffer = new byte[4096];
    }

    public final int deflateChunk() throws IOException {
        BaseStream state = this.state;
        byte[] buffer = this.buffer;
        int length = buffer.length;
        LzCompressor compressor = (LzCompressor) state;
        int bytesProduced;
        // New input is taken only when the compressor has no pending output; otherwise that output
        // is drained first.
        if (compressor.source.isEmpty()) {
            int inputPos = compressor.bufferLimit;
            int inputEnd = compressor.bufferEnd;
            if (inputPos < inputEnd) {
                int windowEnd = compressor.windowEnd;
                // The window slides when pending input plus the current window would reach 65535
                // bytes. Everything below position - 32768 is dropped, which keeps 32768 bytes
                // behind the current position.
                if (inputEnd + windowEnd - inputPos >= 65535) {
                    // Slide the window down before it would overflow
                    int shift = compressor.position - 32768;
                    byte[] window = compressor.window;
                    System.arraycopy(window, shift, window, 0, windowEnd - shift);
                    for (int h = 0; h < 16384; h++) {
                        short[] hashHead = compressor.hashHead;
                        short head = hashHead[h];
                        // 65535 (a stored -1) marks an empty slot; heads that pointed into the
                        // dropped region become empty, and the rest move down by shift.
                        int value = head & 0xffff;
                        if (value != 65535) {
                            if (value < shift) {
                                hashHead[h] = -1;
                            } else {
                                hashHead[h] = (short) (head - (short) shift);
                            }
                        }
                    }
                    int k = shift;
                    int position;
                    while (true) {
                        position = compressor.position;
                        if (k >= position) {
                            break;
                        }
                        short[] prevChain = compressor.prevChain;
                        // Chain links from shift up to position are rebased the same way and
                        // stored shift slots lower, to match the copied window.
                        int value = prevChain[k] & 0xffff;
                        if (value != 65535 && value >= shift) {
                            prevChain[k - shift] = (short) (value - shift);
                        } else {
                            prevChain[k - shift] = -1;
                        }
                        k++;
                    }
                    compressor.position = position - shift;
                    compressor.windowEnd -= shift;
                }
                // Copies as much input as fits. For example, with windowEnd at 60000 and 10000
                // input bytes, it copies 5535 and leaves the rest for a later call.
                int min = Math.min(65535 - compressor.windowEnd, compressor.bufferEnd - compressor.bufferLimit);
                System.arraycopy(compressor.buffer, compressor.bufferLimit, compressor.window, compressor.windowEnd, min);
                compressor.windowEnd += min;
                compressor.bufferLimit += min;
            }
            // Regular compression is tried only with at least 257 bytes of lookahead; with less,
            // or when compressBlock(true) returns false, the next step depends on blockCount.
            if (compressor.position + 257 > compressor.windowEnd || !compressor.compressBlock(true)) {
                int flushState = compressor.blockCount;
                // A blockCount of 1 or 3 forces compression of the remainder; 2 only drains
                // output; any other value produces nothing.
                if (flushState != 1 && flushState != 3) {
                    if (flushState == 2) {
                        bytesProduced = compressor.readInto(buffer, 0, length);
                    } else {
                        bytesProduced = 0;
                    }
                } else {
                    compressor.compressBlock(false);
                    // Once the window is fully consumed, the block is written with its flag set
                    // only if blockCount was 1, and in that case the stream is byte-aligned;
                    // blockCount then becomes 2 after 1 and 0 after 3.
                    if (compressor.position == compressor.windowEnd) {
                        compressor.huffman.writeBlock(compressor.source, compressor.blockCount == 1);
                        compressor.huffman.reset();
                        if (compressor.blockCount == 1) {
                            compressor.source.alignToByte();
                        }
                        compressor.blockCount = compressor.blockCount != 1 ? 0 : 2;
                    } else {
                        compressor.huffman.writeBlock(compressor.source, false);
                        compressor.huffman.reset();
                    }
                    bytesProduced = compressor.readInto(buffer, 0, length);
                }
            } else {
                // compressBlock(true) succeeded, so the filled block is written with the flag
                // false before output is drained.
                compressor.huffman.writeBlock(compressor.source, false);
                compressor.huffman.reset();
                bytesProduced = compressor.readInto(buffer, 0, length);
            }
        } else {
            bytesProduced = compressor.readInto(buffer, 0, length);
        }
        byte[] produced = this.buffer;
        // Only a positive count reaches output; zero means no bytes were ready.
        if (bytesProduced > 0) {
            output.write(produced, 0, bytesProduced);
        }
        return bytesProduced;
    }

    public void writeShort(int value) throws IOException {
        // Writes the low byte first, then the next byte; bits above 16 are dropped.
        output.writeByte((byte) value);
        output.writeByte((byte) (value >> 8));
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        int off = offset;
        int remaining = length;

        while (remaining > 0) {
            // Input is handed over in slices of at most 1000 bytes; 2500 bytes, for example, go as
            // 1000, 1000 and 500.
            int chunkSize = 1000;
            if (remaining < chunkSize) {
                chunkSize = remaining;
            }

            state.buffer = data;
            state.bufferLimit = off;
            state.bufferEnd = off + chunkSize;

            while (!state.isBufferEmpty()) {
                int produced = deflateChunk();
                // A call that yields no bytes while input remains raises IOException rather than
                // looping without progress.
                if (produced > 0 || state.isBufferEmpty()) {
                    continue;
                }
                throw new IOException(Decoder.xorDecode("", 0, 24, 115));
            }
            off += chunkSize;
            remaining -= chunkSize;
        }
    }
}
