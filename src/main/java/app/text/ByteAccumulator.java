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
    // Lengths beyond the current size keep the whole buffer.
    buffer.assign(buffer.head(paramInt > buffer.length ? buffer.length : paramInt));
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
      buffer.append(paramArrayOfByte);
    }
    return 0;
  }
  
  public int writePartial(byte[] paramArrayOfByte, int paramInt) {
    // Zero or negative lengths append nothing.
    if (paramInt > 0) {
      buffer.append(paramArrayOfByte, 0, paramInt);
    }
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
