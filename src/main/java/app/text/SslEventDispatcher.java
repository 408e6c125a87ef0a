/*
 * Holds the fields of a single pending event for a ProxyTunnelClient. dispatch runs under the
 * socket's lock: it reads and clears eventType, calls the socket callback that matches the type,
 * then wakes every thread waiting on that lock. Type 0 or any unknown type calls nothing but still
 * wakes the waiters.
 */
package app.text;

public class SslEventDispatcher {
    public ProxyTunnelClient socket;
    public Object monitor;
    public int eventType;
    public byte[] certificate;
    public String keyExchange;
    public String authType;
    public String statusMessage;
    public CryptoException error;
    public String host;
    public Object connectionKey;
    public Object extra;
    public boolean[] flags;

    public SslEventDispatcher(ProxyTunnelClient socket) {
        this.socket = socket;
        // The monitor is the socket's own lock, so dispatch runs in step with other code that
        // synchronizes on it.
        this.monitor = socket.lock;
    }

    public void dispatch() {
        synchronized (this.monitor) {
            int eventType2 = this.eventType;
            // eventType is cleared before the callback runs, so each stored event is delivered
            // once even if dispatch is called again.
            this.eventType = 0;
            switch (eventType2) {
                case 2:
                    this.socket.fireSSLStatus(this.statusMessage);
                    break;
                case 3:
                    this.socket.fireSSLServerAuthentication(this.certificate, this.keyExchange, this.authType, this.statusMessage, this.flags);
                    break;
                case 5:
                    this.socket.reportError2(this.error);
                    break;
                case 4:
                    this.socket.handleError(this.error);
                    break;
                case 6:
                    ProxyTunnelClient socket = this.socket;
                    CryptoException e = this.error;
                    Object source = this.connectionKey;
                    Object obj = this.extra;
                    // Acts only when the event belongs to the transport's current socket. An event
                    // for any other socket is dropped, but waiters are still notified.
                    if (socket.transport.socket == source) {
                        String status;
                        CryptoException e2 = null;
                        if (e != null) {
                            // A non-null error is recorded as pending before reporting. Both
                            // branches then pass socket.pendingError along with one of two status
                            // strings.
                            socket.setPending((Exception) e);
                            status = StringTable.formatTriple(4508, 22, 39);
                            e2 = socket.pendingError;
                        }
                        else {
                            status = StringTable.formatTriple(4530, 23, 33);
                            e2 = socket.pendingError;
                        }

                        socket.onStatus(status, e2);
                        socket.finishClose(e, source, obj, true);
                    }
                    break;
                case 7:
                    // For type 7, extra must hold a String, because it is passed as the status
                    // text.
                    this.socket.onStatus((String) this.extra, this.error);
                    break;
                case 8:
                    this.socket.onHandshakeComplete(this.error);
                    break;
                default:
                    break;
            }

            // notifyAll must run while the monitor is held, which is why it sits inside the
            // synchronized block after every case.
            this.monitor.notifyAll();
        }
    }
}
