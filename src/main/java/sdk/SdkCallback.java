/*
 * Callback for a session's log lines, timeouts, progress and TLS events.
 */
package sdk;

/**
 * Receives the session's log lines and connection events.
 */
public interface SdkCallback {

    void fireLog(int level, String message, String tag);

    void fireTimeout(int timeout);

    void fireProgress(int progress);

    /**
     * accept is an array so the implementer can write its decision back to the caller.
     */
    void fireSSLServerAuthentication(String host, String status, String detail, byte[] certificate, boolean[] accept);

    void fireSSLStatus(String status);
}
