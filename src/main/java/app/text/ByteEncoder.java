package app.text;

/**
 * PacketBuffer whose checksum codec is always a LongCodec.
 */
public class ByteEncoder extends PacketBuffer
{
	public ByteEncoder()
	{
	}

	public ByteEncoder(byte[] data)
	{
		super();
		int length=data.length;
		// Uses the whole array from offset 0.
		setBuffer(data,0,length);
	}

	@Override
	public Checksum2 createCodec()
	{
		return new LongCodec();
	}
}
