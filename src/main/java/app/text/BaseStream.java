/*
 * Holds the buffer positions, block counters and key shared by stream readers, pulling bytes from
 * an InputSource and adding each read's count to totalRead. Both emptiness checks require the
 * local counters to be exhausted and the source to report empty.
 */
package app.text;

public abstract class BaseStream
{
    public byte[] buffer;
    public int bufferPos;
    public int bufferLimit;
    public int bufferEnd;
    public long totalRead;
    public int blockSize;
    public int blockCount;
    public InputSource source;
    public byte[] key;

    public boolean isBufferEmpty()
    {
        return bufferLimit == bufferEnd && source.isEmpty();
    }

    public int readInto(byte[] dest, int offset, int length)
    {
        int result = source.read(dest, offset, length);
        totalRead += result;
        return result;
    }

    public boolean isBlockDone()
    {
        return blockCount == 0 && source.isEmpty();
    }
}
