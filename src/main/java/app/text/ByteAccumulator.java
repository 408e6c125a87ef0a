package app.text;

/**
 * Byte buffer whose operations return 0; a null argument clears instead of failing.
 */
public class ByteAccumulator
{
  public ByteBuffer buffer = new ByteBuffer();
  
  public ByteAccumulator() {}
  
  public int append(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      return clear();
    }
    buffer.assign(paramArrayOfByte);
    return 0;
  }
  
  public int appendPartial(byte[] paramArrayOfByte, int paramInt) {
    if (paramArrayOfByte == null)
      return clear();
    // A negative length leaves the buffer unchanged.
    if (paramInt < 0) {
      return 0;
    }
    buffer.assign(paramArrayOfByte, 0, paramInt);
    return 0;
  }
  
  public byte[] toBytes()
  {
    return buffer.toByteArray();
  }
  
  public byte[] getBytesAt(int paramInt)
  {
    if ((paramInt < 0) || (paramInt >= size())) {
      return null;
    }
    return buffer.copyRange(paramInt, buffer.length);
  }
  
  public int clear()
  {
    buffer.reset();
    return 0;
  }
  
  public int size() {
    return buffer.length;
  }
  
  public int truncate(int paramInt) {
    // Drops the first paramInt bytes (the part already processed); lengths beyond the current
    // size empty the buffer.
    buffer.assign(buffer.copyRange(paramInt > buffer.length ? buffer.length : paramInt, buffer.length));
    return 0;
  }
  
  public char charAt(int paramInt)
  {
    // Past the end gives a NUL character instead of an exception.
    if (paramInt >= buffer.length) { return '\000';
    }
    return (char)buffer.data[paramInt];
  }
  
  public int write(byte[] paramArrayOfByte) {
    if (paramArrayOfByte != null) {
      buffer.write(paramArrayOfByte);
    }
    return 0;
  }
  
  public int writePartial(byte[] paramArrayOfByte, int paramInt) {
    // Zero or negative lengths append nothing.
    if (paramInt > 0) {
      buffer.write(paramArrayOfByte, 0, paramInt);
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
  public boolean equals(Object paramObject) {
    // A String compares by decoded content; other types use identity equality.
    if ((paramObject instanceof String)) {
      String str = (String)paramObject;
      if (str == null) {
        str = "";
      }
      
      return asString().equals(str);
    }
    
    return super.equals(paramObject);
  }
}
