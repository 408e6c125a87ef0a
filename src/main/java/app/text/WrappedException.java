/*
 * Unchecked wrapper; the one-argument form copies the cause's message, the two-argument form uses
 * the given one.
 */
package app.text;

/**
 * Unchecked carrier for a WrappedCodecException thrown from the SDK's public calls.
 */
public class WrappedException extends RuntimeException {
    public WrappedException(WrappedCodecException cause) {
        super(cause.getMessage(), cause);
    }

    public WrappedException(String message, WrappedCodecException cause) {
        super(message, cause);
    }
}
