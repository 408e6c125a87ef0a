/*
 * A circular byte buffer that pulls bytes from a BitInputBuffer. head marks where the next byte is
 * written and count how many bytes are held.
 */
package app.text;

public class RingBuffer {

    public int capacity;
    public int mask;
    public byte[] buffer = null;
    public int count = 0;
    public int head = 0;

    public RingBuffer(int bufferSize) {
        capacity = bufferSize;
        // Wrap-around uses the mask, so capacity must be a power of two. For example, a capacity
        // of 8 gives a mask of 7.
        mask = capacity - 1;
        buffer = new byte[capacity];
    }

    public int readInto(BitInputBuffer source, int maxBytes) {
        int available = capacity - count;
        // The read is capped at the free space and then at what the source still holds.
        if (available < maxBytes) maxBytes = available;
        if (source.remainingBytes() < maxBytes) maxBytes = source.remainingBytes();

        int bytesRead;
        int cap = capacity;
        int tail = cap - head;

        // A read that passes the end of the array is split in two: first up to the end, then from
        // index 0. The second part runs only if the first part filled completely. For example,
        // with capacity 8, head 6 and maxBytes 5, bytes go to 6–7 and then 0–2.
        if (maxBytes > tail) {
            bytesRead = source.readBytes(buffer, head, tail);
            if (bytesRead == tail) {
                bytesRead += source.readBytes(buffer, 0, maxBytes - tail);
            }
        } else {
            bytesRead = source.readBytes(buffer, head, maxBytes);
        }

        // Addition binds tighter than &, so this is (head + bytesRead) & mask. In the example
        // above that is (6 + 5) & 7 = 3.
        head = head + bytesRead & mask;
        count += bytesRead;
        return bytesRead;
    }
}
