/*
 * Converts between a frame's bytes and its fields: parseFrom fills every field from one frame and
 * resets position, while serialize recomputes length from payload and position before writing the
 * header.
 */
package app.text;

/**
 * HTTP/2 frame: a 9-byte header (24-bit payload length, type, flags, 31-bit stream id) and the
 * payload. Subclasses fill payload and messageType before serialize, and read payload after
 * parseFrom.
 */
public class BaseMessage {
    public int length = 0;
    public int messageType = 0;
    public int flags = 0;
    public int streamId = 0;
    public byte[] payload = Constants.EMPTY_BYTES;
    /** Start of the bytes of payload that serialize sends. */
    public int position = 0;

    public void parseFrom(byte[] frame) {
        PacketBuffer in = new PacketBuffer(frame);
        length = ((in.readByte() & 0xff) << 16) | in.readShort();
        messageType = in.readByte() & 0xff;
        flags = in.readByte() & 0xff;
        // The top bit of the stream id is masked off both when reading and when writing.
        streamId = in.readInt() & 0x7fffffff;
        payload = in.readBytes(length);
        position = 0;
    }

    public byte[] serialize() {
        // A 20-byte payload with position 5 sends a length of 15 and the last 15 bytes.
        length = payload.length - position;
        PacketBuffer out = new PacketBuffer();
        out.writeByte(length >>> 16);
        out.writeUShort(length & 0xffff);
        out.writeByte(messageType);
        out.writeByte(flags);
        out.writeInt(streamId & 0x7fffffff);
        out.output.write(payload, position, length);
        return out.toByteArray();
    }
}
