/*
 * A single callback that takes a numeric code and a message text.
 */
package app.text;

/**
 * Sink of the status messages a SecureChannel's connection produces.
 */
public interface Transport {
    void sendMessage(int code, String message);
}
