/*
 * Holds received bytes in an array that grows on demand, with count marking how many are valid;
 * appends extend it, take copies out without changing it, drop removes a range in place, and
 * asText decodes the valid bytes.
 */
package app.text;

import java.nio.charset.Charset;

/**
 * Growable byte array: received data collected until a line, a block or a frame is complete.
 * Text is decoded with the named charset, or the platform default when none is named.
 */
public class DataBuffer {
    /**
     * Bytes at count and beyond are stale and never read.
     */
    public byte[] data = new byte[64];
    public int count = 0;
    public String charset = null;

    public DataBuffer() {
    }

    public void assign(byte[] bytes) {
        // A null array appends nothing, so the buffer ends empty.
        assign(bytes, 0, bytes == null ? 0 : bytes.length);
    }

    public void assign(byte[] bytes, int offset, int length) {
        // Replaces the content while keeping the current capacity.
        count = 0;
        append(bytes, offset, length);
    }

    public void append(byte[] bytes) {
        if (bytes != null) {
            append(bytes, 0, bytes.length);
        }
    }

    public void append(byte[] bytes, int offset, int length) {
        if (bytes == null || length <= 0) {
            return;
        }
        if (count + length > data.length) {
            // Doubles, or grows to exactly the needed size when doubling is not enough: capacity
            // 64 with 60 used grows to 128 for 10 more bytes, to 260 for 200 more.
            byte[] grown = new byte[Math.max(data.length * 2, count + length)];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
        System.arraycopy(bytes, offset, data, count, length);
        count += length;
    }

    public byte byteAt(int index) {
        // Checked against count, not capacity, so stale bytes stay hidden.
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        return data[index];
    }

    public void clear() {
        count = 0;
    }

    /** Copy of length bytes from offset; the buffer is unchanged. */
    public byte[] take(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > count) {
            throw new IndexOutOfBoundsException(offset + "+" + length);
        }
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }

    /** Copy of the whole content; the buffer is unchanged. */
    public byte[] takeAll() {
        return take(0, count);
    }

    /** Removes length bytes from offset and returns this buffer. */
    public DataBuffer drop(int offset, int length) {
        // The end is clamped to count: with 10 bytes, drop(4, 3) moves bytes 7..9 down to 4 and
        // leaves 7; drop(8, 5) leaves 8.
        int end = Math.min(count, offset + length);
        System.arraycopy(data, end, data, offset, count - end);
        count -= end - offset;
        return this;
    }

    public String asText() {
        // An empty name counts as none; an unknown name makes Charset.forName throw.
        if (charset == null || charset.length() == 0) {
            return new String(data, 0, count);
        }
        return new String(data, 0, count, Charset.forName(charset));
    }

    @Override
    public String toString() {
        return asText();
    }
}
