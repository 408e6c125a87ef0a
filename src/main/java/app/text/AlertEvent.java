package app.text;

import java.util.EventObject;

/**
 * Event carrying a code and a message.
 */
public class AlertEvent extends EventObject {

    /**
     * Defaults are 0 and null until the sender sets them.
     */
    public int code = 0;

    public String message = null;

    public AlertEvent(Object source) {
        super(source);
    }
}
