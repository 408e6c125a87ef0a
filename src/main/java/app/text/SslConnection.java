package app.text;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SslConnection extends RemoteSession {

    /** The initial value of the protocol fields. */
    public static final String DEFAULT_PROTOCOL =
            ErrorStrings.formatTriple2(0, 7, 45);

    static {
        // The decoded value is not kept.
        ErrorStrings.formatTriple2(7, 3, 72);
    }

    /** The initial value of the suite name. */
    public static final String DEFAULT_SUITE =
            ErrorStrings.formatTriple2(10, 3, 119);

    /** The SSL socket. */
    public SSLSocket sslSocket;

    /** The plain socket. */
    public Socket socket;

    /** The parent session, or null. */
    public RemoteSession parent;

    /** Stores whether or not the enabled cipher suites should be used. */
    public boolean useEnabledSuites;

    /** The strength, in bits, to store the limit for suites to. */
    public int minStrength = 0;

    /** Whether or not to use the reordered set. */
    public boolean preferReorder = false;

    /** The description of the current cipher. */
    public String suiteName = DEFAULT_SUITE;

    /** The status text. */
    public String statusText = "";

    /**
     * The protocol name.
     */
    public String protocol = DEFAULT_PROTOCOL;
    
    /**
     * Stores the version of the protocol to use.
     */
    public String protocolVersion = protocol;

    /**
     * The session id.
     */
    public String sessionId = "";

    /**
     * Stores the properties of the negotiated connection.
     */
    public Hashtable properties = new Hashtable(6);

    /**
     * The buffer size.
     */
    public int bufferSize = 4032;

    /**
     * A list of cipher suites to use for the connection.
     */
    public String[] cipherSuites = new String[] { "*" };

    /**
     * Keeps track of the output stream handler.
     */
    public DnNode outputCipher = null;

    /**
     * Keeps track of the input stream handler.
     */
    public DnNode inputCipher = null;

    /**
     * Keeps track of whether the session is finished.
     */
    public boolean finished = false;

    /** The descriptive string indicating the current cipher. */
    public String cipherDescription = "";

    /**
     * Stores any pending cipher.
     */
    public DnNode pendingCipher = null;

    /** Whether the platform's certificate check must pass as well. */
    public boolean strictMode = false;

    /** The client host name the context was built for. */
    public String domainName = "";

    /** The cached socket factory, rebuilt after reloadContext. */
    public SslConfig sslConfig = null;

    /** Session data handed in for reuse. */
    public Object sessionData = null;

    /** A constant array to use for an empty set of integers. */
    public static final int[] EMPTY_INTS = new int[] {};

    /** A table of names. */
    public static final String[] PROTOCOL_NAMES =
        new String[]  {
        ErrorStrings.formatTriple2(13, 5, 28),
        ErrorStrings.formatTriple2(18, 7, 79),
        ErrorStrings.formatTriple2(25, 7, 52),
        ErrorStrings.formatTriple2(32, 5, 84),
        ErrorStrings.formatTriple2(37, 10, 90),
        "" };

    /**
     * Constructs a new <code>SslConnection</code> with a parent
     * <code>RemoteSession</code>.
     * @param parent    the session to use as a parent.
     * @param seed		the object passed to the base session.
     */
    public SslConnection(RemoteSession parent, Object seed) {
        super(seed);
        this.parent = parent;
        this.useEnabledSuites = runtimeVersionNumber >= 5.0 ? true : false;
    }

    /**
     * Delivers the result of the handshake to the given connection.
     * @param connection    the connection.
     * @param e             the failure, or <code>null</code> if none.
     * @param done          a flag to set as done.
     */
    public static void deliverResult(SslConnection connection, CryptoException e, boolean[] done) {
        connection.handleHandshakeResult(e, done);
    }

    /**
     * Occurs when the server's certificate is received.
     * @param cert              the certificate.
     * @param status            the certificate status.
     * @param destination       the destination potentially accessed.
     * @param issuer            the issuer of the server and certificate.
     * @param ok                an out flag.
     */
    public void fireSSLServerAuthentication(byte[] cert, String status,
                                               String destination,
                                               String issuer, boolean[] ok) {
        throw null;
    }

    /**
     * Occurs when an SSL negotiation event associated with the session
     * occurs that may be of interest to the user.
     * @param log           A descriptive message.
     */
    public void fireSSLStatus(String log) {
        throw null;
    }

    /**
     * Gets the properties table.
     * @return the properties table.
     */
    public Hashtable getProperties() {
        // return the properties
        return this.properties;
    }

    /**
     * Converts the encoded certificate to text.
     * @param cert              the certificate.
     * @return the text, or an empty string on failure.
     */
    public String certificateDigest(X509Certificate cert) {
        String result = "";
        try {
            byte[] encoded = ByteUtil.encodeWithMode(1, cert.getEncoded());
            result = ByteUtil.decodeText(encoded);
        }
        catch (Exception cre) {}
        return result;
    }

    /**
     * Handles a session event.
     * @param obj				the object.
     */
    public void handleEvent(Object obj) {
        throw null;
    }

    /**
     * Occurs when the other party has attempted to close the connection.
     */
    public void notifyClosed() {
        throw null;
    }

    /**
     * Configures the current suite set for a negotiation.
     * @param useClientMode     <code>true</code> to set suites in client mode.
     */
    public void applyCipherSuites(boolean useClientMode) {
        String[] cipherSuites = this.cipherSuites;

        String[] suites;
        if (cipherSuites.length == 0) {
            suites = cipherSuites;
        }
        else {
            if (cipherSuites[0].equals("*")) {
                if (useEnabledSuites) {
                    suites = sslSocket.getEnabledCipherSuites();
                }
                else {
                    suites = sslSocket.getSupportedCipherSuites();
                }
            }
            else {
                suites = this.cipherSuites;
            }

            // Filter suites.
            if (minStrength != 0) {
                Vector filtered = new Vector();
                for (int i = 0; i < suites.length; i++) {
                    String suite = suites[i];
                    String suiteUpper = suite.toUpperCase();
                    // Calculate the strength
                    int keyStrength = 0;
                    int offAlg = suiteUpper.indexOf(
                            ErrorStrings.formatTriple2(47, 6, 58));
                    if (offAlg != -1) {
                        int offKey = StringBuilderFactory.encodedLength(53, 6, 111, offAlg);
                        String key = suiteUpper.substring(offKey);
                        keyStrength = 128;
                        if (key.startsWith(ErrorStrings.formatTriple2(59, 12, 58))) {
                            offAlg = StringBuilderFactory.encodedLength(71, 12, 107, offKey);
                            keyStrength = 96;
                        }
                        else if (key.startsWith(ErrorStrings.formatTriple2(83, 8, 7))) {
                            offAlg = StringBuilderFactory.encodedLength(91, 8, 107, offKey);
                        }
                        else if (key.startsWith(
                                ErrorStrings.formatTriple2(99, 7, 56))) {
                            offAlg = StringBuilderFactory.encodedLength(106, 7, 121, offKey);
                            keyStrength = 0;
                        }
                        else if (key.startsWith(
                                ErrorStrings.formatTriple2(113, 3, 3))) {
                            offAlg = StringBuilderFactory.encodedLength(116, 3, 102, offKey);
                            keyStrength = 0;
                        }
                        else if (key.startsWith(
                                ErrorStrings.formatTriple2(119, 9, 106))) {
                            offAlg = StringBuilderFactory.encodedLength(128, 9, 31, offKey);
                            keyStrength = 40;
                        }
                        else if (key.startsWith(
                                ErrorStrings.formatTriple2(137, 7, 62))) {
                            offAlg = StringBuilderFactory.encodedLength(144, 7, 82, offKey);
                            keyStrength = 56;
                        }
                        else if (key.startsWith(
                                ErrorStrings.formatTriple2(151, 12, 18))) {
                            offAlg = StringBuilderFactory.encodedLength(163, 12, 79, offKey);
                            keyStrength = 168;
                        }
                        else {
                            offAlg = -1;
                            keyStrength = 0;
                        }
                        String part = suiteUpper.substring(offAlg + 1);
                        StringTokenizer en = new StringTokenizer(part, "_");
                        while (en.hasMoreTokens()) {
                            try {
                                keyStrength = Integer.parseInt(en.nextToken());
                            }
                            catch (Exception ex) {  }
                        }
                    }

                    // Determine whether suite is ok
                    if (keyStrength >= minStrength) {
                        filtered.addElement(suite);
                    }
                }
                suites = (String[]) filtered.toArray(new String[filtered.size()]);
            }
        }

        // Move matching cipher suites to the beginning of the array, if required.
        if (preferReorder) {
            int offMatch = 0;
            for (int i = 0; i < suites.length; i++) {
                if (suites[i].contains(ErrorStrings.formatTriple2(175, 5, 121))) {
                    if (offMatch < i) {
                        String swap = suites[offMatch];
                        suites[offMatch] = suites[i];
                        suites[i] = swap;
                    }
                    offMatch++;
                }
            }
        }

        // Inform of new suites
        StringBuffer cipherString = new StringBuffer();
        for (int i = 0; i < suites.length; i++) {
            cipherString.append(suites[i]);
            if (i < suites.length - 1) {
                cipherString.append("; ");
            }
        }
        fireSSLStatus(ErrorStrings.formatTriple2(180, 34, 69) + cipherString + "]");

        sslSocket.setEnabledCipherSuites(suites);
        sslSocket.setUseClientMode(useClientMode);
        return;
    }

    public void beginSession() {
        throw null;
    }

    public void endSession() {
        throw null;
    }

    /**
     * Performs the SSL handshake.
     * @param synchronous
     *                      Whether or not this should be synchronous.
     */
    public void performHandshake(boolean synchronous) {
        // Handshake
        final boolean[] flags = new boolean[1];
        // Inform of beginning
        fireSSLStatus(ErrorStrings.formatTriple2(569, 28, 46));
        // Run asynchronous handshake if allowed
        if (this.parent != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        sslSocket.startHandshake();
                        synchronized (lock) {
                            deliverResult(SslConnection.this, null, flags);
                        }
                    }
                    catch (IOException e) {
                        synchronized (lock) {
                            String msg =
                                    ErrorStrings.formatTriple2(597, 38, 27)
                                    + e.getMessage() + ".";
                            CryptoException thr = new CryptoException(13003, msg);
                            deliverResult(SslConnection.this, thr, flags);
                        }
                    }
                }
            }.start();
        }
        // Otherwise do it synchronously
        else {  
            try {
                sslSocket.startHandshake();
                synchronized (lock) {
                    this.handleHandshakeResult(null, flags);
                }
           }
            catch (IOException e) {
                synchronized (lock) {
                    String msg =
                            ErrorStrings.formatTriple2(635, 38, 24)
                            +  e.getMessage() + ".";
                    this.handleHandshakeResult(new CryptoException(13003, msg), flags);
                }
            }
        }

        // Throw any error
        throwPendingError();

        // Return at once unless synchronous.
        if (!synchronous) {
            return;
        }
        // Wait for completion.
        synchronized (lock) {
            while (true) {
                throwPendingError();
                if (flags[0]) {
                    break;
                }
                else if (this.parent != null) {
                    this.parent.waitForRetry();
                }
                else {
                    try {
                        lock.wait(100L);
                    }
                    catch (InterruptedException ie) { }
                }
            }
        }

        // Inform of ending
        fireSSLStatus(ErrorStrings.formatTriple2(673, 29, 64));
    }

    public void setCipherSuites(String value) {
        // Parse the suites
        Vector result = new Vector();
        StringTokenizer en = new StringTokenizer(ByteUtil.nullToEmpty(value), ";");
        while (en.hasMoreTokens()) {
            result.addElement(en.nextToken().trim());
        }
        cipherSuites = (String[]) result.toArray(new String[result.size()]);
    }

    /** Gets the session data. */
    public Object getSessionData() {
        throw null;
    }

    /**
     * Throws any pending error.
     */
    public void throwPendingError() {
        if (pendingError != null) {
            fireSSLStatus(pendingError.getMessage());
            CryptoException pend = pendingError;
            pendingError = null;
            throw pend;
        }
    }

    /**
     * Opens the connection.
     *
     * @param auth					an authenticator to use.
     * @param interactive			whether or not it is interactive.
     */
    public void openConnection(Socket socket,
                               String server, boolean synchronous,
                               Object auth, boolean interactive) {
        throw null;
    }

    /**
     * Closes the resources.
     * @param e         the error to set.
     * @param socket    the socket to close.
     * @param sslSocket the SSL socket to close.
     */
    public void closeResources(CryptoException e,
            Object socket, Object sslSocket) {
        throw null;
    }

    /**
     * Handles the result of the handshake and delivers it appropriately.
     * Assumes that it has a control over {@link #lock}.
     * @param e         the failure, or <code>null</code> if none.
     * @param done      a flag to set as done.
     */
    public final void handleHandshakeResult(CryptoException e, boolean[] done) {
        // If done, ignore it.
        if (done[0]) {
            return;
        }
        done[0] = true;
        // If a success, mark completion
        if (e == null) {
            SSLSession session = sslSocket == null
                    ? null : sslSocket.getSession();

            fireSSLStatus(ErrorStrings.formatTriple2(214, 54, 0)
                    + (session == null ? null : session.getCipherSuite()));
            fireSSLStatus(ErrorStrings.formatTriple2(268, 22, 83)
                    + (session == null ? null : session.getProtocol()));
            try {
                CipherSuiteSelector selected =
                        CipherSuiteSelector.select(
                                CipherSuiteSelector.forName(session.getCipherSuite(),
                                        Constants.PREFERRED_ORDER),
                                Constants.CONFIG_FLAGS);
                String desc = ErrorStrings.formatTriple2(290, 37, 58)
                        + session.getProtocol()
                        + ErrorStrings.formatTriple2(327, 9, 120)
                        + selected.cipherName
                        + ErrorStrings.formatTriple2(336, 18, 15)
                        + (8 * selected.keyBytes);
                if (!selected.isStreamCipher()) {
                    desc = desc
                            + ErrorStrings.formatTriple2(354, 7, 10)
                            + selected.getMacName()
                            + ErrorStrings.formatTriple2(361, 16, 35)
                            + ByteUtil.longToEncoded(selected.getMacLength(), 4);
                }
                desc = desc + ErrorStrings.formatTriple2(377, 15, 13)
                        + selected.getKeyExchange()
                        + ErrorStrings.formatTriple2(392, 24, 34)
                        + selected.keyBytes;

                properties.put(ErrorStrings.formatTriple2(416, 20, 27), session.getProtocol());
                properties.put(ErrorStrings.formatTriple2(436, 19, 90), selected.cipherName);
                properties.put(ErrorStrings.formatTriple2(455, 24, 44), selected.suiteName);
                properties.put(ErrorStrings.formatTriple2(479, 20, 36), (8 * selected.keyBytes) + "");
                properties.put(ErrorStrings.formatTriple2(499, 24, 71), selected.getKeyExchange());
                properties.put(ErrorStrings.formatTriple2(523, 28, 13), selected.keyBytes + "");
                fireSSLStatus(desc);
            }
            catch (Exception ex) {    }
        }
        // Otherwise, set failure.
        else {
            fireSSLStatus(ErrorStrings.formatTriple2(551, 18, 111) + e.getMessage());
            this.setPending(e);
            if (parent != null) {
                parent.setPending(e);
            }
        }
        // Close the handles
        closeResources(e, socket, sslSocket);
        // Inform all of notification.
        lock.notifyAll();
    }

    /**
     * Checks the server's certificate.
     * @param unparsed          The unparsed certificate.
     * @param cert              The decoded certificate.
     * @param hostname          The hostname to check.
     * @param ok                An out flag.
     */
    public void checkServerAuthentication(byte[] unparsed,
                                          String cert,
                                          String hostname,
                                          String issuer, boolean[] ok) {
        throw null;
    }

    /** Forgets the negotiated properties of the last session. */
    public void reset() {
        properties.clear();
        suiteName = DEFAULT_SUITE;
        sessionId = "";
        pendingError = null;
    }

    /** Drops the cached context so the next connection builds a new one. */
    public void reloadContext() {
        sslConfig = null;
    }

    public void setSessionData(Object data) {
        sessionData = data;
    }

    /**
     * Gets whether the current session is an SSL session.
     * @param socket	the socket to check.
     * @return whether the current session is an SSL session.
     */
    public boolean isSSLSocket(Socket socket) {
        return (socket instanceof SSLSocket);
    }
}
