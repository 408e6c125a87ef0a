/*
 * Captures datagrams instead of sending them: sendTo stores the payload and endpoint under the
 * shared lock and wakes every waiting thread, while nonzero error events become a pending
 * exception.
 */
package app.text;

/**
 * UDP endpoint whose datagrams may also arrive framed over TCP (SecureChannel): it keeps the last
 * datagram received, from either path, and records reported errors.
 */
public class AuthState extends UdpConnection {
    public byte[] data = null;
    public String sourceHost = "";
    public int sourcePort = 0;

    public AuthState(Object engineObj, Object lockObj) {
        super(engineObj, lockObj);
    }

    @Override
    public void sendTo(byte[] data, String host, int port) {
        synchronized (lock) {
            // Each call replaces the previous datagram; only the latest is kept.
            this.data = data;
            this.sourceHost = host;
            this.sourcePort = port;
            lock.notifyAll();
        }
    }

    @Override
    public void onEvent(int errorCode, String msg) {
        if (errorCode != 0) {
            setPending(new CryptoException(errorCode, msg));
        }
    }
}
