/*
 * Unchecked exception that keeps both a message and the underlying cause.
 */
package errors;

/**
 * Thrown when a configured session option is refused.
 */
public class SessionException extends RuntimeException {

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
