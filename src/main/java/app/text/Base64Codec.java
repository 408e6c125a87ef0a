/*
 * Buffers input across update calls and converts it all at once in doFinal, leaving the result in
 * output.
 */
package app.text;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Streaming Base64 codec: update collects the input, doFinal turns it into output. Mode 1
 * encodes (lines of at most lineLength characters, split by CRLF), any other mode decodes.
 */
public class Base64Codec {
    public int mode = 0;
    public int lineLength = 76;
    public byte[] output = new byte[0];
    public ByteArrayOutputStream input = new ByteArrayOutputStream();

    public Base64Codec(Object listener, Object owner) {
    }

    public void update(byte[] data, int offset, int length) {
        input.write(data, offset, length);
    }

    /** Ends the data; flags are not used by this codec. */
    public void doFinal(int flags) {
        byte[] data = input.toByteArray();
        // Cleared before conversion, so the next round starts empty even when decoding fails.
        input.reset();
        try {
            if (mode == 1) {
                // The MIME encoder rounds lineLength down to a multiple of 4; below 4 the output
                // has no line breaks.
                output = lineLength >= 4 ? Base64.getMimeEncoder(lineLength, new byte[]{'\r', '\n'}).encode(data)
                        : Base64.getEncoder().encode(data);
            } else {
                // The MIME decoder skips characters outside the Base64 alphabet, such as CRLF line
                // breaks.
                output = Base64.getMimeDecoder().decode(data);
            }
        } catch (IllegalArgumentException e) {
            throw new CryptoException(202, e.getMessage());
        }
    }
}
