/*
 * A java.util.EventObject with a public, mutable timeout that starts at 0.
 */
package app.text;

import java.util.EventObject;

/**
 * Event carrying a timeout in seconds.
 */
public class TimeoutEvent extends EventObject {
    public int timeout = 0;

    public TimeoutEvent(Object source) {
        super(source);
    }
}
