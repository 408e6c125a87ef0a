/*
 * Unchecked exception signalling a repeated initialize call; it carries no message.
 */
package exceptions;

/**
 * Thrown by initialize when the SDK is already initialized.
 */
public class AlreadyInitializedException extends RuntimeException {

    public AlreadyInitializedException() {
    }
}
