package app.text;

/**
 * Byte buffer whose operations return 0; a null argument clears instead of failing.
 */
public class ByteAccumulator
{
  public ByteBuffer buffer = new ByteBuffer();
  
  public ByteAccumulator() {}
  
  public int append(byte[] bytes)
  {
    if (bytes == null) {
      return clear();
    }
    buffer.assign(bytes);
    return 0;
  }
  
  public int appendPartial(byte[] bytes, int length) {
    if (bytes == null)
      return clear();
    // A negative length leaves the buffer unchanged.
    if (length < 0) {
      return 0;
    }
    buffer.assign(bytes, 0, length);
    return 0;
  }
  
  public byte[] toBytes()
  {
    return buffer.toByteArray();
  }
  
  public byte[] getBytesAt(int offset)
  {
    if ((offset < 0) || (offset >= size())) {
      return null;
    }
    return buffer.copyRange(offset, buffer.length);
  }
  
  public int clear()
  {
    buffer.reset();
    return 0;
  }
  
  public int size() {
    return buffer.length;
  }
  
  public int truncate(int count) {
    // Drops the first count bytes (the part already processed); lengths beyond the current
    // size empty the buffer.
    buffer.assign(buffer.copyRange(count > buffer.length ? buffer.length : count, buffer.length));
    return 0;
  }
  
  public char charAt(int index)
  {
    // Past the end gives a NUL character instead of an exception.
    if (index >= buffer.length) { return '\000';
    }
    return (char)buffer.data[index];
  }
  
  public int write(byte[] bytes) {
    if (bytes != null) {
      buffer.write(bytes);
    }
    return 0;
  }
  
  public int writePartial(byte[] bytes, int length) {
    // Zero or negative lengths append nothing.
    if (length > 0) {
      buffer.write(bytes, 0, length);
    }
    return 0;
  }
  
  /** Replaces the content with the text's bytes (see {@link ByteUtil#getBytesDefault}). */
  public int setText(String text) {
    if (text == null) {
      return clear();
    }
    buffer.assign(ByteUtil.getBytesDefault(text));
    return 0;
  }
  
  /** Appends the text's bytes; null appends nothing. */
  public int appendText(String text) {
    if (text != null) {
      buffer.write(ByteUtil.getBytesDefault(text));
    }
    return 0;
  }
  
  /** Keeps the first {@code length} bytes, adding zero bytes when the content is shorter. */
  public int setLength(int length) {
    byte[] bytes = java.util.Arrays.copyOf(buffer.toByteArray(), Math.max(length, 0));
    buffer.assign(bytes);
    return 0;
  }
  
  public String asString()
  {
    return ByteUtil.bytesToString(buffer.toByteArray());
  }
  
  @Override
  public boolean equals(Object other) {
    // A String compares by decoded content; other types use identity equality.
    if ((other instanceof String)) {
      String text = (String)other;
      if (text == null) {
        text = "";
      }
      
      return asString().equals(text);
    }
    
    return super.equals(other);
  }
}
