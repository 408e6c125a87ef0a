/*
 * Adapts the JSSE stack to SslConnection's hooks. beginSession creates an SSLContext whose only
 * trust manager hands each server certificate to the owning ProxyTunnelClient, and stores the
 * socket factory in sslConfig. openConnection uses that factory, calling beginSession first when
 * none exists, to wrap the connected socket, set protocols, host-name checking and SNI, and
 * register this object for handshake completion. handleEvent then records the session id and
 * cipher suite, while endSession, getSessionData and notifyClosed act on the stored sslSocket.
 * Trust decisions and session errors go back to the client, and status events go to the
 * SslEventListener.
 */
package app.text;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The JSSE side of SslConnection: an SSLSocket layered on the connected plain socket, whose server
 * certificate the owning ProxyTunnelClient accepts or refuses.
 */
public class SslConnectionImpl extends SslConnection implements HandshakeCompletedListener {
    /**
     * The owner that makes trust decisions and handles session errors.
     */
    public ProxyTunnelClient client;
    /**
     * Receives the authentication and status events this connection fires.
     */
    public SslEventListener events;

    public SslConnectionImpl(ProxyTunnelClient client, Object lock, SslEventListener events) {
        super(client, lock);
        this.client = client;
        this.events = events;
    }

    @Override
    public void fireSSLServerAuthentication(byte[] cert, String status, String destination, String issuer, boolean[] ok) {
        // The boolean array is how the listener's decision travels back to the caller.
        events.fireSSLServerAuthentication(cert, status, destination, issuer, ok);
    }

    @Override
    public void fireSSLStatus(String log) {
        events.fireSSLStatus(log);
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        handleEvent(event);
    }

    /** Records the id of a completed session. */
    @Override
    public void handleEvent(Object obj) {
        if (obj instanceof HandshakeCompletedEvent) {
            SSLSession session = ((HandshakeCompletedEvent) obj).getSession();
            StringBuilder id = new StringBuilder();
            // Each id byte becomes two lower-case hex digits: bytes 0x0a and 0xff give "0aff", and
            // an empty id gives an empty string.
            for (byte b : session.getId()) {
                id.append(String.format("%02x", b & 0xff));
            }
            sessionId = id.toString();
            suiteName = session.getCipherSuite();
        }
    }

    /** The peer closed: the SSL socket is closed too. */
    @Override
    public void notifyClosed() {
        // The field is read once, so the null check and the close apply to the same socket.
        SSLSocket s = sslSocket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    /** Builds the socket factory: platform trust, with the final say left to the owner. */
    @Override
    public void beginSession() {
        try {
            // The anonymous trust manager decides through checkServerAuthentication; refused
            // receives the platform's rejection of a certificate.
            X509TrustManager decider = new TlsHandshake.ServerTrust() {
                @Override
                void refused(CertificateException e, boolean[] ok) throws CertificateException {
                    // The platform's rejection aborts the handshake only in strict mode; otherwise
                    // it is not rethrown here.
                    if (strictMode) {
                        throw e;
                    }
                }

                @Override
                void decide(byte[] encoded, String keyAlgorithm, String sigAlgorithm, String subject, boolean[] ok) {
                    checkServerAuthentication(encoded, keyAlgorithm, sigAlgorithm, subject, ok);
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source take the platform defaults; only the
            // trust side is replaced.
            context.init(null, new TrustManager[] {decider}, null);
            SslConfig config = new SslConfig();
            config.socketFactory = context.getSocketFactory();
            config.clientCert = pendingCipher;
            config.strictCertCheck = strictMode;
            // sslConfig is assigned only after every step succeeded, so a failure leaves any
            // earlier configuration in place.
            sslConfig = config;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public void endSession() {
        SSLSocket s = sslSocket;
        if (s != null) {
            // Invalidating keeps later connections from resuming this session; the socket itself
            // stays open.
            s.getSession().invalidate();
        }
    }

    @Override
    public Object getSessionData() {
        SSLSocket s = sslSocket;
        // Before a socket exists, the stored sessionData is returned instead.
        return s == null ? sessionData : s.getSession();
    }

    /**
     * Layers an SSLSocket on the connected socket; protocol lists the protocols to enable. A
     * failure is left in pendingError.
     */
    @Override
    public void openConnection(Socket socket, String server, boolean synchronous, Object auth, boolean interactive) {
        try {
            if (sslConfig == null) {
                // The factory is built lazily, so the first connection works without an explicit
                // beginSession call.
                beginSession();
            }
            // autoClose true means closing the SSL socket also closes the underlying one; the port
            // is taken from that socket.
            SSLSocket s = (SSLSocket) sslConfig.socketFactory.createSocket(socket, server, socket.getPort(), true);
            Vector names = new Vector();
            // protocol is split on commas, semicolons and spaces, and empty pieces are skipped:
            // "TLSv1.2, TLSv1.3" yields TLSv1.2 and TLSv1.3.
            StringTokenizer tokens = new StringTokenizer(protocol, ",; ");
            while (tokens.hasMoreTokens()) {
                names.addElement(tokens.nextToken());
            }
            s.setEnabledProtocols((String[]) names.toArray(new String[names.size()]));
            SSLParameters params = s.getSSLParameters();
            // Host-name verification is switched on whenever a server name is given, whether or
            // not SNI is sent.
            if (server != null && server.length() > 0) {
                params.setEndpointIdentificationAlgorithm("HTTPS");
            }
            if (interactive && server != null && server.length() > 0 && !Character.isDigit(server.charAt(server.length() - 1))) {
                params.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(server)));
            } else {
                // An explicit empty list stops JSSE from adding a server name on its own.
                params.setServerNames(Collections.<SNIServerName>emptyList());
            }
            s.setSSLParameters(params);
            // The listener is registered before the handshake starts, so the session id and suite
            // are captured.
            s.addHandshakeCompletedListener(this);
            sslSocket = s;
        } catch (Exception e) {
            // Errors are stored through setPending instead of being thrown, and sslSocket is then
            // left unchanged.
            setPending(new CryptoException(e));
        }
    }

    @Override
    public void closeResources(CryptoException e, Object socket, Object sslSocket) {
        // Cleanup is delegated to the owning client, which receives both sockets.
        client.handleSessionError(e, socket, sslSocket);
    }

    @Override
    public void checkServerAuthentication(byte[] unparsed, String cert, String hostname, String issuer, boolean[] ok) {
        client.checkServerAuth(unparsed, cert, hostname, issuer, ok);
    }
}
