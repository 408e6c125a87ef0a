/*
 * Unchecked exception for calls made too early, carrying a text message.
 */
package exceptions;

/**
 * Thrown by every SDK call made before initialize.
 */
public class NotInitializedException extends RuntimeException {

    public NotInitializedException(String message) {
        super(message);
    }
}
