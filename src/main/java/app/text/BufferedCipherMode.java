/*
 * Buffers input for a block cipher and routes it to one of several abstract per-mode routines,
 * which subclasses supply. processInto checks bounds first, then either bypasses everything or
 * trims the length to whole blocks where the mode needs it. processChunk then picks the routine
 * from mode and wordSize. Mode 5 goes through processPending, which keeps up to two blocks of tail
 * data in pendingBuffer across calls, so those calls must come in stream order on one instance.
 * incrementCounter is a helper for big-endian counters.
 */
package app.text;

public abstract class BufferedCipherMode implements Transform {

    /**
     * Reported by isReady; the constructor leaves it false, so it stays false until a subclass
     * sets it.
     */
    public boolean finished;
    public byte[] blockBuffer;
    public int blockSize;
    public int mode;
    public int offset;
    public byte[] iv;
    public boolean passThrough;
    /**
     * Holds tail bytes carried between processPending calls; pendingLength counts the valid
     * prefix.
     */
    public byte[] pendingBuffer;
    public int pendingLength;
    public int variant;
    public int wordSize;

    /**
     * The second size argument is not stored. blockBuffer holds one block and pendingBuffer two,
     * which is the most processPending ever keeps.
     */
    public BufferedCipherMode(byte[] ivBytes, int size, int reserved, int cipherMode, int modeVariant, int words) {
        finished = false;
        blockBuffer = null;
        iv = null;
        passThrough = false;
        pendingBuffer = null;
        pendingLength = 0;
        offset = 0;
        blockSize = size;
        wordSize = words;
        mode = cipherMode;
        variant = modeVariant;
        iv = null;
        if (ivBytes != null) {
            // The IV is cloned, so later changes to the caller's array do not reach this instance.
            iv = (byte[])ivBytes.clone();
        }

        blockBuffer = new byte[blockSize];
        pendingBuffer = new byte[blockSize * 2];
        pendingLength = 0;
        offset = 0;
    }

    public abstract void processMode1(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2;

    public abstract void processMode3(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2;

    public abstract void processMode6(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2;

    public abstract void processBypass(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2;

    public abstract void processMode3Wide(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2;

    public abstract void processMode4(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2;

    public abstract void processMode4Wide(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2;

    public abstract void processMode2(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2;

    /**
     * Returns how many input bytes were handled. That is the full length for every mode except 5,
     * whose count comes from processPending. Modes 3 and 4 use their Wide variants when wordSize
     * is 8.
     */
    public int processChunk(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2 {
        int result;
        if (this.mode == 2) {
            this.processMode2(input, inOffset, length, output, outOffset);
            result = length;
        } else if (this.mode == 1) {
            this.processMode1(input, inOffset, length, output, outOffset);
            result = length;
        } else if (this.mode == 3) {
            if (this.wordSize == 8) {
                this.processMode3Wide(input, inOffset, length, output, outOffset);
                result = length;
            } else {
                this.processMode3(input, inOffset, length, output, outOffset);
                result = length;
            }
        } else if (this.mode == 4) {
            if (this.wordSize == 8) {
                this.processMode4Wide(input, inOffset, length, output, outOffset);
                result = length;
            } else {
                this.processMode4(input, inOffset, length, output, outOffset);
                result = length;
            }
        } else if (this.mode == 5) {
            result = this.processPending(input, inOffset, length, output, outOffset);
        } else {
            // An unknown mode processes nothing but still reports the whole length as handled.
            result = length;
            if (this.mode == 6) {
                this.processMode6(input, inOffset, length, output, outOffset);
                result = length;
            }
        }

        return result;
    }

    /**
     * Adds one to the array as a big-endian number, carrying leftward while a byte wraps to zero;
     * {0x00,0xFF} becomes {0x01,0x00}, and an all-0xFF array wraps to all zeros.
     */
    public void incrementCounter(byte[] counter) {
        for(int index = counter.length - 1; index >= 0; --index) {
            counter[index] = (byte)(counter[index] + 1 & 255);
            if (counter[index] != 0) {
                return;
            }
        }

    }

    @Override
    public boolean isReady() {
        return this.finished;
    }

    // Keeps at most two blocks pending and processes whole blocks beyond that.
    public int processPending(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws CryptoException2 {
        // Example with blockSize 16, 10 bytes pending and 40 new: total 50, consumed rises 16 then
        // 32 until 18 bytes remain (≤32). The first 32 joined bytes go to processMode1, 18 stay
        // pending, and the method returns 32.
        int consumed = 0;

        while(true) {
            int buffered = this.pendingLength;
            int total = buffered + length;
            int remaining = total - consumed;
            int size = this.blockSize;
            if (remaining <= size * 2) {
                if (consumed > 0) {
                    // Pending bytes and new input are joined so the processed span and the new
                    // tail come from one continuous buffer.
                    byte[] joined = new byte[total];
                    System.arraycopy(this.pendingBuffer, 0, joined, 0, buffered);
                    System.arraycopy(input, inOffset, joined, this.pendingLength, length);
                    this.processMode1(joined, 0, consumed, output, outOffset);
                    this.pendingLength = remaining;
                    System.arraycopy(joined, consumed, this.pendingBuffer, 0, remaining);
                } else {
                    // Nothing crossed the two-block limit, so all input is simply appended and
                    // zero is returned.
                    System.arraycopy(input, inOffset, this.pendingBuffer, buffered, length);
                    this.pendingLength += length;
                    return consumed;
                }

                return consumed;
            }

            consumed += size;
        }
    }

    @Override
    public int processInto(byte[] input, int inOffset, int length, byte[] output, int outOffset) {
        try {
            // Both bounds checks use the untrimmed length, so output must have room for the full
            // request even when fewer bytes get processed.
            if (inOffset + length > input.length) {
                throw new Exception(StringDecoder.decodeSegment(0, 64, 56));
            } else if (outOffset + length > output.length) {
                throw new Exception(StringDecoder.decodeSegment(64, 65, 77));
            } else {
                // Bypass skips block trimming and mode dispatch entirely.
                if (this.passThrough) {
                    this.processBypass(input, inOffset, length, output, outOffset);
                    return length;
                }

                // Modes other than 3, 4 and 6 with variant 1 only take whole blocks; a length of
                // 37 with blockSize 16 is cut to 32, and the last 5 bytes are ignored.
                if (this.mode != 4 && this.mode != 3 && (this.mode != 6 || this.variant != 1)) {
                    int blocks = length / this.blockSize;
                    length = blocks * this.blockSize;
                }

                return this.processChunk(input, inOffset, length, output, outOffset);
            }
        } catch (Throwable thrown) {
            // The throwable is rethrown as it is, without wrapping, even though this method
            // declares no checked exceptions.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
