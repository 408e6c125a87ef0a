/*
 * A ByteAccumulator subclass adding public fields data and length.
 */
package app.text;

public class ByteBlock extends ByteAccumulator {
    public byte[] data;
    public int length;
}
