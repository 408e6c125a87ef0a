/*
 * Parses and builds a frame whose payload holds, in order, an optional pad length byte, a 4-byte
 * int, a header block and optional zero padding. Flag 8 marks the padded form. parseFrom decodes
 * the header block into entries through the shared context. serialize sets or clears flag 8 from
 * padLength, sets message type 5 and hands the bytes to the base class.
 */
package app.text;

import java.util.Vector;

public class EncryptedContainer2 extends BaseMessage {
	public int padLength = 0;

	public int unusedBits = 0;

	public byte[] payload = null;

	public Vector entries = new Vector();

	public Http2Reader context;

	public EncryptedContainer2(Http2Reader context) {
		super();
		this.context = context;
	}

	@Override
	public void parseFrom(byte[] data) {
		super.parseFrom(data);
		PacketBuffer buf = new PacketBuffer(super.payload);
		// The frame length comes from super.parseFrom and is reduced by each part consumed.
		int len = length;
		// flag 8: a pad length byte leads the payload and padding trails it
		if ((flags & 8) == 8) {
			padLength = buf.readByte() & 0xFF;
			len -= 1;
			len -= padLength;
		}
		// For example, length 10 with flag 8 and pad 5 leaves 10 - 1 - 5 = 4, which is just enough
		// for the int and leaves an empty header block.
		if (len < 4)
			throw new IllegalArgumentException("pad length exceeds frame length");
		unusedBits = buf.readInt();
		len -= 4;
		payload = buf.readBytes(len);
		// payload already excludes the trailing padding.
		entries = HeaderBlock.parseEntries(payload, 0, payload.length, context);
	}

	@Override
	public byte[] serialize() {
		PacketBuffer buf = new PacketBuffer();
		// A padLength of 0 writes neither the pad byte nor padding and clears flag 8.
		if (padLength > 0) {
			buf.writeByte(padLength);
			flags |= 8;
		} else {
			flags &= ~8;
		}
		buf.writeInt(unusedBits);
		buf.writeBytes(payload);
		if (padLength > 0)
			buf.writeBytes(new byte[padLength]);
		messageType = 5;
		super.payload = buf.toByteArray();
		return super.serialize();
	}
}
