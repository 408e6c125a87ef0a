/*
 * Code-plus-payload record whose byte form is two unsigned shorts, the code and the payload
 * length, then the payload bytes; the PacketBuffer constructor reads that layout back.
 */
package app.text;

public class DataPacket {
    public int code = 0;
    public byte[] data = BaseAuthenticator.EMPTY;

    public DataPacket() {
        code = 0;
        data = BaseAuthenticator.EMPTY;
    }

    public DataPacket(int code, byte[] data) {
        this.code = code;
        this.data = data;

    }

    public DataPacket(PacketBuffer b) {
        code = b.readShort();
        int len = b.readShort();
        data = b.readBytes(len);
    }

    public byte[] toBytes() {
        PacketBuffer b = new ByteEncoder();
        b.writeUShort(code);
        // A null payload is written as length 0 with no bytes.
        int len = data == null ? 0 : data.length;
        b.writeUShort(len);
        if (len > 0) {
            b.writeBytes(data);
        }
        return b.toByteArray();
    }
}
