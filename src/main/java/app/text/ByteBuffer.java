/*
 * Collects bytes in an array that grows on demand. Only the first length bytes are content, and
 * reset or assign reuse the array without clearing it.
 */
package app.text;

/**
 * Growable byte array (the project's own, not java.nio's): {@code data} holds {@code length}
 * valid bytes. {@code assign} replaces the content, {@code write} appends to it.
 */
public class ByteBuffer
{
  public byte[] data;
  public int length = 0;

  public ByteBuffer() {
    this(64);
  }

  public ByteBuffer(int capacity) {
    // A negative capacity gives an empty array, which ensure grows on the first write.
    data = new byte[Math.max(capacity, 0)];
  }

  public void assign(byte[] bytes) {
    assign(bytes, 0, bytes.length);
  }

  public void assign(byte[] bytes, int offset, int count) {
    length = 0;
    write(bytes, offset, count);
  }

  public void write(byte[] bytes) {
    write(bytes, 0, bytes.length);
  }

  public void write(byte[] bytes, int offset, int count) {
    // A count of zero or less returns before bytes is touched, so write(null, 0, 0) does nothing.
    if (count <= 0) {
      return;
    }
    ensure(length + count);
    System.arraycopy(bytes, offset, data, length, count);
    length += count;
  }

  public void writeByte(int value) {
    ensure(length + 1);
    data[length++] = (byte) value;
  }

  public byte byteAt(int index) {
    if (index < 0 || index >= length) {
      throw new IndexOutOfBoundsException(Integer.toString(index));
    }
    return data[index];
  }

  /** Copy of the bytes from {@code from} (inclusive) to {@code to} (exclusive). */
  public byte[] copyRange(int from, int to) {
    if (from < 0 || to > length || from > to) {
      throw new IndexOutOfBoundsException(from + ".." + to);
    }
    byte[] out = new byte[to - from];
    System.arraycopy(data, from, out, 0, out.length);
    return out;
  }

  public byte[] toByteArray() {
    return copyRange(0, length);
  }

  public void reset() {
    length = 0;
  }

  /**
   * Grows to the larger of the need and twice the old size. With a 64-byte array and length 60,
   * writing 10 bytes gives 128; an empty array asked for 1 gives 1. Only the content bytes are
   * copied over.
   */
  private void ensure(int needed) {
    if (needed > data.length) {
      byte[] grown = new byte[Math.max(needed, data.length * 2)];
      System.arraycopy(data, 0, grown, 0, length);
      data = grown;
    }
  }
}
