package app.text;

public class WrappedCodecException extends Exception {
  public WrappedCodecException(ProtocolException e) {
    super(e.getMessage(), rootProtocolCause(e));

    errorCode = e.code;
  }

  private static Throwable rootProtocolCause(ProtocolException pe) {
    Throwable e = pe;

    while (e != null && (e instanceof ProtocolException)) {
      e = e.getCause();
    }

    return e;
  }

  public int errorCode;
}
