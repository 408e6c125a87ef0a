/*
 * Carries one status string to listeners; status stays null until the sender assigns it.
 */
package app.text;

import java.util.EventObject;

/**
 * Event carrying a TLS status text.
 */
public class SslStatusEvent extends EventObject {
    public String status = null;

    public SslStatusEvent(Object source) {
        super(source);
    }
}
