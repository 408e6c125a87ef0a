/*
 * Adapts a code and message pair to the ErrorReport interface, either given directly or taken from
 * a WrappedCodecException.
 */
package app.text;

import ab.ErrorReport;

public class ErrorInfo implements ErrorReport {
    public final String code;
    public final String message;

    public ErrorInfo(final String code, final String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorInfo(final WrappedCodecException ex) {
        // errorCode is stored in its text form, because the report exposes the code as a String.
        code = StringBuilderFactory.newBuilder("").append(ex.errorCode).toString();
        message = ex.getMessage();
    }

    @Override
    public String getErrorCode() {
        return code;
    }

    @Override
    public String getErrorMessage() {
        return message;
    }
}
