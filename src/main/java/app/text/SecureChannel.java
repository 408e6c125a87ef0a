/*
 * Sends length-prefixed payloads through a ProxyTunnelClient engine to the host and port from
 * config. The engine is reconnected whenever the configured peer differs from its current one. The
 * callback methods are empty, so warnings, errors, status and certificate events are ignored.
 */
package app.text;

import java.util.Hashtable;

public class SecureChannel implements MacProvider {

    public AuthState config = null;
    public Transport transport = null;
    public ProxyTunnelClient engine = null;
    public Hashtable properties = new Hashtable();
    public boolean closed = false;

    public SecureChannel(
        Object pending, Object linger, AuthState cfg) {
        super();

        this.config = cfg;
        // transport stays null unless pending is a Transport.
        if (pending instanceof Transport) {
            this.transport = (Transport) pending;
        }
        this.engine = new ProxyTunnelClient(this, null, linger);
    }

    public void sendData(byte[] buf, int len) {
        // Null or empty payloads are dropped without touching the engine.
        if (buf == null || len == 0) {
            return;
        }

        // Length-prefixed payload
        byte[] data = ByteUtil.concat(ByteUtil.intToFourBytes(len), buf);
        // len grows by the four-byte prefix so the send covers the whole concatenated array.
        len += 4;

        // config is assignable to UdpConnection, which supplies the peer host and port and the
        // local address and port.
        UdpConnection connCfg = config;
        String peerHost = connCfg.host;
        int peerPort = connCfg.port;

        engine.setLineMode(false);

        if (engine.isConnected()) {
            // A changed peer disconnects, retargets and reconnects the engine; an unchanged peer
            // reuses the existing connection.
            if (!(engine.host.equals(peerHost)) || engine.port != peerPort) {
                sendHeader(false);

                engine.setHost(peerHost);
                engine.setPort(peerPort);

                sendHeader(true);
            }
        } else {
            engine.setRemoteHost(config.getLocalAddress());
            engine.setLocalPort(config.getLocalPort());
            engine.setHost(peerHost);
            engine.setPort(peerPort);
            
            sendHeader(true);
        }

        engine.sendData(data, 0, len);
    }

    /**
     * The connect or disconnect runs with a timeout of 60, after which the timeout is set to
     * config.sendRetry for the data send.
     */
    public final void sendHeader(boolean enable) {
        engine.setTimeout(60);
        engine.setConnected(enable);
        engine.setTimeout(config.sendRetry);
    }
    
    public void onWarning(String source, int code, String message) {
        
    }
    
    public void reportError(int code, String message) {
        
    }
    @Override
    public void fireSSLServerAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
        
    }

    @Override
    public void fireSSLStatus(String message) {
        
    }

    public void onMessage(int code, String message) {
        
    }

    public void onClosed() {
        
    }
}
