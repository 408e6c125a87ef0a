/*
 * Drives a JSSE SSLEngine over bytes that a SocketConnection reads and writes itself. The engine
 * is made lazily, by startHandshake on a client or by the first processIncoming. Incoming bytes
 * are appended to netIn and pump loops on the engine's handshake status: it runs delegated tasks,
 * wraps outgoing records to transport.writeWithCount and unwraps records whose plaintext is copied
 * into the connect thread's ring. checkFinished moves connectionState to 3 and records the
 * negotiated protocol, cipher suite and ALPN name. Any failure goes through handleException, which
 * stores it, sets state 20 and tells connectionFactory.
 */
package app.text;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The built-in TLS filter of a SocketConnection, handed on to the JDK's SSLEngine: records read
 * from the socket go in through processIncoming, plaintext goes to the connect thread's scan, and
 * records to send go out through writeWithCount.
 */
public class TlsHandshake {
    /**
     * Shared defaults copied into the instance fields below when an instance is created; changing
     * them later affects only new instances.
     */
    public static String defaultProtocol = "*";
    public static String basicValues = "*";
    public static String allNames = "*";
    public static String extendedValues = "*";
    public static String shortValues = "*";

    /**
     * Selects client or server mode and whether serverName and transport.port are given to the
     * engine.
     */
    public boolean isClient;
    /**
     * When false, a chain the platform refuses is still passed to decide as accepted; when true on
     * a client with a serverName, HTTPS host-name checking is also enabled.
     */
    public boolean checkCerts = true;
    public String defaultName = defaultProtocol;
    public String cipherSuiteList = basicValues;
    public String certificateTypes = allNames;
    public String serverLabel = extendedValues;
    public String serverNameList = shortValues;
    /**
     * Split on ';' or ',' into the ALPN names the engine offers; empty leaves the engine's own
     * setting.
     */
    public String applicationProtocols = "";
    public byte[] emptyBytes = Constants.EMPTY_BYTES;
    public boolean allowLegacy;
    public int bufferSize;
    public boolean flushPending;
    /**
     * Optional; when set it gets the leaf certificate for the last trust decision, and
     * onHandshakeComplete with null on success or with the failure.
     */
    public ProxyTunnelClient connectionFactory;
    public ResultListener2 authHandler;
    public String peerName = "";
    public String alias = "";
    public boolean resumable;
    public DnNode credentials;
    public CachedKey credentials2;
    public boolean renegotiating;
    public int recordSize;
    /**
     * Peer host for a client engine; must be nonempty for host-name checking to be turned on.
     */
    public String serverName = "";
    /**
     * When false the engine is limited to TLSv1.2.
     */
    public boolean allowTls13;
    public boolean allowLegacy2;
    /**
     * A nonempty value other than "*" is split on ';' or ',' and set as the engine's enabled
     * cipher suites.
     */
    public String hostPattern = "*";
    public boolean allowRenegotiation = true;

    /**
     * Supplies the port, the write path, the lock and the connect thread whose ring receives
     * plaintext.
     */
    public SocketConnection transport;
    /** 0 new, 1 handshaking, 2 waiting for data or open, 3 open, 20 closed. */
    public int connectionState = 0;
    public Object currentState;
    public Object pendingState;
    public String alpnList = "";
    /**
     * Filled when the handshake finishes with the negotiated protocol and cipher suite.
     */
    public Hashtable extensionsTable = new Hashtable();
    /**
     * Last error as a CryptoException; set by handleException and rethrown by
     * writeApplicationData.
     */
    public CryptoException failure;
    /** The negotiated application protocol. */
    public String log = "";

    /**
     * Null until createEngine runs from startHandshake or the first processIncoming.
     */
    public SSLEngine engine;
    /**
     * Unconsumed network bytes in read mode; processIncoming appends and unwrap consumes. Starting
     * empty makes the first unwrap report that input is needed.
     */
    public ByteBuffer netIn = ByteBuffer.allocate(0);

    public TlsHandshake(boolean isClient, int unused) {
        this.isClient = isClient;
    }

    /** A list of names separated by ';' or ','; "*" keeps the engine's defaults. */
    public static String validateSignatureAlgorithms(String value) {
        return validateAgainstSet(value, false);
    }

    /**
     * Same check as validateSignatureAlgorithms: an empty list throws.
     */
    public static String validateNames(String value) {
        return validateAgainstSet(value, false);
    }

    /** Trims the list; empty entries are refused, and an empty list only when allowEmpty is false. */
    public static String validateAgainstSet(String value, boolean allowEmpty) {
        // Null counts as an empty list.
        String v = value == null ? "" : value.trim();
        if (v.length() == 0) {
            if (allowEmpty) {
                return "";
            }
            throw new CryptoException(202, "Empty list.");
        }
        // Limit -1 keeps trailing empty strings, so "a;b;" yields a last empty entry and is
        // refused, while "a, b" passes and comes back trimmed only at its ends.
        String[] items = v.split("[;,]", -1);
        for (int i = 0; i < items.length; i++) {
            if (items[i].trim().length() == 0) {
                throw new CryptoException(202, "Empty entry in \"" + v + "\".");
            }
        }
        return v;
    }

    /**
     * StringTokenizer drops empty tokens, so "a;;b" gives two names; each is trimmed. Used for
     * cipher suites and ALPN names.
     */
    static String[] split(String list) {
        StringTokenizer items = new StringTokenizer(list, ";,");
        String[] out = new String[items.countTokens()];
        for (int i = 0; i < out.length; i++) {
            out[i] = items.nextToken().trim();
        }
        return out;
    }

    /**
     * The platform's X.509 trust with the owner's say on a server: refused sees a chain the platform
     * refuses (it may throw or set ok[0]), decide then gets the leaf and that verdict. On a socket or
     * engine the platform checks the host name too when endpoint identification is set, so a
     * mismatch is refused like any other chain and the owner still has the last say.
     */
    abstract static class ServerTrust extends X509ExtendedTrustManager {
        /**
         * The platform's extended X.509 trust manager; if the factory returns several, the last
         * one wins, and it stays null when there is none.
         */
        final X509ExtendedTrustManager trust;

        ServerTrust() throws Exception {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            X509ExtendedTrustManager platform = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509ExtendedTrustManager) {
                    platform = (X509ExtendedTrustManager) tm;
                }
            }
            trust = platform;
        }

        /**
         * Called only when the platform check throws; it may set ok[0] or rethrow to abort.
         */
        abstract void refused(CertificateException e, boolean[] ok) throws CertificateException;

        /**
         * Always called after the platform check, with ok[0] holding the verdict so far; what it
         * leaves there is final.
         */
        abstract void decide(byte[] encoded, String keyAlgorithm, String sigAlgorithm, String subject, boolean[] ok);

        /**
         * Client chains go straight to the platform; the owner is not consulted.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            trust.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            trust.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // All three server overloads funnel into the four-argument method, which picks the
            // matching platform call.
            checkServerTrusted(chain, authType, null, null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkServerTrusted(chain, authType, socket, null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkServerTrusted(chain, authType, null, engine);
        }

        final void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket, SSLEngine engine)
                throws CertificateException {
            // A one-element array lets refused and decide change the verdict in place.
            boolean[] ok = new boolean[1];
            try {
                if (socket != null) {
                    trust.checkServerTrusted(chain, authType, socket);
                } else if (engine != null) {
                    trust.checkServerTrusted(chain, authType, engine);
                } else {
                    trust.checkServerTrusted(chain, authType);
                }
                ok[0] = true;
            } catch (CertificateException e) {
                refused(e, ok);
            }
            // chain[0] is the peer's own certificate; its encoding, key and signature algorithms
            // and subject go to decide.
            X509Certificate leaf = chain[0];
            decide(leaf.getEncoded(), leaf.getPublicKey().getAlgorithm(), leaf.getSigAlgName(),
                    leaf.getSubjectX500Principal().getName(), ok);
            // A refusal is reported with the subject name as the message.
            if (!ok[0]) {
                throw new CertificateException(leaf.getSubjectX500Principal().getName());
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trust.getAcceptedIssuers();
        }
    }

    /**
     * Builds a TLS context whose only trust manager is a ServerTrust that lets checkCerts and
     * connectionFactory decide, then creates and configures the engine.
     */
    final void createEngine() throws Exception {
        X509TrustManager decider = new ServerTrust() {
            @Override
            void refused(CertificateException e, boolean[] ok) {
                // A refused chain is accepted only when checkCerts is false.
                ok[0] = !checkCerts;
            }

            @Override
            void decide(byte[] encoded, String keyAlgorithm, String sigAlgorithm, String subject, boolean[] ok) {
                if (connectionFactory != null) {
                    connectionFactory.checkServerAuth(encoded, keyAlgorithm, sigAlgorithm, subject, ok);
                }
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {decider}, null);
        // A client engine is given the peer host and port, which the platform uses for host-name
        // checks and session reuse.
        engine = isClient ? context.createSSLEngine(serverName, transport.port) : context.createSSLEngine();
        engine.setUseClientMode(isClient);
        SSLParameters params = engine.getSSLParameters();
        // Host-name verification is requested only on a client that checks certificates and knows
        // the server name.
        if (isClient && checkCerts && serverName.length() > 0) {
            params.setEndpointIdentificationAlgorithm("HTTPS");
        }
        if (!"*".equals(hostPattern) && hostPattern.length() > 0) {
            params.setCipherSuites(split(hostPattern));
        }
        if (applicationProtocols.length() > 0) {
            params.setApplicationProtocols(split(applicationProtocols));
        }
        if (!allowTls13) {
            params.setProtocols(new String[] {"TLSv1.2"});
        }
        // The parameters are a copy; none of the edits above take effect until they are set back
        // here.
        engine.setSSLParameters(params);
    }

    /**
     * Marks state 1 and lets pump send the first flight, such as a client's ClientHello, through
     * wrap.
     */
    public void startHandshake() throws Exception {
        if (engine == null) {
            createEngine();
        }
        connectionState = 1;
        engine.beginHandshake();
        pump();
    }

    /** Runs the engine until it needs more input from the peer. */
    final synchronized void pump() throws Exception {
        // Each pass asks the engine what it needs next; synchronized so processIncoming and
        // startHandshake never drive the engine at once.
        while (true) {
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                // Delegated tasks run on this thread before the status is checked again.
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // Handshake output is sent with flag 1; a CLOSED result means the engine has
                // nothing more to write.
                if (wrap(Constants.EMPTY_BYTES, 0, 0, 1).getStatus() == SSLEngineResult.Status.CLOSED) {
                    return;
                }
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP
                       || hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN) {
                if (!unwrap()) {
                    return;
                }
            } else {
                // NOT_HANDSHAKING or FINISHED: keep unwrapping application records until input
                // runs out.
                if (!unwrap()) {
                    return;
                }
            }
        }
    }

    /**
     * Encrypts data into records and writes each to the transport with the caller's flag and the
     * plaintext length, looping while input is left and the engine returns OK. With an empty
     * buffer one pass still runs, which is how handshake and close messages get out.
     */
    final SSLEngineResult wrap(byte[] data, int offset, int length, int flag) throws Exception {
        ByteBuffer src = ByteBuffer.wrap(data, offset, length);
        SSLEngineResult result;
        do {
            // A fresh buffer each pass, sized for one full record.
            ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            result = engine.wrap(src, out);
            out.flip();
            if (out.remaining() > 0) {
                transport.writeWithCount(out.array(), 0, out.remaining(), flag, length);
            }
            // Checked on every pass because the last handshake record may come out of any wrap.
            checkFinished(result);
        } while (src.hasRemaining() && result.getStatus() == SSLEngineResult.Status.OK);
        return result;
    }

    /** Unwraps one record from the input held; false when more input is needed. */
    final boolean unwrap() throws Exception {
        if (!netIn.hasRemaining()) {
            return false;
        }
        // Sized for one record's plaintext.
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        SSLEngineResult result = engine.unwrap(netIn, out);
        checkFinished(result);
        out.flip();
        if (out.remaining() > 0) {
            // The plaintext goes into the connect thread's ring, whose scan cuts lines, delimited
            // messages and blocks as on the plain and JSSE paths.
            SocketConnection.ConnectThread reader = transport.connectThread;
            while (out.hasRemaining()) {
                // Copied one byte at a time, moving readIndex with the ring's advance.
                reader.buffer[reader.readIndex] = out.get();
                reader.readIndex = reader.advance(reader.readIndex, 1);
            }
            reader.rescan = true;
            // notifyAll on transport.lock requires the calling thread to hold that lock; it wakes
            // the thread waiting there to scan the new data.
            transport.lock.notifyAll();
        }
        // A received close_notify ends the connection: state 20, and pump stops.
        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
            connectionState = 20;
            return false;
        }
        // BUFFER_UNDERFLOW, a partial record, returns false and leaves the bytes in netIn for the
        // next processIncoming.
        return result.getStatus() == SSLEngineResult.Status.OK;
    }

    /**
     * Runs after every wrap and unwrap; only a result reporting FINISHED moves the state to 3 and
     * records what was negotiated.
     */
    final void checkFinished(SSLEngineResult result) {
        if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
            connectionState = 3;
            String alpn = engine.getApplicationProtocol();
            // No agreed ALPN name gives an empty string.
            log = alpn == null ? "" : alpn;
            alpnList = log;
            // The same hidden property names SslConnection fills on the JSSE path.
            extensionsTable.put(ErrorStrings.formatTriple2(416, 20, 27), engine.getSession().getProtocol());
            extensionsTable.put(ErrorStrings.formatTriple2(455, 24, 44), engine.getSession().getCipherSuite());
            if (connectionFactory != null) {
                // Null tells the listener the handshake succeeded.
                connectionFactory.onHandshakeComplete(null);
            }
        }
    }

    public void processIncoming(byte[] data, int offset, int length) {
        try {
            // Bytes that arrive before startHandshake, as on a server, create the engine here.
            if (engine == null) {
                createEngine();
                connectionState = 1;
            }
            // Leftover bytes of a partial record come first, then the new data: 3 bytes held plus
            // 100 read give a 103-byte buffer flipped for reading.
            ByteBuffer joined = ByteBuffer.allocate(netIn.remaining() + length);
            joined.put(netIn).put(data, offset, length).flip();
            netIn = joined;
            pump();
        } catch (Exception e) {
            // Any failure ends the connection through handleException instead of reaching the
            // reader.
            handleException(e);
        }
    }

    /**
     * CryptoException passes through as is; other errors are recorded by handleException and the
     * stored failure is thrown.
     */
    public void writeApplicationData(byte[] data, int offset, int length, int flag) {
        try {
            wrap(data, offset, length, flag);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            handleException(e);
            throw failure;
        }
    }

    public void writeBlock(byte[] data, int offset, int length, int flag) {
        writeApplicationData(data, offset, length, flag);
    }

    /** Sends a close_notify (level 1 = warning, description 0). */
    public void sendAlert(int level, int description) throws Exception {
        // The level and description arguments are not read; closeOutbound makes the next wrap
        // produce close_notify, and without an engine only the state changes.
        if (engine != null) {
            engine.closeOutbound();
            wrap(Constants.EMPTY_BYTES, 0, 0, 1);
        }
        connectionState = 20;
    }

    /**
     * Wraps a non-CryptoException error, sets state 20 and reports the failure to
     * connectionFactory.
     */
    public void handleException(Exception e) {
        failure = e instanceof CryptoException ? (CryptoException) e : new CryptoException(e);
        connectionState = 20;
        if (connectionFactory != null) {
            connectionFactory.onHandshakeComplete(failure);
        }
    }
}
