/*
 * Unchecked exception for bad initialize input, carrying a text message.
 */
package exceptions;

/**
 * Thrown by initialize for a missing configuration or context.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }
}
