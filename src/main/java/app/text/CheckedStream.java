/*
 * Encodes and decodes a WINDOW_UPDATE body through BaseMessage: parseFrom lets the base class fill
 * payload and reads its first int, while save writes crc as the payload, sets type 8 and
 * serializes.
 */
package app.text;

/**
 * HTTP/2 WINDOW_UPDATE frame (type 8): one 31-bit window size increment.
 */
public class CheckedStream extends BaseMessage {
    /** The increment to send. */
    public int crc = 0;
    /** The increment read from a frame. */
    public int value = 0;

    @Override
    public void parseFrom(byte[] bytes) {
        super.parseFrom(bytes);
        // Masking drops the reserved top bit, so a raw 0x80000010 reads as 16.
        value = new PacketBuffer(payload).readInt() & 0x7fffffff;
    }

    public byte[] save() {
        PacketBuffer out = new PacketBuffer();
        out.writeInt(crc & 0x7fffffff);
        messageType = 8;
        payload = out.toByteArray();
        value = crc;
        return serialize();
    }
}
