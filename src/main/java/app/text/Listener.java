/*
 * Implemented by code that wants a Session's errors and certificate matches reported back.
 */
package app.text;

/** Callbacks of a certificate Session. */
public interface Listener {
    void onError(int errorCode, String message, String detail);

    void applyMatch(byte[] encoded, String subjectName, String issuerName, String serialNumber, int status, int flags);
}
