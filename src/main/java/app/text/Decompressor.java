package app.text;

import java.util.zip.Inflater;

public class Decompressor {
    /** The internal inflation object. */
    public Inflater inflater;

    /** The inflate result. */
    public int result = 0;

    /**
     * Sets up a new inflation object.
     */
    public Decompressor() {
        inflater = new Inflater(true);
    }

    /**
     * Decompresses a byte array.
     * @param dest              An array to hold the uncompressed data.
     * @param offset            The offset at the destination array to write to.
     * @param availOut          The available space at the destination.
     * @return  The number of bytes that the data was decompressed to.
     */
    public int inflate(byte[] dest, int offset, int availOut) {
        try {
            result = 0;
            result = inflater.inflate(dest, offset, availOut);
        }
        catch (Exception e) {
            // Corrupt input is an error, not a call for more input.
            throw new CryptoException(101, e.getMessage());
        }
        return result;
    }

}
