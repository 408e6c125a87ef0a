package app.text;

/**
 * Abstract byte-array sink.
 */
public abstract class ByteSink {
    /**
     * Receives a whole array per call.
     */
    public abstract void write(byte[] data);
}
