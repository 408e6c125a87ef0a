/*
 * Implements Checksum2 through ByteUtil: compute reads a long from length bytes at offset, and
 * update writes value big-endian into width bytes.
 */
package app.text;

public class LongCodec extends Checksum2 {
    @Override
    public long compute(byte[] data, int offset, int length) {
        return ByteUtil.readLongLimited(data, offset, length);
    }

    @Override
    public void update(long value, byte[] target, int offset, int width) {
        ByteUtil.writeBigEndian(value, target, offset, width);
    }
}
