/*
 * Carries a server certificate, host name and reason to a listener and returns its verdict through
 * accepted, which stays false unless a listener sets it.
 */
package app.text;

import java.util.EventObject;

/**
 * Event asking whether a server certificate is accepted; the listener may change accepted.
 */
public class ServerAuthEvent extends EventObject {
    public byte[] certificate = null;
    public String hostName = null;
    public String reason = null;
    public String detail = null;
    public boolean accepted = false;

    public ServerAuthEvent(Object source) {
        super(source);
    }
}
