/*
 * writeBits and alignToByte feed whole bytes to putByte, which appends them at writePos, and read
 * takes them from readPos. Both indexes drop back to 0 once everything has been read, so the array
 * is reused from its start.
 */
package app.text;

/**
 * Pending output of the deflate engine: packs bits LSB-first into bytes, as DEFLATE sends them,
 * and hands out the whole bytes. The bits of a byte not yet full wait in the accumulator.
 */
public class InputSource {
    public byte[] data = new byte[1024];
    public int readPos = 0;
    public int writePos = 0;
    public int bitBuffer = 0;
    /** Bits waiting in the accumulator, 0 to 7 between calls. */
    public int pendingBits = 0;

    public void writeBits(int value, int count) {
        // value is masked to count bits and placed above the bits already waiting. With at most 7
        // bits waiting, a count of up to 25 keeps every bit in the int. With 3 bits waiting,
        // writing 5 over 3 bits puts 101 into bits 3 to 5.
        bitBuffer |= (value & ((1 << count) - 1)) << pendingBits;
        pendingBits += count;
        while (pendingBits >= 8) {
            // putByte keeps only the low 8 bits of the accumulator.
            putByte(bitBuffer);
            bitBuffer >>>= 8;
            pendingBits -= 8;
        }
    }

    /** Pads the partial byte with zero bits and queues it. */
    public void alignToByte() {
        if (pendingBits > 0)
            putByte(bitBuffer);
        bitBuffer = 0;
        pendingBits = 0;
    }

    /** True when no whole byte waits to be read. */
    public boolean isEmpty() {
        return readPos == writePos;
    }

    public int read(byte[] dest, int offset, int length) {
        // Copies at most length bytes and returns 0 when none are waiting.
        int count = Math.min(length, writePos - readPos);
        System.arraycopy(data, readPos, dest, offset, count);
        readPos += count;
        if (readPos == writePos)
            readPos = writePos = 0;
        return count;
    }

    public final void putByte(int b) {
        // Runs only when the end of the array is reached. Moving the unread bytes to the front
        // also compacts the buffer: with 1000 of 1024 bytes read, the 24 left go to the front of a
        // new 1024-byte array.
        if (writePos == data.length) {
            // grow, keeping the unread bytes at the front
            byte[] grown = new byte[Math.max(1024, (writePos - readPos) * 2)];
            System.arraycopy(data, readPos, grown, 0, writePos - readPos);
            writePos -= readPos;
            readPos = 0;
            data = grown;
        }
        data[writePos++] = (byte) b;
    }
}
