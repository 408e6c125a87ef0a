/*
 * A checked exception that carries a CryptoException's message and code, and uses the first
 * non-CryptoException in its cause chain as its own cause.
 */
package app.text;

public class WrappedCodecException extends Exception {
  public WrappedCodecException(CryptoException e) {
    super(e.getMessage(), rootProtocolCause(e));

    errorCode = e.code;
  }

  /**
   * Returns null when every link in the cause chain is a CryptoException.
   */
  private static Throwable rootProtocolCause(CryptoException pe) {
    Throwable e = pe;

    while (e != null && (e instanceof CryptoException)) {
      e = e.getCause();
    }

    return e;
  }

  public int errorCode;
}
