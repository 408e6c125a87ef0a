/*
 * Message whose payload may begin with a pad-length byte, marked by flag bit 0x8. parseFrom reads
 * that byte, then length minus one minus padLength data bytes. serialize writes the pad byte and
 * sets the flag when padding is used, then writes the data and padLength zero bytes.
 */
package app.text;

public class PaddedOctetString extends BaseMessage
{
  public int padLength;
  public byte[] data;

  public PaddedOctetString()
  {
    this.padLength = 0;
    this.data = null;
  }

  public boolean isPadded() {
    return (this.flags & 0x8) == 8;
  }

  @Override
  public void parseFrom(byte[] bytes)
  {
    super.parseFrom(bytes);

    PacketBuffer buffer =
        new PacketBuffer(this.payload);

    int remaining = this.length;
    if ((this.flags & 0x8) == 8)
    {
      this.padLength = (buffer.readByte() & 0xFF);
      --remaining;
      remaining -= this.padLength;
      // Example: length 10 with padLength 3 leaves 6 data bytes. A padLength of 10 or more is
      // rejected.
      if (this.padLength >= this.length)
      {
        throw new CryptoException(1, IntFormatter.formatTriple3(24, 50, 110) + this.padLength +
                                       IntFormatter.formatTriple3(74, 19, 112) + remaining + ".");
      }
    }

    this.data = buffer.readBytes(remaining);
  }

  @Override
  public byte[] serialize()
  {
    PacketBuffer buffer =
        new PacketBuffer();

    // A message already flagged as padded keeps its pad byte even when padLength is 0.
    if (this.padLength > 0 || isPadded())
    {
      buffer.writeByte((byte)this.padLength);
      this.flags |= 8;
    }

    buffer.writeBytes(this.data);

    if (this.padLength > 0)
      buffer.writeBytes(new byte[this.padLength]);

    this.position = 0;
    this.payload = buffer.toByteArray();
    return super.serialize();
  }
}
