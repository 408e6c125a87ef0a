/*
 * Exposes a code and a message for one reported error.
 */
package ab;

/**
 * A runtime error reported by the SDK.
 */
public interface ErrorReport {

    String getErrorCode();

    String getErrorMessage();
}
