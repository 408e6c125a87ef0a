package app.text;

import java.io.ByteArrayOutputStream;

/**
 * Reads and writes a byte sequence: single bytes, 16- and 32-bit integers through the codec that
 * createCodec supplies (big-endian by default), and byte runs.
 */
public class PacketBuffer {
    public byte[] buffer;
    public int position;
    public int limit;
    public ByteArrayOutputStream output = new ByteArrayOutputStream();
    public Checksum2 codec = createCodec();

    public PacketBuffer() {
        setBuffer(Constants.EMPTY_BYTES, 0, 0);
    }

    public PacketBuffer(byte[] data) {
        setBuffer(data, 0, data.length);
    }

    public Checksum2 createCodec() {
        return new LongCodec();
    }

    public void setBuffer(byte[] data, int offset, int length) {
        buffer = data;
        position = offset;
        limit = offset + length;
    }

    public int remaining() {
        return limit - position;
    }

    public final void need(int n) {
        if (n < 0 || remaining() < n) {
            throw new CryptoException(1, "Need " + n + " bytes, " + remaining() + " left.");
        }
    }

    public int readByte() {
        need(1);
        return buffer[position++];
    }

    public int readShort() {
        need(2);
        int value = (int) codec.compute(buffer, position, 2) & 0xffff;
        position += 2;
        return value;
    }

    public int readInt() {
        need(4);
        int value = (int) codec.compute(buffer, position, 4);
        position += 4;
        return value;
    }

    public byte[] readBytes(int n) {
        need(n);
        byte[] out = new byte[n];
        System.arraycopy(buffer, position, out, 0, n);
        position += n;
        return out;
    }

    public byte[] readRemaining() {
        return readBytes(remaining());
    }

    public void writeByte(int value) {
        output.write(value);
    }

    public void writeUShort(int value) {
        writeNumber(value, 2);
    }

    public void writeInt(int value) {
        writeNumber(value, 4);
    }

    public final void writeNumber(long value, int width) {
        byte[] bytes = new byte[width];
        codec.update(value, bytes, 0, width);
        output.write(bytes, 0, width);
    }

    public void writeBytes(byte[] data) {
        if (data != null) {
            output.write(data, 0, data.length);
        }
    }

    public byte[] toByteArray() {
        return output.toByteArray();
    }
}
