/*
 * Compresses or inflates all of inputData in one call and appends the result to stream, which
 * keeps growing across calls unless reset. The true flag to Deflater and Inflater means no zlib
 * header or checksum.
 */
package app.text;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Raw DEFLATE of inputData into stream (runCipher(true)) or inflation of it (runCipher(false)). */
public class WrapEngine {
    public static final int WRAP_MODE = 1;

    public int keyIndex;
    public byte[] inputData;
    public boolean finished;
    public Output stream = new Output();

    public static class Output extends ByteArrayOutputStream {
        public byte[] getOutput() {
            return toByteArray();
        }
    }

    /**
     * Both arguments are ignored.
     */
    public WrapEngine(Object listener, Object parent) {
    }

    public void runCipher(boolean compress) {
        byte[] chunk = new byte[4096];
        if (compress) {
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            deflater.setInput(inputData);
            // finish() marks the input complete, so deflate keeps producing until finished() is
            // true.
            deflater.finish();
            while (!deflater.finished()) {
                // Each pass writes what deflate put into the 4096-byte chunk; a zero count writes
                // nothing.
                stream.write(chunk, 0, deflater.deflate(chunk));
            }
            deflater.end();
        } else {
            Inflater inflater = new Inflater(true);
            inflater.setInput(inputData);
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(chunk);
                    // Stops on truncated input or a preset dictionary instead of looping forever;
                    // what was inflated so far stays in stream.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    stream.write(chunk, 0, n);
                }
            } catch (DataFormatException e) {
                // Corrupt data becomes an unchecked CryptoException; end() still runs through
                // finally.
                throw new CryptoException(e);
            } finally {
                inflater.end();
            }
        }
    }
}
