package app.text;

/**
 * A byte-array slice with an offset.
 */
public class ByteChunk {
    public byte[] data;
    /**
     * Offset where the valid bytes begin in data.
     */
    public int offset = 0;
}
