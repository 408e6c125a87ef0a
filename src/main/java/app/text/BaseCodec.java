/*
 * Declares two callbacks; accept is an array so the receiver can return its decision.
 */
package app.text;

/**
 * Receiver of the two TLS callbacks: the server certificate to accept or refuse, and status text.
 */
public interface BaseCodec {
    void fireSSLServerAuthentication(byte[] certificate, String keyType, String algorithm, String subject, boolean[] accept);

    void fireSSLStatus(String message);
}
