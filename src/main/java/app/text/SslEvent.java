/*
 * Event for a given source that carries an error code, a message and detail.
 */
package app.text;

import java.util.EventObject;

public class SslEvent extends EventObject {
    public int errorCode = 0;
    public String message = null;
    public String detail = null;
    public SslEvent(Object source) { super(source); }
}
