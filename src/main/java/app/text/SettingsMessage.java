/*
 * Holds six optional integer settings keyed by ids 1 to 6, where -1 means unset. parseFrom lets
 * the base class parse first, then reads payload as (short id, int value) pairs until it is empty.
 * serialize writes only the set fields, as id and value in id order. It then stores them in
 * payload with messageType 4 before delegating to the base class.
 */
package app.text;

public class SettingsMessage extends BaseMessage
{
	public int sequenceNumber = -1;

	public int timestamp = -1;

	public int flags = -1;

	public int length = -1;

	public int checksum = -1;

	public int ttl = -1;

	public SettingsMessage()
	{
	}

	@Override
	public void parseFrom(byte[] buffer)
	{
		super.parseFrom(buffer);
		
		PacketBuffer packet = new PacketBuffer(payload);
		// Fields absent from the payload keep their earlier values; parsing does not reset them to
		// -1.
		while (packet.remaining() > 0)
		{
			switch (packet.readShort())
			{
			case 1:
				sequenceNumber = packet.readInt();
				break;
			case 2:
				timestamp = packet.readInt();
				break;
			case 3:
				flags = packet.readInt();
				break;
			case 4:
				length = packet.readInt();
				break;
			case 5:
				checksum = packet.readInt();
				break;
			case 6:
				ttl = packet.readInt();
				break;
			default:
				// An unknown id still consumes its four-byte value, keeping later pairs aligned.
				packet.readInt();
				break;
			}
		}
	}

	@Override
	public byte[] serialize()
	{
		PacketBuffer packet = new PacketBuffer();
		// A setting whose real value is -1 is indistinguishable from unset and is omitted.
		if (sequenceNumber != -1)
		{
			packet.writeUShort(1);
			packet.writeInt(sequenceNumber);
		}
		if (timestamp != -1)
		{
			packet.writeUShort(2);
			packet.writeInt(timestamp);
		}
		if (flags != -1)
		{
			packet.writeUShort(3);
			packet.writeInt(flags);
		}
		if (length != -1)
		{
			packet.writeUShort(4);
			packet.writeInt(length);
		}
		if (checksum != -1)
		{
			packet.writeUShort(5);
			packet.writeInt(checksum);
		}
		if (ttl != -1)
		{
			packet.writeUShort(6);
			packet.writeInt(ttl);
		}
		messageType = 4;
		payload = packet.toByteArray();
		return super.serialize();
	}

}
