package app.text;

public class ByteBlock {
    public byte[] data;
    public int length;
}
