/*
 * Unchecked exception that carries only a message, with no cause.
 */
package errors;

/**
 * Thrown when the session's integrity token cannot be made or does not match.
 */
public class ChallengeException extends RuntimeException {

    public ChallengeException(String message) {
        super(message);
    }
}
