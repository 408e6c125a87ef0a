/*
 * Runs one client connection that can pass through an HTTP or SOCKS proxy and then optionally
 * start TLS, either on a platform SSLSocket or through a TlsHandshake filter installed on the
 * transport. A connection starts in setConnected or connectOrClose, which choose the proxy or
 * direct target and open the transport. The transport's connect callback runs startNegotiation,
 * which sends the first proxy request, and receiveData routes each reply to the handler for the
 * active proxy type. The last handler calls startSession, which starts TLS if configured and marks
 * the session connected, after which receiveData hands incoming bytes to readResponse, an output
 * stream or length-prefixed framing. Shared state sits in public fields guarded by the inherited
 * lock, and events raised off the owner thread are parked in callbacks and handed over through
 * awaitDispatch.
 */
package app.text;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * Uses the inherited lock, owner thread and pendingError, and implements SslEventListener and
 * BaseCodec so certificate and status events can be handled here and then forwarded to a delegate.
 * The public fields mix configuration with live negotiation state. startSession, startSsl and
 * connectOrClose read the configuration at connect time, so setters such as setHost, setPort and
 * setPayload refuse changes unless state is 0 or 3.
 */
public class ProxyTunnelClient extends RemoteSession implements SslEventListener, BaseCodec {
    /**
     * Version text placed after host:port on the first line of each request this class writes to
     * an HTTP proxy.
     */
    public static final String HTTP_VERSION = StringPool.formatTriple(0, 8, 59);
    /**
     * Messages for nonzero SOCKS5 reply codes, indexed directly by the code; entry 0 stays empty
     * because handleSocks5Reply looks the table up only for nonzero codes and catches the index
     * error for codes past the end.
     */
    public static final String[] SOCKS5_REPLY_TEXT = {
        "",
        StringPool.formatTriple(8, 29, 24),
        StringPool.formatTriple(37, 34, 24),
        StringPool.formatTriple(71, 20, 116),
        StringPool.formatTriple(91, 17, 59),
        StringPool.formatTriple(108, 19, 67),
        StringPool.formatTriple(127, 12, 37),
        StringPool.formatTriple(139, 22, 32),
        StringPool.formatTriple(161, 27, 45)   };
    /**
     * Messages for refused SOCKS4 replies, indexed by the code minus 90, so code 91 maps to entry
     * 1 and code 93 to entry 3; processResponse handles code 90 before any lookup.
     */
    public static final String[] SOCKS4_REPLY_TEXT = {
        "",
        StringPool.formatTriple(188, 27, 80),
        StringPool.formatTriple(215, 77, 124),
        StringPool.formatTriple(292, 81, 94)   };
    /**
     * Caller's line-mode choice; setLineMode pushes it to the transport at once only while
     * connected, and startSession applies it when a session comes up.
     */
    public boolean lineMode;
    /**
     * Connection phase: 0 idle or failed, 1 connecting (set by connectOrClose), 2 connected (set
     * when handleError receives null), 3 while a disconnect runs; isConnected tests for 2.
     */
    public int state = 0;
    /**
     * Position inside the current proxy exchange; each proxy handler numbers its own steps, and
     * connectOrClose resets it to 0 before a new connection.
     */
    public int protocolStep = 0;
    /**
     * 1 when connectOrClose waits for the outcome (timed call), 2 otherwise; with 1, negotiation
     * errors also force state back to 0.
     */
    public int connectMode = 0;
    /**
     * Whether the transport may flush received data; setReadEnabled applies it at once only when
     * connected, startSession applies it once the session is ready, readResponse turns it on and
     * receiveData turns it off after a complete response.
     */
    public boolean readEnabled = true;
    /**
     * Delimiter the transport uses after negotiation; proxy handlers install their own delimiters,
     * and startSession puts this one back.
     */
    public byte[] initialBytes;
    /**
     * Packet size restored by startSession and setBufferSize; proxy handlers temporarily shrink
     * the transport packet size to read fixed-length replies.
     */
    public int maxChunk;
    /**
     * Target port; for an accepted socket the constructor takes it from the remote end, and a
     * SOCKS5 BIND exchange can overwrite it.
     */
    public int port;
    /**
     * Target host, used in proxy requests and as the default TLS server name; a SOCKS5 BIND
     * exchange can overwrite it.
     */
    public String host;
    /**
     * Port reported by the first reply of a SOCKS5 BIND exchange; getTimeoutValue returns it while
     * connected when nonzero.
     */
    public int remotePort;
    /**
     * Address reported by the first SOCKS5 BIND reply; getRemoteHost returns it while connected
     * when non-empty, and setRemoteHost also passes it to the transport.
     */
    public String remoteHost;
    /**
     * Address text assembled across the two reads of a SOCKS5 reply; null means the reply address
     * is not recorded.
     */
    public String remoteAddress;
    /**
     * Socket wrapper built in the constructor as an anonymous subclass whose callbacks drive this
     * object.
     */
    public SocketConnection transport;
    public String userName;
    /**
     * Created on the first runSslCommand call and then reused, so the challenge response comes
     * from the same engine that produced the first message.
     */
    public NtlmEngine ntlm;
    public boolean ntResponse;
    public boolean useNtlm2;
    public boolean ntlmFlag;
    public int pendingCount;
    public String domainName;
    /**
     * Proxy type, address, credentials and flags; locked mirrors whether the session is connected,
     * and waitForData keeps waiting while it is set.
     */
    public ConnectionSettings proxySettings;
    /**
     * Extra bytes sent with the HTTP proxy request; setPayload changes it only while state is 0 or
     * 3.
     */
    public byte[] payload;
    /**
     * Transport line mode saved by startNegotiation before the proxy exchange and restored just
     * before startSession.
     */
    public boolean savedLineMode;
    /**
     * Transport delimiter saved alongside savedLineMode and restored with it.
     */
    public byte[] savedDelimiter;
    /**
     * Parses the proxy's digest challenge and builds the answer for proxy type 8; startNegotiation
     * resets it for each attempt.
     */
    public DigestAuthHeader dg;
    public String statusText;
    /**
     * Accumulates partial proxy reply lines during negotiation and, once connected, the bytes
     * collected for readResponse.
     */
    public DataBuffer inputBuffer;
    /**
     * For proxy type 1 it gathers the first reply line; for types 4 and 5 it holds the challenge
     * token cut from the proxy's auth header.
     */
    public DataBuffer lineBuffer;
    /**
     * Length of the body or current chunk of a 401/407 proxy reply that must be skipped, compared
     * with bytesRead.
     */
    public int contentLength;
    public int bytesRead;
    public boolean chunked;
    /**
     * First reply line for proxy type 1; null until that line is complete, which is how
     * handleSocks4Reply tells the status line from later header lines.
     */
    public byte[] headerBytes;
    /**
     * When set, sendSocks5Connect issues command 2 with an empty address and port 0, and the reply
     * addresses are recorded.
     */
    public boolean useRemoteDns;
    /**
     * Mailbox for events raised off the owner thread: eventType 0 means empty, and awaitDispatch
     * waits until the owner thread has cleared it; onStateChange drops it on close.
     */
    public SslEventDispatcher callbacks;
    public boolean eventsEnabled;
    /**
     * Receives incoming data once connected while no readResponse call is waiting.
     */
    public OutputStream outputStream;
    public boolean verbose;
    /**
     * When set, turning line mode on also pauses reading until readResponse asks for data.
     */
    public boolean autoHandshake;
    public boolean doneFlag;
    public boolean pausedFlag;
    /**
     * When positive, sets the TLS wait in startSession and replaces sendRetry for timed connects
     * in connectOrClose.
     */
    public int retryBytes;
    /**
     * Platform TLS connection, created lazily by ensureSslConnection; startSsl, closeSocket and
     * the session-related getters use it when usesTlsHandshake returns false.
     */
    public SslConnection sslHandler;
    /**
     * Platform TLS session captured by handleSessionError; startSsl offers it again when
     * allowTls13 is set.
     */
    public Object savedSession;
    /**
     * Session data captured with savedSession and handed back to the handler before reopening.
     */
    public Object savedSessionData;
    public boolean reuseSession;
    /**
     * Cipher suite list from setCipherSuites; the TlsHandshake path validates it and passes it
     * upper-cased as the host pattern, with empty turned into "*".
     */
    public String domainName2;
    /**
     * Record size for the TlsHandshake filter, also returned by getBufferSize on that path.
     */
    public int bufferSize2;
    public int tlsBufferSize;
    /**
     * Last certificate seen by fireSSLServerAuthentication; on the TlsHandshake path runSslCommand
     * gives it to the NTLM engine as target information.
     */
    public DnNode lastServerCert;
    /**
     * Key taken from a finished TlsHandshake in onHandshakeComplete and given to the next filter
     * as credentials2 when it is a CachedKey.
     */
    public Object cachedKeyHolder;
    public String protocolName;
    public String cipherSpec;
    public String alpnText;
    public String alpnResult;
    public String peerName;
    public String alias;
    public boolean allowLegacy;
    public boolean debugFlag;
    public boolean resumable;
    public byte[] tlsBytes;
    public String clientName;
    public String extendedNames;
    public String shortNames;
    public String clientHost;
    /**
     * Certificate compared byte for byte with the server's; a value equal to
     * ProtocolConstants.EMPTY_MARKER accepts the server certificate whatever it is. startSsl also
     * gives it to the platform handler.
     */
    public DnNode trustedCert;
    /**
     * Second certificate checked the same way as trustedCert when the first check left the server
     * rejected.
     */
    public DnNode trustedCertAlt;
    /**
     * Local credentials handed to whichever TLS path startSsl takes.
     */
    public DnNode credentialCert;
    /**
     * 0 before TLS, 1 and 2 for the deferred start of protocol mode 2, 3 once TLS setup has
     * finished or failed; the wait loops in startSsl stop at 3, and isReady needs it.
     */
    public int handshakeStep;
    /**
     * Requested TLS mode; 3 is the default, isProtocolMode reports any other value, and
     * setProtocolMode rejects changes while connecting or connected.
     */
    public int protocolMode;
    /**
     * Copy made by saveProtocolMode at connect time with 0 turned into 1; startSession reads this
     * copy rather than protocolMode.
     */
    public int savedProtocolMode;
    public boolean isClient;
    public boolean strictHost;
    public boolean allowTls13;
    public boolean allowLegacy2;
    public boolean tls12Allowed;
    public boolean trustAll;
    public boolean allowRenegotiation;
    /**
     * Owner that also implements BaseCodec; certificate and status events are forwarded to it
     * after local handling.
     */
    public BaseCodec delegate;
    public boolean checkCerts;
    public String serverNameText;
    /**
     * Null only while readResponse waits; receiveData then fills it, and otherwise writes
     * connected data to outputStream.
     */
    public String responseText;
    /**
     * Charset for decoding the readResponse result; null leaves decoding to DataBuffer.toString.
     */
    public String charsetName;
    /**
     * Owner that implements MacProvider; it is cast to SecureChannel to receive result codes,
     * closures, warnings, events and framed data.
     */
    public MacProvider macProvider;
    public boolean sniEnabled;
    public boolean proxyEnabled;
    public boolean traceEnabled;
    public boolean secureFlag;
    /**
     * When set, only the first limitBytes bytes of each delivered buffer are used, and block
     * dispatch rewrites limitBytes to each block's length.
     */
    public boolean limitEnabled;
    public int limitBytes;
    public String reserved1;
    public String reserved2;
    public boolean reservedFlag;
    public String reserved3;
    /**
     * Byte count after which readResponse completes without waiting for a line end; 0 turns this
     * off.
     */
    public int responseLimit;
    /**
     * When positive, connected data is regrouped into blocks of this size in outputBuffer before
     * dispatchData receives it.
     */
    public int outputBlockSize;
    public DataBuffer outputBuffer;
    public String defaultCharset;
    public String specialChars;
    public boolean pendingFlag;

    /**
     * Sets defaults, adopts the owner's MacProvider and BaseCodec roles, and wraps the socket in a
     * SocketConnection whose overridden callbacks feed transport events into this object. A
     * non-null socket is treated as already connected, so host and port come from its remote end.
     */
    public ProxyTunnelClient(Object owner, Socket socket, Object authManager) {
        super(authManager);
        this.initialBytes = Constants.EMPTY_BYTES;
        this.maxChunk = 2048;
        this.port = 0;
        this.host = "";
        this.remotePort = 0;
        this.remoteHost = "";
        this.remoteAddress = "";
        this.transport = null;
        this.userName = "";
        this.ntlm = null;
        this.ntResponse = true;
        this.useNtlm2 = false;
        this.ntlmFlag = false;
        this.pendingCount = 0;
        this.domainName = "";
        this.proxySettings = new ConnectionSettings();
        this.payload = Constants.EMPTY_BYTES;
        this.savedLineMode = false;
        this.savedDelimiter = Constants.EMPTY_BYTES;
        this.dg = new DigestAuthHeader();
        this.statusText = "";
        this.inputBuffer = new DataBuffer();
        this.lineBuffer = new DataBuffer();
        this.contentLength = 0;
        this.bytesRead = 0;
        this.chunked = false;
        this.headerBytes = Constants.EMPTY_BYTES;
        this.useRemoteDns = false;
        this.callbacks = null;
        this.eventsEnabled = false;
        this.outputStream = null;
        this.verbose = true;
        this.autoHandshake = true;
        this.doneFlag = false;
        this.pausedFlag = false;
        this.retryBytes = 0;
        this.sslHandler = null;
        this.savedSession = null;
        this.savedSessionData = null;
        this.reuseSession = false;
        // "*" makes validateCipherList skip checking and is the default TLS host pattern.
        this.domainName2 = "*";
        this.bufferSize2 = 4032;
        this.tlsBufferSize = 1024;
        this.lastServerCert = null;
        this.cachedKeyHolder = null;
        this.protocolName = TlsHandshake.defaultProtocol;
        this.cipherSpec = TlsHandshake.basicValues;
        this.alpnText = "";
        this.alpnResult = "";
        this.peerName = "";
        this.alias = "";
        this.allowLegacy = false;
        this.debugFlag = false;
        this.resumable = false;
        this.tlsBytes = Constants.EMPTY_BYTES;
        this.clientName = TlsHandshake.allNames;
        this.extendedNames = TlsHandshake.extendedValues;
        this.shortNames = TlsHandshake.shortValues;
        this.clientHost = "*";
        this.trustedCert = null;
        this.trustedCertAlt = null;
        this.credentialCert = null;
        this.handshakeStep = 0;
        this.protocolMode = 3;
        this.savedProtocolMode = 3;
        this.isClient = true;
        this.strictHost = false;
        this.allowTls13 = false;
        this.allowLegacy2 = false;
        this.tls12Allowed = true;
        this.trustAll = false;
        this.allowRenegotiation = true;
        this.delegate = null;
        this.checkCerts = true;
        this.serverNameText = "";
        this.responseText = "";
        this.charsetName = null;
        this.macProvider = null;
        this.sniEnabled = true;
        this.proxyEnabled = true;
        this.traceEnabled = false;
        this.secureFlag = false;
        this.limitEnabled = false;
        this.limitBytes = 0;
        this.reserved1 = "";
        this.reserved2 = "";
        this.reservedFlag = false;
        this.reserved3 = "";
        this.responseLimit = 0;
        this.outputBlockSize = 0;
        this.outputBuffer = new DataBuffer();
        this.defaultCharset = ByteUtil.defaultCharsetName;
        this.specialChars = CertificateUtil.SPECIAL_CHARS;
        this.pendingFlag = false;
        if (owner instanceof MacProvider) {
            this.macProvider = ((MacProvider) (owner));
        }
        if (owner instanceof BaseCodec) {
            this.delegate = ((BaseCodec) (owner));
        }
        this.protocolMode = 3;
        // The dispatcher keeps a reference back to this client so the owner thread can later run
        // the events parked in it.
        this.callbacks = new SslEventDispatcher(this);
        this.transport = new SocketConnection(this, socket, authManager) {
            // Transport connect result: null means the TCP connection is open, so resetState runs
            // first; startNegotiation then reports a non-null error or begins proxy negotiation.
            @Override
            public void handleError(CryptoException e) {
                if (e == null) {
                    ProxyTunnelClient client = ProxyTunnelClient.this;
                    Socket current = client.transport.socket;
                    client.resetState();
                }
                ProxyTunnelClient.this.startNegotiation(e);
            }

            // Transport wait events reach onInputReady, which does nothing unless overridden.
            @Override
            public void enterWait() {
                ProxyTunnelClient.this.onInputReady();
            }

            // Runs when the transport fails or closes: records the error, closes the log, clears
            // handshakeStep and reports by phase, then unlocks the proxy settings so waitForData
            // can return.
            @Override
            public void handleFailure(CryptoException e) {
                ProxyTunnelClient client = ProxyTunnelClient.this;
                if (e != null) {
                    client.setPending(e);
                }
                client.closeLog();
                client.handshakeStep = 0;
                int currentState = client.state;
                // While connecting, handleError sets state 0 and reports the code, using a new
                // code 32000 error when none was recorded; connected or disconnecting sessions go
                // through reportError2, which also resets state.
                if (currentState == 1) {
                    CryptoException failure = client.pendingError;
                    client.handleError(failure == null
                            ? new CryptoException(32000, StringPool.formatTriple(4093, 31, 124)) : failure);
                } else if (currentState != 0) {
                    client.reportError2(client.pendingError);
                }
                ConnectionSettings settings = client.proxySettings;
                if (settings != null) {
                    settings.locked = false;
                }
            }

            // Reports closure to the channel once the connection counts as up: in protocol mode 1
            // when TLS has finished, otherwise when the session is connected.
            @Override
            public void drainBuffer() {
                ProxyTunnelClient client = ProxyTunnelClient.this;
                boolean ready;
                if (client.protocolMode == 1) {
                    ready = client.handshakeStep == 3;
                } else {
                    ready = client.state == 2;
                }
                if (ready) {
                    client.notifyClosed();
                }
            }

            // Write notifications reach onData, which does nothing unless overridden.
            @Override
            public void sendBytes(int length, byte[] buffer) {
                ProxyTunnelClient.this.onData(length, buffer);
            }

            // Errors raised while connected are only recorded here; earlier ones are left to the
            // failure path.
            @Override
            public void raiseError(CryptoException e) {
                ProxyTunnelClient client = ProxyTunnelClient.this;
                if (client.state == 2) {
                    client.setPending(e);
                }
            }

            // Incoming data goes through receiveData, which handles both proxy replies and session
            // data.
            @Override
            public void deliver(byte[] buffer, boolean lineMode) {
                ProxyTunnelClient.this.receiveData(buffer, lineMode);
            }
        };
        // An accepted socket already has a peer, so its remote address and port become host and
        // port.
        if (socket != null) {
            this.host = socket.getInetAddress().getHostAddress();
            this.port = socket.getPort();
        }
    }

    /**
     * Checks a ";"-separated suite list; "*" skips the check. With supportRequired set, a suite
     * for which CipherSuiteSelector.compareNames returns zero or less raises error 202 naming that
     * suite, so "A; B" fails on the first rejected entry.
     */
    public static void validateCipherList(boolean supportRequired, String cipherList) {
        if (ByteUtil.equalsNoCase(cipherList.trim(), "*")) {
            return;
        }
        String[] suites = ByteUtil.splitTrimmed(cipherList, ";", true);
        for (int i = 0; i < suites.length; i++) {
            if (supportRequired && CipherSuiteSelector.compareNames(suites[i], Constants.debugOn) <= 0) {
                throw new CryptoException(202, StringPool.formatTriple(4319, 38, 10) + suites[i] + ".");
            }
        }
    }

    /**
     * Decides whether to accept a server certificate by updating accept[0]. Off the owner thread
     * it parks event 3 and waits; on it, trustAll accepts, otherwise trustedCert and then
     * trustedCertAlt are compared while accept[0] is still false. The certificate is stored in
     * lastServerCert, and the delegate may still change accept[0].
     */
    @Override
    public void fireSSLServerAuthentication(byte[] certificateEncoding, String certKty, String certAlgTxt, String certDN, boolean[] accept) {
        if (this.owner != null && Thread.currentThread() != this.owner) {
            this.callbacks.eventType = 3;
            this.callbacks.certificate = certificateEncoding;
            this.callbacks.keyExchange = certKty;
            this.callbacks.authType = certAlgTxt;
            this.callbacks.statusMessage = certDN;
            this.callbacks.flags = accept;
            awaitDispatch();
            return;
        }
        DnNode previousCert = trustedCert;
        DnNode serverCert = new DnNode(certificateEncoding);

        if (trustAll == true) {
            accept[0] = true;
        } else if (previousCert != null) {
            byte[] previousEncoded = previousCert.getEncoded();

            // A value already accepted by the caller is kept, and an empty stored encoding means
            // no check.
            if (accept[0] == false && previousEncoded.length > 0) {
                // The marker value accepts the certificate without comparing.
                if (ByteUtil.bytesEqual(previousEncoded, ProtocolConstants.EMPTY_MARKER) == true) {
                    accept[0] = true;
                } else {
                    accept[0] = ByteUtil.sameContent(previousEncoded, serverCert.getEncoded());
                }
            }
        }

        // The alternate certificate is consulted only if the server is still rejected.
        if (accept[0] == false && trustedCertAlt != null) {
            byte[] altEncoded = trustedCertAlt.getEncoded();

            if (altEncoded.length > 0) {
                if (ByteUtil.bytesEqual(altEncoded, ProtocolConstants.EMPTY_MARKER) == true) {
                    accept[0] = true;
                } else {
                    accept[0] = ByteUtil.sameContent(altEncoded, serverCert.getEncoded());
                }
            }
        }
        // Stored even when rejected, because runSslCommand uses it as NTLM target information.
        lastServerCert = serverCert;
        if (delegate != null) {
            delegate.fireSSLServerAuthentication(certificateEncoding, certKty, certAlgTxt, certDN, accept);
        }
    }

    /**
     * Off the owner thread the message is parked as event 2; on it, the message goes straight to
     * the delegate when there is one.
     */
    @Override
    public void fireSSLStatus(String message) {
        if (this.owner != null && Thread.currentThread() != this.owner) {
            this.callbacks.eventType = 2;
            this.callbacks.statusMessage = message;
            awaitDispatch();
            return;
        }
        if (delegate != null) {
            delegate.fireSSLStatus(message);
        }
    }

    /**
     * Returns the transport's socketTimeout, the field setReadTimeout writes through
     * setSocketTimeout.
     */
    public int getReadTimeout() {
        return transport.socketTimeout;
    }

    /**
     * Returns the transport's readTimeout, the field setWriteTimeout writes through
     * setReadTimeout.
     */
    public int getWriteTimeout() {
        return transport.readTimeout;
    }

    /**
     * Returns the transport's lingerSeconds, the field setSocketTimeout writes.
     */
    public int getSocketTimeout() {
        return transport.lingerSeconds;
    }

    /**
     * Finishes a connection once proxy negotiation is over or when no proxy is used: starts TLS as
     * savedProtocolMode asks, then restores caller framing and marks the session connected. The
     * TLS wait is 20 seconds, sendRetry when a timed wait is recorded, or retryBytes when
     * positive; retryBytes 5 limits the wait to 5 seconds.
     */
    public final void startSession() {
        notifyClosed0();
        if (isProxyActive()) {
            // The extra status is reported only when the connection went through a proxy.
            onStatus(StringPool.formatTriple(4357, 29, 106), null);
        }
        int seconds = 20;

        onStatus(StringPool.formatTriple(4386, 32, 20), null);

        try {
            // Flushing stays off while TLS starts so bytes that arrive meanwhile are not delivered
            // as session data.
            transport.setFlushAllowed(false);
            if (lastModeTime != 0L) {
                seconds = sendRetry;
            }
            if (getRetryBytes() > 0) {
                seconds = getRetryBytes();
            }

            boolean succeeded = true;

            // Mode 1 starts TLS immediately; in mode 2 with handshakeStep 0 the session connects
            // without TLS.
            if (savedProtocolMode == 1) {
                succeeded = startSsl(seconds);
            } else if (savedProtocolMode == 2
                       && handshakeStep != 0) {
                // Mode 2 at step 1 moves to step 2, switches the transport to CRLF lines with
                // flushing on, and returns without marking the session connected; a later call at
                // step 2 starts TLS.
                if (handshakeStep == 1) {
                    handshakeStep = 2;
                    transport.setDelimiter(Constants.CRLF_BYTES);
                    transport.setFlushAllowed(true);
                    return;
                } else if (handshakeStep == 2) {
                    succeeded = startSsl(seconds);
                }
            }

            // Success restores delimiter, packet size and line mode, marks the session connected
            // through handleError(null), and wakes threads waiting on lock; notifyAll needs the
            // caller to hold lock's monitor.
            if (succeeded == true) {
                transport.setDelimiter(initialBytes);
                transport.setMaxPacket(maxChunk);
                transport.setLineMode(lineMode);
                handleError(null);
                transport.setFlushAllowed(readEnabled);
                lock.notifyAll();
            }
        } catch (Exception e) {
            this.setPending(e);
            handleError(pendingError);
            try {
                transport.openOrClose(false, false);
            } catch (CryptoException ce) {
            }
        }
    }

    /**
     * Refused while connecting or connected, because saveProtocolMode reads the mode at connect
     * time.
     */
    public void setProtocolMode(int mode) {
        synchronized (this.lock) {
            if (state == 1 || state == 2) {
                throw new CryptoException(212, StringPool.formatTriple(1809, 34, 98));
            }
            if (mode != this.protocolMode) {
                this.protocolMode = mode;
            }
        }
    }

    /**
     * Authentication scheme word for the proxy request: one value for proxy type 4, another for
     * other types; handleLine also uses its length to cut the scheme off the proxy's challenge.
     */
    public final String getRequestMethod() {
        if (proxySettings.proxyType == 4) {
            return StringPool.formatTriple(2964, 4, 124);
        } else {
            return StringPool.formatTriple(2968, 9, 46);
        }
    }

    /**
     * Creates the platform TLS handler on first use; a Throwable from its constructor leaves it
     * null and raises error 13001. Returns false only after the object has been disposed.
     */
    public boolean ensureSslConnection() {
        if (disposed == true) {
            return false;
        }
        if (sslHandler == null) {
            Object lk = lock;
            SslConnectionImpl s = null;
            try {
                s = new SslConnectionImpl(this, lk, this);
            } catch (Throwable e) {
            }
            sslHandler = s;
            if (s == null) {
                throw new CryptoException(13001, StringPool.formatTriple(1903, 34, 112));
            }
        }
        return true;
    }

    /**
     * Sends a result code and message to the channel's onMessage when a channel owner exists.
     */
    public void reportError(int code, String message) {
        if (macProvider != null) {
            ((SecureChannel) macProvider).onMessage(code, message);
        }
    }

    /**
     * Receives the result of a connect attempt. Off the owner thread it parks event 4; otherwise
     * null sets state 2 and reports code 0 "OK", while an error sets state 0 and reports its code
     * and message.
     */
    public void handleError(CryptoException exception) {
        if (this.owner != null && Thread.currentThread() != this.owner) {
            this.callbacks.eventType = 4;
            this.callbacks.error = exception;
            awaitDispatch();
            return;
        }
        this.state = exception == null ? 2 : 0;
        if (proxySettings != null) {
            // locked follows the connected state, which keeps waitForData waiting while connected.
            proxySettings.locked = this.state == 2;
        }
        if (exception != null) {
            reportError(exception.code, exception.getMessage());
        } else {
            reportError(0, "OK");
            // On success through a proxy the channel also receives onClosed.
            if (isProxyActive()) {
                if (macProvider != null) {
                    ((SecureChannel) macProvider).onClosed();
                }
            }
        }
    }

    /**
     * On the platform path the current TLS session and its data are saved before closing, so
     * startSsl can offer them again; the close itself runs under lock.
     */
    public void handleSessionError(CryptoException exception, Object sock, Object certificateEncoding) {
        if (this.usesTlsHandshake() == false) {
            if (sslHandler != null) {
                savedSessionData = sslHandler.getSessionData();
                SSLSocket socket = sslHandler.sslSocket;
                savedSession = socket == null ? null : socket.getSession();
            }
        }
        synchronized (this.lock) {
            closeWith(exception, sock, certificateEncoding);
        }
    }

    /**
     * Copies end bytes from buffer starting at start, so end acts as a count: with start 0 and end
     * 5 the first five bytes are kept. Null clears the payload; the call is refused unless state
     * is 0 or 3.
     */
    public void setPayload(byte[] buffer, int start, int end) {
        synchronized (lock) {
            if (state != 0 && state != 3) {
                throw new CryptoException(211, StringPool.formatTriple(2252, 45, 126));
            }
            if (buffer == null) {
                payload = Constants.EMPTY_BYTES;
            } else {
                payload = new byte[end];
                System.arraycopy(buffer, start, payload, 0, end);
            }
        }
    }

    /**
     * Entry point for all incoming data. Connected data goes to readResponse, outputStream and
     * block framing; data during negotiation goes to the proxy handler for the active type; with
     * no proxy it waits for the session. Once an error is pending the data is dropped.
     */
    public void receiveData(byte[] buffer, boolean lineMode) {
        if (pendingError != null) {
            return;
        }
        if (state == 2) {
            // A pending readResponse call has set responseText to null, so the data is collected
            // for it.
            if (responseText == null) {

                int length = limitEnabled == true ? limitBytes : buffer.length;

                if (inputBuffer.count == 0) {
                    inputBuffer.assign(buffer, 0, length);
                } else {
                    inputBuffer.append(buffer, 0, length);
                }

                // The response completes when the transport reports a whole line or when
                // responseLimit is reached; with limit 100, reads of 60 and 50 bytes return 110
                // bytes together.
                if (lineMode == true || responseLimit > 0
                    && inputBuffer.count >= responseLimit) {
                    String text;

                    if (charsetName == null) {
                        text = inputBuffer.toString();
                    } else {
                        byte[] bytes = inputBuffer.takeAll();

                        text = ByteUtil.decodeWithCharsetFallback(bytes, 0, bytes.length, charsetName);
                    }
                    responseText = text;
                    inputBuffer.clear();
                    // Reading pauses until the next readResponse call asks for data.
                    setReadEnabled(false);
                    lock.notifyAll();
                }
            } else {
                try {
                    if (outputStream != null) {
                        int limit = limitEnabled == true ? limitBytes : buffer.length;

                        outputStream.write(buffer, 0, limit);
                    }
                } catch (Exception e) {
                    this.setPending(e);
                }
            }
            // Block framing: with outputBlockSize 16 and 40 buffered bytes, two 16-byte blocks go
            // to dispatchData and 8 bytes wait for more.
            if (outputBlockSize > 0) {
                int limit = limitEnabled == true ? limitBytes : buffer.length;

                if (buffer != null && limit > 0) {
                    outputBuffer.append(buffer, 0, limit);
                }
                // The loop ends only through return, so the whole-buffer dispatch below runs only
                // when outputBlockSize is 0 or less.
                while (true) {
                    DataBuffer pending = outputBuffer;
                    int count = pending.count;
                    int blockSize = outputBlockSize;
                    if (count < blockSize || count <= 0) {
                        return;
                    }
                    if (blockSize > 0) {
                        byte[] block = pending.take(0, blockSize);
                        outputBuffer = outputBuffer.drop(0, outputBlockSize);
                        if (limitEnabled == true) {
                            limitBytes = block.length;
                        }
                        dispatchData(block, false);
                        continue;
                    }
                    byte[] block = pending.takeAll();
                    outputBuffer.clear();
                    if (limitEnabled == true) {
                        limitBytes = block.length;
                    }
                    dispatchData(block, lineMode);
                }
            }
            dispatchData(buffer, lineMode);
            return;
        }
        try {
            // Before the session is connected, replies go to the handler for the configured proxy
            // type.
            if (proxySettings != null
                && proxySettings.proxyType != 0
                && proxySettings.enabled == true) {
                // Type 1 is skipped here because handleSocks4Reply passes the bytes to onBytes
                // itself after trimming a trailing CR.
                if (proxySettings.proxyType != 1) {
                    onBytes(buffer);
                }
                switch (proxySettings.proxyType) {
                case 1:
                    handleSocks4Reply(buffer, lineMode);
                    break;
                case 2:
                case 10:
                    processResponse(buffer);
                    break;
                case 3:
                    handleSocks5Reply(buffer);
                    break;
                case 4:
                case 5:
                    handleLine(buffer, lineMode);
                    break;
                case 8:
                    processInput(buffer, lineMode);
                    break;
                default:
                    break;
                }
                return;
            }
            // With no proxy, data arriving before the session counts as connected is held by
            // polling every 100 ms until state 2 and then processed again; it is dropped if the
            // socket changes or a disconnect starts.
            Socket socketInstance = transport.socket;

            do {
                if (socketInstance != transport.socket || state == 3) {
                    return;
                }
                ChallengeUtils.waitOn(lock, 100);
            } while (state != 2);
            receiveData(buffer, lineMode);
        } catch (CryptoException exception) {
            this.setPending(exception);
            if (connectMode == 1) {
                state = 0;
            }
            try {
                transport.openOrClose(false, false);
            } catch (CryptoException e) {
            }
        }
    }

    public boolean isLingerEnabled() {
        return transport.lingerEnabled;
    }

    /**
     * Called from the transport's enterWait callback; does nothing unless overridden.
     */
    public void onInputReady() {
    }

    /**
     * Starts TLS under lock and, when seconds is positive, waits for it to finish. The platform
     * path wraps the socket in an SSLSocket; the other path installs a configured TlsHandshake
     * filter on the transport. Returns false on the platform path when the transport is not left
     * on the new SSL socket.
     */
    public final boolean startSsl(int seconds) {
        synchronized (lock) {
            if (usesTlsHandshake() == false) {
                // setClientHost creates the handler through ensureSslConnection when clientHost is
                // non-empty.
                if (sslHandler == null) {
                    setClientHost(clientHost);
                }

                SslConnection conn = sslHandler;
                DnNode credentials = credentialCert;
                DnNode pendingCipher = conn.pendingCipher;

                // When credentials were set before and are now cleared, the handler resets, ends
                // its session and reloads its context before reuse.
                conn.pendingCipher = credentials;
                if (credentials == null && pendingCipher != null) {
                    conn.reset();
                    conn.endSession();
                    conn.reloadContext();
                }

                conn = sslHandler;
                conn.inputCipher = trustedCert;
                conn.cipherDescription = alias;
                conn.finished = resumable;
                Socket socket = transport.socket;
                // A socket that is already an SSLSocket needs no new handshake.
                if (conn.isSSLSocket(socket) == true) {
                    return true;
                }
                // The saved session is offered only when allowTls13 is set.
                Object sessionData = allowTls13 ? savedSession : null;

                transport.applySocketOptions(socket, true);
                transport.setReaderEnabled(true);
                if (sessionData != null) {
                    sslHandler.setSessionData(savedSessionData);
                }

                conn = sslHandler;
                String hostName = this.host;
                boolean clientMode = isClient;
                boolean reuseSession = this.reuseSession;
                boolean sniFlag = this.sniEnabled;

                conn.socket = socket;
                conn.openConnection(socket, hostName, reuseSession, sessionData, sniFlag);
                conn.applyCipherSuites(clientMode);
                // The handshake starts only if opening and suite setup recorded no error; in
                // server mode no client certificate is requested.
                if (conn.pendingError == null) {
                    if (clientMode == false) {
                        conn.sslSocket.setNeedClientAuth(false);
                    }
                    conn.performHandshake(false);
                }

                SSLSocket ss = conn.sslSocket;
                CryptoException e = sslHandler.pendingError;

                if (e != null) {
                    throw e;
                }

                this.fireSSLStatus(StringPool.formatTriple(4124, 28, 43));
                // Waits until onHandshakeComplete or finishClose sets handshakeStep to 3 or the
                // state changes; seconds 20 puts the deadline 20000 ms ahead.
                if (seconds > 0) {
                    long deadline = System.currentTimeMillis() + seconds * 1000;
                    int savedState = state;

                    while (handshakeStep != 3 && state == savedState) {
                        this.waitMillis((int) (deadline - System.currentTimeMillis()));
                    }

                    // State 0 means the attempt failed, so the handler's error or a new code 32000
                    // error is thrown.
                    if (state == 0) {
                        e = sslHandler.pendingError;
                        if (e != null) {
                            throw e;
                        }
                        throw new CryptoException(32000, StringPool.formatTriple(4152, 48, 9));
                    }
                }
                return ss == transport.socket;
            }
            // TlsHandshake path: the suite list is validated first, so a rejected suite stops the
            // attempt with error 202.
            validateCipherList(true, domainName2);
            TlsHandshake instance = new TlsHandshake(isClient, 0);

            instance.checkCerts = checkCerts;
            instance.defaultName = protocolName;
            instance.cipherSuiteList = cipherSpec;
            instance.certificateTypes = clientName;
            instance.serverLabel = extendedNames;
            instance.serverNameList = shortNames;
            instance.applicationProtocols = alpnText;
            instance.emptyBytes = tlsBytes;
            instance.allowLegacy = allowLegacy;
            instance.bufferSize = tlsBufferSize;
            instance.flushPending = debugFlag;
            instance.connectionFactory = this;
            if (this instanceof ResultListener2) {
                instance.authHandler = ((ResultListener2) (this));
            }
            instance.peerName = peerName;
            instance.alias = alias;
            instance.resumable = resumable;
            instance.credentials = credentialCert;
            instance.renegotiating = false;
            Object c = cachedKeyHolder;
            if (c instanceof CachedKey) {
                instance.credentials2 = (CachedKey) c;
            }
            instance.recordSize = bufferSize2;
            // As a client the server name is serverNameText, or host when that is empty; as a
            // server it is getRemoteHost().
            instance.serverName = isClient == true
                                        ? (ByteUtil.isNullOrEmpty(serverNameText) ? this.host : serverNameText)
                                        : getRemoteHost();
            instance.allowTls13 = allowTls13;
            instance.allowLegacy2 = usesTlsHandshake() ? tls12Allowed : allowLegacy2;
            // An empty or missing suite list becomes "*" before upper-casing.
            String dn = domainName2;

            if (dn == null || dn.length() == 0) {
                dn = "*";
            }
            instance.hostPattern = dn.toUpperCase();
            instance.allowRenegotiation = allowRenegotiation;
            this.fireSSLStatus(StringPool.formatTriple(4200, 28, 51));

            if (Constants.debugOn == true) {
                this.fireSSLStatus(StringPool.formatTriple(4228, 43, 101));
            }
            // The wait below ends when onHandshakeComplete sets handshakeStep to 3 or the state
            // changes.
            transport.setFilter(instance);
            if (seconds > 0) {
                long deadline = System.currentTimeMillis() + seconds * 1000;
                int savedState = state;

                while (handshakeStep != 3 && state == savedState) {
                    this.waitMillis((int) (deadline - System.currentTimeMillis()));
                }
                // State 0 means failure, so the filter's own error is preferred over a new code
                // 32000 error.
                if (state == 0) {
                    if (instance.failure != null) {
                        throw instance.failure;
                    } else {
                        throw new CryptoException(32000, StringPool.formatTriple(4271, 48, 36));
                    }
                }
            }
            // The filter's log text becomes alpnResult, cleared again by connectOrClose on the
            // next connect.
            alpnResult = instance.log;
            return true;
        }
    }

    public final void sendHttpConnectRequest() {
        byte[] user = ByteUtil.getBytesDefault(proxySettings.user);
        byte[] hostNameStr = host.getBytes();
        byte[] request = new byte[user.length + 8 + 1
                                  + hostNameStr.length + 1];

        request[0] = 0x04;
        request[1] = 0x01;
        // Port in network order: 8080 becomes 0x1F, 0x90.
        request[2] = (byte) (port >> 8);
        request[3] = (byte) (port & 0xFF);
        request[6] = (byte) 0;
        request[5] = (byte) 0;
        request[4] = (byte) 0;
        request[7] = (byte) 0x01;
        System.arraycopy(user, 0, request, 8, user.length);
        request[user.length + 8] = (byte) 0;
        System.arraycopy(hostNameStr, 0, request, user.length + 9,
                         hostNameStr.length);
        request[request.length - 1] = (byte) 0;
        sendRaw(request);
    }

    public int getRetryBytes() {
        return retryBytes;
    }

    /**
     * Sends the first authenticated request to an HTTP proxy (types 4 and 5): runSslCommand with
     * an empty challenge produces the token placed after the scheme word; then come a fixed
     * header, the optional proxy header, a blank line and the payload. protocolStep 1 makes
     * handleLine read the status line next.
     */
    public final void sendHttpProxyRequest() {
        String method = getRequestMethod();
        ConnectionSettings settings = proxySettings;
        String verb = runSslCommand(method, settings.user, settings.proxyUser, this.host, "");

        // getLogText reads the NTLM engine that runSslCommand has just created.
        onLog(2, getLogText(), StringPool.formatTriple(2977, 4, 81));
        StringBuffer request = new StringBuffer();

        request.append(StringPool.formatTriple(2981, 8, 63) + this.host + ":" + port + " " + HTTP_VERSION + "\r\n");
        request.append(StringPool.formatTriple(2989, 21, 2) + getRequestMethod() + " " + verb
                       + "\r\n");
        request.append(StringPool.formatTriple(3010, 28, 87) + "\r\n");
        request.append(proxyAuthHeader());
        request.append("\r\n");
        sendRaw(request.toString().getBytes());
        if (payload.length > 0) {
            sendRaw(payload);
        }
        protocolStep = 1;
    }

    public boolean isSecureFlag() {
        return secureFlag;
    }

    public boolean getUseEnabledSuites() {
        return sslHandler != null ? sslHandler.useEnabledSuites : false;
    }

    /**
     * Leaves TLS and goes back to the plain socket. On the platform path nothing happens until
     * isReady; the transport is switched to the raw socket, an SSL socket is closed without
     * closing the raw one, and a 100 ms read timeout is set. On the filter path the transport is
     * marked and given its current socket again.
     */
    public void closeSocket() {
        if (usesTlsHandshake() == false) {
            if (isReady() == false) {
                return;
            }
            Socket s = transport.socket;

            transport.setReaderEnabled(true);
            transport.replaceSocket(sslHandler.socket);
            if (sslHandler.isSSLSocket(s) == true) {
                try {
                    closeSockets(true, s, sslHandler.socket);
                    transport.replaceSocket(sslHandler.socket);
                } catch (IOException e) {
                }
            }
            transport.setReaderEnabled(false);
            try {
                if (sslHandler.socket != null) {
                    sslHandler.socket.setSoTimeout(100);
                }
            } catch (Exception e) {
            }
        } else {
            transport.setReaderEnabled(true);
            transport.markClosing(false);
            transport.replaceSocket(transport.socket);
            transport.setReaderEnabled(false);
        }
        handshakeStep = 0;
    }

    /**
     * Refused unless state is 0 or 3, since connectOrClose reads port at connect time.
     */
    public void setPort(int port) {
        synchronized (this.lock) {
            if (state != 0 && state != 3) {
                throw new CryptoException(100, StringPool.formatTriple(2508, 71, 12));
            }
            this.port = port;
        }
    }

    /**
     * Stores the name, with null turned into ""; a non-empty name creates the platform handler if
     * needed and, when it differs from the handler's domainName, resets the handler and reloads
     * its context.
     */
    public void setClientHost(String hostName) {
        synchronized (lock) {
            this.clientHost = hostName == null ? "" : hostName;
            if (hostName != null && hostName.length() > 0) {
                if (ensureSslConnection() == true) {
                    SslConnection conn = sslHandler;
                    String savedValue = conn.domainName;

                    conn.domainName = ByteUtil.nullToEmpty(hostName);
                    if (conn.domainName.equals(savedValue) == false) {
                        conn.reset();
                        conn.endSession();
                        conn.reloadContext();
                    }
                }
            }
        }
    }

    public void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
    }

    /**
     * Returns "" when there is no transport or its getHost throws.
     */
    public String getHost() {
        try {
            if (transport != null) {
                return transport.getHost();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Writes a SOCKS4 request: version 4, command 1, port big-endian, four address bytes, the user
     * name and a zero byte. A host name is resolved locally first, with the transport's IPv4
     * preference, and failure raises error 118; user "bob" gives 9 + 3 = 12 bytes.
     */
    public final void sendSocks4Connect() {
        byte[] addr = encodeAddress(host);

        // encodeAddress marks dotted IPv4 text with type byte 1; anything else must be resolved.
        if (addr[0] != 1) {
            try {
                addr = encodeAddress(ChallengeUtils.resolveAddress(host, preferIpv4()).getHostAddress());
            } catch (Exception e) {
                throw new CryptoException(118, StringPool.formatTriple(3767, 56, 17));
            }
        }
        byte[] name = ByteUtil.getBytesDefault(proxySettings.user);
        byte[] request = new byte[9 + name.length];

        request[0] = 0x04;
        request[1] = 0x01;
        request[2] = (byte) (port >> 8);
        request[3] = (byte) (port & 0xFF);
        // The type byte is skipped, so only the four address bytes are copied.
        System.arraycopy(addr, 1, request, 4, 4);
        System.arraycopy(name, 0, request, 8, name.length);
        request[request.length - 1] = 0;
        sendRaw(request);
    }

    /**
     * True for any mode other than the default 3.
     */
    public boolean isProtocolMode() {
        return protocolMode != 3;
    }

    /**
     * Sends the request for proxy type 1: the request line, an authorization header when
     * proxySettings.authorization is non-empty, and the optional proxy header. The payload, when
     * present, is written before the closing CRLF.
     */
    public final void sendHttpHeadersRaw() {
        StringBuffer request = new StringBuffer();

        request.append(StringPool.formatTriple(2897, 8, 118) + this.host + ":" + port + " " + HTTP_VERSION + "\r\n");
        String authHeaderStr = proxySettings.authorization;

        if (authHeaderStr.length() > 0) {
            request.append(StringPool.formatTriple(2905, 27, 24) + authHeaderStr + "\r\n");
        }
        request.append(proxyAuthHeader());
        sendRaw(request.toString().getBytes());
        if (payload.length > 0) {
            sendRaw(payload);
        }
        sendRaw(Constants.CRLF_BYTES);
    }

    /**
     * Wakes the owner thread and polls every 20 ms until it has cleared eventType or an error is
     * pending; notifyAll needs the caller to hold lock's monitor.
     */
    public void awaitDispatch() {
        lock.notifyAll();
        while (pendingError == null
               && callbacks.eventType != 0) {
            ChallengeUtils.waitOn(lock, 20);
        }
    }

    public final void sendSocks5Connect() {
        this.remoteAddress = null;
        transport.setMaxPacket(5);
        // With useRemoteDns the request uses command 2, an empty host name and port 0, and clears
        // the addresses so handleSocks5Reply records those of both replies.
        if (useRemoteDns == true) {
            this.remoteHost = "";
            this.remotePort = 0;
            this.host = "";
            this.port = 0;
            byte[] addr = encodeAddress("");
            byte[] buffer = new byte[addr.length + 5];

            buffer[0] = 0x05;
            buffer[1] = 0x02;
            buffer[2] = (byte) 0;
            System.arraycopy(addr, 0, buffer, 3, addr.length);
            buffer[addr.length + 3] = (byte) 0x00;
            buffer[addr.length + 4] = (byte) 0x00;
            sendRaw(buffer);
        } else {
            byte[] addr = encodeAddress(host);
            byte[] buffer = new byte[addr.length + 5];

            buffer[0] = 0x05;
            buffer[1] = 0x01;
            buffer[2] = (byte) 0;
            System.arraycopy(addr, 0, buffer, 3, addr.length);
            buffer[addr.length + 3] = (byte) (port >> 8);
            buffer[addr.length + 4] = (byte) (port & 0xFF);
            sendRaw(buffer);
        }
    }

    @Override
    public void setRetryCount(int interval) {
        super.setRetryCount(interval);
    }

    /**
     * Called when a TlsHandshake finishes or fails. Off the owner thread it parks event 8; on
     * success it keeps the filter's key for the next handshake and disables the reader, on failure
     * it records the error and disconnects. Setting handshakeStep to 3 ends the wait in startSsl.
     */
    public void onHandshakeComplete(CryptoException exception) {
        if (this.owner != null && Thread.currentThread() != this.owner) {
            this.callbacks.eventType = 8;
            this.callbacks.error = exception;
            this.callbacks.connectionKey = null;
            this.callbacks.extra = null;
            awaitDispatch();
            return;
        }
        if (exception == null) {
            onStatus(StringPool.formatTriple(4418, 23, 69), pendingError);
            TlsHandshake handshake = transport.filter;

            if (handshake != null) {
                CachedKey cc = handshake.credentials2;

                if (cc != null) {
                    cc.equals(this.cachedKeyHolder);
                }
                cachedKeyHolder = cc;
            }
            transport.setReaderEnabled(false);
        } else {
            this.setPending(exception);
            onStatus(StringPool.formatTriple(4441, 22, 127), pendingError);
            try {
                this.connectOrClose(false, false);
            } catch (CryptoException e) {
            }
        }
        // handleError runs when the session is connected or an error occurred, so a failed
        // handshake during connect still resets the state.
        if (state == 2 || exception != null) {
            handleError(exception);
        }
        handshakeStep = 3;
    }

    /**
     * Stored always; applied to the transport at once only while connected, otherwise startSession
     * applies it.
     */
    public void setReadEnabled(boolean enabled) {
        synchronized (this.lock) {
            this.readEnabled = enabled;
            if (this.state == 2) {
                this.transport.setFlushAllowed(enabled);
            }
        }
    }

    /**
     * Runs the SOCKS5 exchange: step 1 reads the method choice, step 2 the username/password
     * result, steps 3 and 4 the two parts of a connect reply. Falling out of the switch moves to
     * step 3 and sends the connect request.
     */
    public final void handleSocks5Reply(byte[] buffer) {
        switch (protocolStep) {
        case 1:
            if (buffer[1] == 2) {
                protocolStep = 2;
                byte[] user = ByteUtil.getBytesDefault(proxySettings.user);
                byte[] pwd = proxySettings.proxyUser.getBytes();
                // Username/password request: byte 1, user length, user, password length, password;
                // each length must fit in one byte.
                byte[] request = new byte[user.length + 3 + pwd.length];

                request[0] = (byte) 0x01;
                request[1] = (byte) user.length;
                System.arraycopy(user, 0, request, 2, user.length);
                request[user.length + 2] = (byte) pwd.length;
                System.arraycopy(pwd, 0, request, user.length + 3, pwd.length);
                sendRaw(request);
                return;
            } else if (buffer[1] == 0) {
                break;
            } else if (buffer[1] == -1) {
                protocolStep = 0;
                throw new CryptoException(118, StringPool.formatTriple(3884, 61, 125));
            } else {
                throw new CryptoException(118, StringPool.formatTriple(3945, 61, 99));
            }
        case 2:
            if (buffer[1] != 0) {
                throw new CryptoException(118, StringPool.formatTriple(4006, 21, 64)
                                           + proxySettings.user + StringPool.formatTriple(4027, 14, 42));
            }
            break;
        case 3: {
            if (buffer[1] != 0) {
                String errorString;

                try {
                    // Codes past the table, and negative bytes (0x80 to 0xFF), raise the index
                    // error caught below.
                    errorString = (int) buffer[1] + ": "
                                  + SOCKS5_REPLY_TEXT[buffer[1]];
                } catch (ArrayIndexOutOfBoundsException oie) {
                    errorString = (int) buffer[1] + StringPool.formatTriple(4041, 12, 109);
                }
                throw new CryptoException(118, StringPool.formatTriple(4053, 15, 22)
                                           + errorString + ".");
            }
            // With the packet size at 5, this read holds the version, code, reserved and type
            // bytes plus the first address byte; the rest of the reply length depends on the type.
            byte type = buffer[3];
            byte first = buffer[4];
            String addressValue;
            byte dataLength;

            // The address type decides how many bytes remain: IPv4, host name or IPv6, each followed by the port.
            switch (type) {
            case 0x01:
                addressValue = StringBuilderFactory.appendIntAndString(new StringBuilder(), first & 255, ".");
                dataLength = 5;
                break;
            // For a host name the first byte is its length, so the rest is that many bytes plus
            // the 2-byte port: a name of 11 bytes needs 13 more.
            case 0x03:
                dataLength = (byte) (first + 2);
                addressValue = "";
                break;
            case 0x04:
                addressValue = ByteUtil.toHexByte(first) + ":";
                dataLength = 17;
                break;
            default:
                throw new CryptoException(118, StringPool.formatTriple(3852, 16, 68)
                                           + ByteUtil.toHexDump(headerBytes) + ".");
            }
            if (useRemoteDns == true) {
                remoteAddress = addressValue;
            }
            protocolStep = 4;
            // The next read collects exactly the rest of the address and the port.
            transport.setMaxPacket(dataLength);
            return;
        }
        // Second part of a connect reply: builds the address text, reads the port and either
        // starts the session or, for a BIND exchange, waits for the next reply.
        case 4: {
            // Null means the address is not recorded, so the session starts at once.
            if (remoteAddress == null) {
                startSession();
                return;
            }
            int dataOffset = 0;
            int high;
            byte low;

            try {
                if (remoteAddress.endsWith(".")) {
                    remoteAddress = remoteAddress + (buffer[0] & 255) + "."
                                    + (buffer[1] & 255) + "."
                                    + (buffer[2] & 255);
                    dataOffset = 3;
                } else if (remoteAddress.length() == 0) {
                    // Host name: every byte but the last two is the name, and the port fills the
                    // last two.
                    dataOffset = buffer.length - 2;
                    remoteAddress = ByteUtil.decodeRange(buffer, 0, dataOffset);
                } else {
                    // IPv6: the 15 remaining address bytes are appended in hex, joined by ':'
                    // after the first byte's text, and the port starts at offset 15.
                    for (; dataOffset < 15; dataOffset++) {
                        remoteAddress = remoteAddress + ByteUtil.toHexByte(buffer[dataOffset]);
                        if (dataOffset < 14) {
                            remoteAddress = remoteAddress + ":";
                        }
                    }
                }
                high = (buffer[dataOffset] & 255) << 8;
                low = buffer[dataOffset + 1];
            } catch (Exception e) {
                throw new CryptoException(118, StringPool.formatTriple(3868, 16, 18)
                                           + ByteUtil.toHexDump(headerBytes) + ".");
            }
            // Big-endian port: bytes 0x1F, 0x90 give 8080.
            int port = low & 255 | high;
            // The first BIND reply fills remoteHost and remotePort and returns to step 3 for a
            // second reply, whose address becomes host and port before the session starts.
            if (remoteHost.length() == 0) {
                remoteHost = remoteAddress;
                remotePort = port;
                protocolStep = 3;
            } else {
                this.host = remoteAddress;
                this.port = port;
                startSession();
            }
            remoteAddress = null;
            return;
        }
        default:
            return;
        }
        protocolStep = 3;
        sendSocks5Connect();
    }

    /**
     * Reads the reply to proxy type 1's request. The first complete line, minus a trailing CR, is
     * stored as headerBytes; later lines are passed on until a blank line, whose arrival checks
     * the stored status and starts the session or raises error 118. Every buffer also reaches
     * onBytes, with a stripped CR left out.
     */
    public final void handleSocks4Reply(byte[] buffer, boolean lineMode) {
        int length = buffer.length;
        byte[] header = headerBytes;

        if (header == null) {
            if (lineMode) {
                lineBuffer.append(buffer, 0, buffer.length);
                int count = lineBuffer.count;
                // 13 is CR; it is cut from the stored line and from the bytes passed to onBytes.
                if (lineBuffer.byteAt(count - 1) == 13) {
                    count--;
                    length--;
                }
                headerBytes = lineBuffer.take(0, count);
            } else {
                // Outside line mode the bytes gather in lineBuffer until a complete line arrives.
                if (lineBuffer.count == 0) {
                    lineBuffer.assign(buffer);
                } else {
                    lineBuffer.append(buffer);
                }
            }
        } else if (lineMode && (buffer.length == 0 || buffer[0] == 13)) {
            try {
                // Index 9 is the first digit of the status code in "HTTP/1.x NNN", so 50 is '2'
                // (success) and any other status is refused; a line shorter than ten bytes is
                // reported as a malformed reply.
                byte statusDigit = header[9];
                if (statusDigit == 50) {
                    startSession();
                } else {
                    throw new CryptoException(118, StringPool.formatTriple(2932, 16, 120)
                                               + ByteUtil.decodeWithCharset(headerBytes, defaultCharset) + ".");
                }
            } catch (IndexOutOfBoundsException e) {
                throw new CryptoException(118, StringPool.formatTriple(2948, 16, 64)
                                           + ByteUtil.decodeWithCharset(headerBytes, defaultCharset) + ".");
            }
        }
        if (length == buffer.length) {
            onBytes(buffer);
        } else {
            onBytes(ByteUtil.subArray(buffer, 0, length));
        }
    }

    /**
     * Runs when the transport reports a new connection; does nothing unless overridden.
     */
    public void resetState() {
    }

    /**
     * Writes the transport's lingerSeconds and re-applies linger with the current enabled flag so
     * the new value takes effect.
     */
    public void setSocketTimeout(int timeout) {
        synchronized (lock) {
            SocketConnection connection = transport;
            connection.lingerSeconds = timeout;
            connection.setLinger(connection.lingerEnabled);
        }
    }

    public void setStatusText(String text) {
        statusText = text;
    }

    public void setLinger(boolean enabled) {
        synchronized (lock) {
            transport.setLinger(enabled);
        }
    }

    public boolean isPaused() {
        return pausedFlag;
    }

    public void setPaused(boolean paused) {
        pausedFlag = paused;
    }

    /**
     * Writes directly to the transport; proxy handlers use it for requests before the session is
     * connected.
     */
    public void sendRaw(byte[] data) {
        transport.write(data);
    }

    /**
     * While connected, a nonzero remotePort from a BIND reply wins over the transport's port.
     */
    public int getTimeoutValue() {
        synchronized (lock) {
            if (state == 2 && remotePort != 0) {
                return remotePort;
            }
            return transport.getPort();
        }
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public boolean isConnected() {
        return state == 2;
    }

    /**
     * Platform path: the handler's suites joined with "; ", or "*" with no handler; filter path:
     * the list stored by setCipherSuites.
     */
    public String getCipherSuites() {
        if (!usesTlsHandshake()) {
            SslConnection conn = sslHandler;
            if (conn != null) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < conn.cipherSuites.length; i++) {
                    buffer.append(conn.cipherSuites[i]);
                    if (i < conn.cipherSuites.length - 1) {
                        buffer.append("; ");
                    }
                }
                return buffer.toString();
            }
            return "*";
        }
        return domainName2;
    }

    /**
     * Reads the platform proxy configuration as ";"-separated entries of the form prefix=host:port
     * and picks an HTTP entry (type 1) over a SOCKS one (type 3). Nothing changes when neither is
     * complete; a port that does not parse throws NumberFormatException.
     */
    public final void parseProxyConfig() {
        if (!HttpRequest.hasProxyConfig(proxyEnabled)) {
            return;
        }
        StringTokenizer tokenizer = new StringTokenizer(HttpRequest.getProxyConfig(proxyEnabled), ";");
        String httpHost = "";
        String socksHost = "";
        int httpPort = -1;
        int socksPort = -1;
        while (tokenizer.hasMoreTokens()) {
            String entry = tokenizer.nextToken();
            int equalsPos = entry.indexOf("=");
            int colonPos = entry.indexOf(":");
            if (equalsPos > -1 && colonPos > -1 && entry.startsWith(StringPool.formatTriple(2751, 6, 112))) {
                socksHost = ByteUtil.substringOf(entry, equalsPos + 1, colonPos);
                socksPort = Integer.parseInt(entry.substring(colonPos + 1).trim());
                continue;
            }
            if (equalsPos > -1 && colonPos > -1 && entry.startsWith(StringPool.formatTriple(2757, 6, 55))) {
                httpHost = ByteUtil.substringOf(entry, equalsPos + 1, colonPos);
                httpPort = Integer.parseInt(entry.substring(colonPos + 1).trim());
            }
        }
        if (httpHost.length() > 0 && httpPort > -1) {
            proxySettings.setProxyHost(httpHost);
            proxySettings.setProxyPort(httpPort);
            proxySettings.setProxyType(1);
        } else {
            if (socksHost.length() <= 0 || socksPort <= -1) {
                return;
            }
            proxySettings.setProxyHost(socksHost);
            proxySettings.setProxyPort(socksPort);
            proxySettings.setProxyType(3);
        }
    }

    /**
     * Blocks until receiveData collects a response: a line in line mode, or limit bytes when limit
     * is positive. Requires a connected session; a disconnect while waiting throws the pending
     * error or a new code 32000 error. Clears limit and charset before returning.
     */
    public String readResponse(int limit, String charset) {
        if (state != 2) {
            throw new CryptoException(1117, StringPool.formatTriple(2151, 38, 5));
        }
        responseLimit = limit;
        charsetName = charset;
        // Null responseText signals receiveData to collect data for this call instead of writing
        // it to outputStream.
        responseText = null;
        inputBuffer.clear();
        inputBuffer.charset = config.getCharset();
        setReadEnabled(true);
        String text;
        while (true) {
            text = responseText;
            if (text != null) {
                break;
            }
            if (!isConnected()) {
                CryptoException failure = pendingError;
                throw failure == null ? new CryptoException(32000, StringPool.formatTriple(2189, 18, 93)) : failure;
            }
            waitForRetry();
        }
        responseLimit = 0;
        charsetName = null;
        return text;
    }

    /**
     * Runs when the transport's connect completes. An error is reported and the attempt fails;
     * otherwise the log file is reopened for appending, and with an active proxy the transport
     * framing is saved and switched for the proxy type before its first request goes out. Without
     * a proxy the session starts at once.
     */
    public void startNegotiation(CryptoException exception) {
        if (exception != null) {
            onStatus(StringPool.formatTriple(4068, 25, 127), exception);
            setPending(exception);
            handleError(exception);
            return;
        }
        notifyClosed0();
        closeLog();
        if (logFileName.length() > 0) {
            try {
                // The log is opened in append mode, so successive connections add to the same
                // file.
                logStream = new FileOutputStream(logFileName, true);
            } catch (IOException e) {
                throw new CryptoException(303, StringPool.lookup(401, 45, 57));
            }
        }
        DataBuffer log = logBuffer;
        if (log != null) {
            log.clear();
        }
        try {
            if (proxySettings != null && proxySettings.proxyType != 0 && proxySettings.enabled) {
                savedLineMode = transport.lineMode;
                savedDelimiter = transport.delimiter;
                transport.setLineMode(false);
                switch (proxySettings.proxyType) {
                case 1:
                    // Type 1 reads the reply split on LF, starting with no stored header line.
                    transport.setDelimiter(Constants.LF_BYTES);
                    lineBuffer.clear();
                    headerBytes = null;
                    sendHttpHeadersRaw();
                    break;
                case 2:
                    transport.setDelimiter(Constants.EMPTY_BYTES);
                    // SOCKS4-style replies are 8 bytes, so the packet size matches.
                    transport.setMaxPacket(8);
                    sendSocks4Connect();
                    break;
                case 3:
                    protocolStep = 1;
                    transport.setDelimiter(Constants.EMPTY_BYTES);
                    transport.setMaxPacket(2);
                    // SOCKS5 greeting: version 5 offering two methods, 0 (no authentication) and 2
                    // (username and password); the method choice reply is 2 bytes, hence the
                    // packet size.
                    sendRaw(new byte[]{5, 2, 0, 2});
                    break;
                case 4:
                case 5:
                    transport.setLineMode(true);
                    lineBuffer.clear();
                    headerBytes = null;
                    sendHttpProxyRequest();
                    break;
                case 8:
                    transport.setLineMode(true);
                    lineBuffer.clear();
                    headerBytes = null;
                    dg.reset();
                    sendHttpHeaders();
                    break;
                case 10:
                    transport.setDelimiter(Constants.EMPTY_BYTES);
                    transport.setMaxPacket(8);
                    sendHttpConnectRequest();
                    break;
                default:
                    break;
                }
            } else {
                startSession();
            }
        } catch (CryptoException e) {
            setPending(e);
            if (connectMode == 1) {
                state = 0;
            }
            try {
                transport.openOrClose(false, false);
            } catch (CryptoException ce) {
            }
        }
    }

    /**
     * Checks the reply to a SOCKS4-style request; byte 1 equal to 90 grants the connection and
     * starts the session. Other codes raise error 118 with the table text, or a fixed text when
     * code minus 90 falls outside the table.
     */
    public final void processResponse(byte[] buffer) {
        if (buffer[1] == 90) {
            startSession();
            return;
        }
        String errorString;
        try {
            errorString = (int) buffer[1] + ": " + SOCKS4_REPLY_TEXT[buffer[1] - 90];
        } catch (ArrayIndexOutOfBoundsException e) {
            errorString = (int) buffer[1] + StringPool.formatTriple(3823, 13, 75);
        }
        throw new CryptoException(118, StringPool.formatTriple(3836, 16, 61) + errorString + ".");
    }

    /**
     * Runs the authenticated HTTP proxy exchange (types 4 and 5). Step 1 reads the status line,
     * step 2 the headers of a 401/407 reply, steps 3 and 6 skip its body or chunks, and the code
     * after the switch sends the second request; step 4 checks its status and step 5 skips headers
     * until a blank line starts the session.
     */
    public final void handleLine(byte[] buffer, boolean lineMode) {
        if (inputBuffer.count == 0) {
            inputBuffer.assign(buffer);
        } else {
            inputBuffer.append(buffer);
        }
        // An unfinished line stays in inputBuffer until the transport delivers its end.
        if (!lineMode && transport.lineMode) {
            return;
        }
        switch (protocolStep) {
        case 1: {
            String responseLine = inputBuffer.asText();
            int spacePos1 = responseLine.indexOf(" ") + 1;
            int spacePos2 = responseLine.indexOf(" ", spacePos1);
            String responseCodeStr = responseLine.substring(spacePos1, spacePos2);
            String responseTextPart = responseLine.substring(spacePos2 + 1);
            int statusCode = Integer.parseInt(responseCodeStr.trim());
            // 401 and 407 lead to the challenge exchange, a 2xx reply skips straight to the
            // headers, and other codes close the connection and raise error 118.
            if (statusCode != 401 && statusCode != 407 && responseCodeStr.charAt(0) != '2') {
                connectOrClose(false, false);
                onEvent(118, responseLine);
                throw new CryptoException(118, StringPool.formatTriple(3481, 82, 93) + statusCode + " "
                                           + responseTextPart);
            }
            inputBuffer.clear();
            protocolStep = responseCodeStr.charAt(0) == '2' ? 5 : 2;
            return;
        }
        case 2: {
            String responseLine = inputBuffer.asText();
            String headerNameStr = ChallengeUtils.headerName(responseLine);
            String headerValueStr = ChallengeUtils.headerValue(responseLine);
            if (headerNameStr.equalsIgnoreCase(StringPool.formatTriple(3563, 14, 31))) {
                contentLength = Integer.parseInt(headerValueStr.trim());
                bytesRead = 0;
            } else if (headerNameStr.equalsIgnoreCase(StringPool.formatTriple(3577, 18, 121))) {
                String method = getRequestMethod();
                // The challenge value starts with the scheme word and a space, so the rest is kept
                // as the token; a value no longer than that is ignored.
                if (headerValueStr.length() > method.length() + 1) {
                    lineBuffer.assign(ByteUtil.encodeWithCharset(headerValueStr.substring(method.length() + 1),
                                                                 lineBuffer.charset));
                }
            } else if (headerNameStr.equalsIgnoreCase(StringPool.formatTriple(3595, 17, 40))
                       && headerValueStr.length() > 0
                       && headerValueStr.equalsIgnoreCase(StringPool.formatTriple(3612, 7, 30))) {
                chunked = true;
            }
            // A blank line ends the headers: chunked bodies go to chunk-size lines, others switch
            // to raw reads so step 3 can count body bytes.
            if (lineMode && buffer.length == 0) {
                protocolStep = chunked ? 6 : 3;
                if (protocolStep == 3) {
                    transport.setDelimiter(Constants.EMPTY_BYTES);
                    transport.setLineMode(false);
                }
            }
            inputBuffer.clear();
            // With no body the second request is sent at once through the code after the switch.
            if (protocolStep == 3 && contentLength == 0) {
                break;
            }
            return;
        }
        case 3:
            break;
        case 4: {
            String responseLine = inputBuffer.asText();
            int spacePos1 = responseLine.indexOf(" ") + 1;
            int spacePos2 = responseLine.indexOf(" ", spacePos1);
            String responseCodeStr = responseLine.substring(spacePos1, spacePos2);
            String responseTextPart = responseLine.substring(spacePos2 + 1);
            if (responseCodeStr.charAt(0) != '2') {
                connectOrClose(false, false);
                onEvent(118, lineBuffer.asText());
                throw new CryptoException(118, StringPool.formatTriple(3676, 91, 25) + responseCodeStr + " "
                                           + responseTextPart);
            }
            inputBuffer.clear();
            protocolStep = 5;
            return;
        }
        case 5:
            inputBuffer.clear();
            if (lineMode && buffer.length == 0) {
                transport.setLineMode(savedLineMode);
                transport.setDelimiter(savedDelimiter);
                startSession();
            }
            return;
        case 6:
            if (inputBuffer.count > 0) {
                // The chunk size is hex: "1a" gives 26 bytes to skip in step 3.
                contentLength = Integer.parseInt(inputBuffer.asText().trim(), 16);
                bytesRead = 0;
                protocolStep = 3;
                transport.setDelimiter(Constants.EMPTY_BYTES);
                transport.setLineMode(false);
            }
            inputBuffer.clear();
            return;
        default:
            return;
        }
        // Counts body bytes; once the chunk or body is done the transport returns to CRLF lines.
        bytesRead = bytesRead + inputBuffer.count;
        inputBuffer.clear();
        if (bytesRead >= contentLength) {
            transport.setDelimiter(Constants.CRLF_BYTES);
            transport.setLineMode(true);
            // For chunked bodies a nonzero chunk is followed by another size line; the 0-size
            // chunk ends the body.
            if (chunked && contentLength > 0) {
                protocolStep = 6;
                return;
            }
            String method = getRequestMethod();
            // The same NTLM engine answers the stored challenge, and the second request carries
            // that answer; counters are cleared for the next reply.
            String verb = runSslCommand(method, proxySettings.user, proxySettings.proxyUser, this.host, lineBuffer.asText());
            sendRaw((StringPool.formatTriple(3619, 8, 106) + this.host + ":" + port + " " + HTTP_VERSION + "\r\n"
                     + StringPool.formatTriple(3627, 21, 54) + getRequestMethod() + " " + verb + "\r\n"
                     + StringPool.formatTriple(3648, 28, 57) + "\r\n" + proxyAuthHeader() + "\r\n").getBytes());
            chunked = false;
            contentLength = 0;
            bytesRead = 0;
            protocolStep = 4;
        }
    }

    /**
     * Platform path: the handler's size, or 4032 with no handler; filter path: bufferSize2.
     */
    public int getBufferSize() {
        if (!usesTlsHandshake()) {
            return sslHandler != null ? sslHandler.bufferSize : 4032;
        }
        return bufferSize2;
    }

    public void setReceiveBufferSize(int size) {
        synchronized (lock) {
            transport.setReceiveBufferSize(size);
        }
    }

    /**
     * Public connect (true) or disconnect (false). A connect is refused while connecting or
     * connected. A call is timed when sendRetry is positive, or for a connect when retryBytes is;
     * if no timed wait is already recorded, one is entered here and undone in finally, restoring
     * the owner thread if it was waiting.
     */
    public void setConnected(boolean connect) {
        synchronized (lock) {
            boolean timed = sendRetry > 0 || (connect && retryBytes > 0);
            boolean waitEntered = timed && lastModeTime == 0L;
            if (connect) {
                if (state == 1) {
                    throw new CryptoException(1105, StringPool.formatTriple(2579, 81, 61));
                }
                if (state == 2) {
                    throw new CryptoException(104, StringPool.formatTriple(2660, 80, 21));
                }
                if (waitEntered) {
                    enterWait();
                } else {
                    // An untimed connect clears handshakeStep directly; enterWait does the same on
                    // the timed path.
                    handshakeStep = 0;
                }
            }
            try {
                connectOrClose(connect, timed);
            } finally {
                if (waitEntered) {
                    lastModeTime = 0L;
                    if (waiting) {
                        restoreThread();
                    }
                }
            }
        }
    }

    public void setInitialBytes(byte[] bytes) {
        synchronized (lock) {
            // The normalized bytes become the delimiter now when connected; otherwise startSession
            // installs them.
            byte[] copy = initialBytes = ByteUtil.toSafeBytes(bytes);
            if (state == 2) {
                transport.setDelimiter(copy);
            }
        }
    }

    public String getRemoteHost() {
        synchronized (lock) {
            // While connected and a BIND reply set remoteHost, that address is returned; otherwise
            // the transport's local address.
            return state == 2 && remoteHost.length() > 0 ? remoteHost : transport.getLocalAddress();
        }
    }

    public boolean isKeepAlive() {
        return transport.keepAlive;
    }

    /**
     * Pops the previous owner thread off ownerStack; when none is left the owner becomes null and
     * parked events are dispatched right here.
     */
    public void restoreThread() {
        if (ownerStack.size() > 0) {
            Vector stack = ownerStack;
            owner = (Thread) stack.elementAt(stack.size() - 1);
            ownerStack.removeElementAt(ownerStack.size() - 1);
        } else {
            owner = null;
        }
        if (owner == null) {
            callbacks.dispatch();
        }
    }

    public void setReadTimeout(int timeout) {
        synchronized (lock) {
            transport.setSocketTimeout(timeout);
        }
    }

    /**
     * Refused unless state is 0 or 3; the value also goes to the transport as its proxy host, with
     * null as "".
     */
    public void setRemoteHost(String value) {
        synchronized (lock) {
            if (state != 0 && state != 3) {
                throw new CryptoException(107, StringPool.formatTriple(2297, 70, 45));
            }
            this.remoteHost = value;
            transport.setProxyHost(ByteUtil.nullToEmpty(value));
        }
    }

    public void setKeepAlive(boolean enabled) {
        synchronized (lock) {
            transport.setKeepAlive(enabled);
        }
    }

    public boolean preferIpv4() {
        return transport.preferIpv4;
    }

    public void setBufferSize(int size) {
        synchronized (lock) {
            // Stored for startSession and applied to the transport immediately.
            maxChunk = size;
            transport.setMaxPacket(size);
        }
    }

    /**
     * The list always goes into domainName2; on the platform path it is also applied to the
     * handler, which is created if needed.
     */
    public void setCipherSuites(String suites) {
        if (!usesTlsHandshake() && ensureSslConnection()) {
            sslHandler.setCipherSuites(suites);
        }
        domainName2 = suites;
    }

    public void setLineMode(boolean enabled) {
        synchronized (lock) {
            lineMode = enabled;
            // With autoHandshake, enabling line mode pauses reading until readResponse.
            if (enabled && autoHandshake) {
                setReadEnabled(false);
            }
            if (state == 2) {
                transport.setLineMode(enabled);
            }
        }
    }

    /**
     * Builds an extra header line from proxySettings.proxyAuthorizationStr, or "" when it is
     * empty, for every proxy request that adds it.
     */
    public final String proxyAuthHeader() {
        String key = proxySettings.proxyAuthorizationStr;

        if (!ByteUtil.isNullOrEmpty(key)) {
            return StringPool.formatTriple(2885, 12, 41) + key + "\r\n";
        }
        return "";
    }

    public boolean isProxyEngaged() {
        return isProxyActive();
    }

    /**
     * Refused unless state is 0 or 3.
     */
    public void setLocalPort(int portNumber) {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new CryptoException(106, StringPool.formatTriple(2367, 70, 36));
            }
            this.transport.setLocalPort(portNumber);
        }
    }

    /**
     * Refused unless state is 0 or 3; null is stored as "".
     */
    public void setHost(String host) {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new CryptoException(101, StringPool.formatTriple(2437, 71, 53));
            }
            this.host = ByteUtil.nullToEmpty(host);
        }
    }

    public void setSecureFlag(boolean enabled) {
        secureFlag = enabled;
    }

    /**
     * Waits, then disconnects a connected session whose last activity lies more than recordedTime
     * × timeUnit milliseconds back; with 30 and 1000 that is 30000 ms after lastTime. On the owner
     * thread parked events and waiters are serviced even when the wait throws.
     */
    @Override
    public void waitMillis(int millis) {
        try {
            super.waitMillis(millis);
            if (recordedTime > 0 && lastTime > 0L && isConnected()
                && lastTime + recordedTime * timeUnit - System.currentTimeMillis() <= 0L) {
                connectOrClose(false, false);
            }
        } finally {
            if (Thread.currentThread() == this.owner) {
                this.callbacks.dispatch();
                flushWaiters();
            }
        }
    }

    public void notifyError(int code, String message) {
        if (macProvider != null) {
            ((SecureChannel) macProvider).reportError(code, message);
        }
    }

    /**
     * Reports a closed or lost session: off the owner thread as event 5, otherwise by resetting
     * handshakeStep and state to 0, unlocking the proxy settings and reporting the code, or 0 and
     * "OK", through notifyError.
     */
    public void reportError2(CryptoException ex) {
        if (this.owner != null && Thread.currentThread() != this.owner) {
            this.callbacks.eventType = 5;
            this.callbacks.error = ex;
            awaitDispatch();
            return;
        }
        this.handshakeStep = 0;
        this.state = 0;
        if (this.proxySettings != null) {
            this.proxySettings.locked = false;
        }
        this.onStatus(StringPool.formatTriple(4553, 25, 83), ex);
        int code = 0;
        String description;
        if (ex != null) {
            code = ex.code;
            description = ex.getMessage();
        } else {
            description = "OK";
        }
        this.notifyError(code, description);
    }

    /**
     * Receives raw proxy reply bytes; does nothing unless overridden.
     */
    public void onBytes(byte[] buffer) {
    }

    /**
     * Runs the digest exchange for proxy type 8. Step 1 reads the status line, step 2 the 401/407
     * headers, steps 3 and 7 skip the body or chunks, step 4 sends the digest request and step 5
     * checks its status; a 2xx reply at step 1 or 5 restores framing and starts the session.
     */
    public final void processInput(byte[] buffer, boolean lineMode) {
        if (inputBuffer.count == 0) {
            inputBuffer.assign(buffer);
        } else {
            inputBuffer.append(buffer);
        }
        if (!lineMode && transport.lineMode) {
            return;
        }
        switch (protocolStep) {
        case 1: {
            String responseLine = inputBuffer.asText();
            int spacePos1 = responseLine.indexOf(" ") + 1;
            int spacePos2 = responseLine.indexOf(" ", spacePos1);
            String responseCodeStr = responseLine.substring(spacePos1, spacePos2);
            String responseTextPart = responseLine.substring(spacePos2 + 1);
            int statusCode = Integer.parseInt(responseCodeStr.trim());
            if (statusCode != 401 && statusCode != 407 && responseCodeStr.charAt(0) != '2') {
                connectOrClose(false, false);
                onEvent(118, responseLine);
                throw new CryptoException(118, StringPool.formatTriple(3113, 84, 34) + statusCode + " "
                                           + responseTextPart);
            }
            inputBuffer.clear();
            if (responseCodeStr.charAt(0) != '2') {
                protocolStep = 2;
            } else {
                protocolStep = 6;
                transport.setLineMode(savedLineMode);
                transport.setDelimiter(savedDelimiter);
                startSession();
            }
            break;
        }
        case 2: {
            String responseLine = inputBuffer.asText();
            // A blank line ends the headers: chunked bodies move to chunk-size lines, other bodies
            // are read raw, and with no body step 4 runs at once through the recursive call.
            if (responseLine.length() == 0) {
                if (chunked) {
                    protocolStep = 7;
                    break;
                }
                protocolStep = 3;
                transport.setLineMode(false);
                transport.setDelimiter(Constants.EMPTY_BYTES);
                if (contentLength == 0) {
                    protocolStep = 4;
                    processInput(Constants.EMPTY_BYTES, false);
                    return;
                }
            }
            String headerNameStr = ChallengeUtils.headerName(responseLine);
            String headerValueStr = ChallengeUtils.headerValue(responseLine);

            if (headerNameStr.equalsIgnoreCase(StringPool.formatTriple(3197, 14, 85))) {
                contentLength = Integer.parseInt(headerValueStr.trim());
                bytesRead = 0;
                chunked = false;
            } else if (headerNameStr.equalsIgnoreCase(StringPool.formatTriple(3211, 18, 22))) {
                // Only values starting with the expected scheme word are parsed as the digest
                // challenge.
                if (headerValueStr.toLowerCase().trim().startsWith(StringPool.formatTriple(3229, 6, 102))) {
                    dg.parseChallenge(headerValueStr);
                }
            } else if (headerNameStr.equalsIgnoreCase(StringPool.formatTriple(3235, 17, 10))
                       && headerValueStr.length() > 0
                       && headerValueStr.equalsIgnoreCase(StringPool.formatTriple(3252, 7, 93))) {
                chunked = true;
            }
            break;
        }
        // Adds each raw read to bytesRead; an unchunked body moves on to step 4 once the count
        // reaches contentLength, a finished chunk returns to size lines at step 7.
        case 3: {
            int read = bytesRead + buffer.length;
            bytesRead = read;
            if (!chunked && read < contentLength) {
                break;
            }
            if (chunked) {
                if (read < contentLength) {
                    bytesRead = read + 2;
                } else {
                    protocolStep = 7;
                }
                break;
            }
            protocolStep = 4;
        }
        // the whole body has been read, so the digest request follows
        case 4: {
            // Credentials come from the proxy user and password, and the request uses
            // proxySettings.resource with an empty body; protocolStep 5 then expects the second
            // status line.
            dg.setCredentials(proxySettings.user, proxySettings.proxyUser);
            dg.setRequest(StringPool.formatTriple(3291, 7, 90), proxySettings.resource, Constants.EMPTY_BYTES);
            String dgValue = dg.buildAuthorization();
            sendRaw((StringPool.formatTriple(3298, 8, 91) + this.host + ":" + port + " " + HTTP_VERSION + "\r\n"
                     + StringPool.formatTriple(3306, 17, 33) + "\r\n"
                     + StringPool.formatTriple(3323, 28, 81) + "\r\n"
                     + StringPool.formatTriple(3351, 16, 12) + "\r\n"
                     + StringPool.formatTriple(3367, 21, 94) + dgValue + "\r\n"
                     + proxyAuthHeader() + "\r\n").getBytes());
            protocolStep = 5;
            break;
        }
        case 5: {
            String responseLine = inputBuffer.asText();
            int spacePos1 = responseLine.indexOf(" ") + 1;
            int spacePos2 = responseLine.indexOf(" ", spacePos1);
            String responseCodeStr = responseLine.substring(spacePos1, spacePos2);
            String responseTextPart = responseLine.substring(spacePos2 + 1);
            // Any non-2xx answer to the digest request closes the connection and raises error 118.
            if (responseCodeStr.charAt(0) != '2') {
                connectOrClose(false, false);
                onEvent(118, lineBuffer.asText());
                throw new CryptoException(118, StringPool.formatTriple(3388, 93, 76) + responseCodeStr
                                           + " " + responseTextPart);
            }
            inputBuffer.clear();
            protocolStep = 6;
            transport.setLineMode(savedLineMode);
            transport.setDelimiter(savedDelimiter);
            startSession();
            break;
        }
        case 7:
            try {
                // Hex chunk size: 0 ends the body, switches to raw reads and sets step 4, so the
                // digest request goes out on the next delivered data; a size that does not parse
                // raises error 118.
                int size = contentLength = Integer.parseInt(inputBuffer.asText().trim(), 16);
                bytesRead = 0;
                if (size == 0) {
                    transport.setLineMode(false);
                    transport.setDelimiter(Constants.EMPTY_BYTES);
                    protocolStep = 4;
                    break;
                }
                protocolStep = 3;
                break;
            } catch (Exception e) {
                throw new CryptoException(118, StringPool.formatTriple(3259, 32, 86) + CryptoException.messageOf(e));
            }
        default:
            break;
        }
        inputBuffer.clear();
    }

    public void setWriteTimeout(int timeout) {
        synchronized (lock) {
            transport.setReadTimeout(timeout);
        }
    }

    public void setRemoteDns(boolean enabled) {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new CryptoException(211, StringPool.formatTriple(1764, 45, 32));
            }
            this.useRemoteDns = enabled;
        }
    }

    public final byte[] encodeAddress(String addr) {
        StringTokenizer parts = new StringTokenizer(addr, ".");
        byte[] result = new byte[5];
        result[0] = 1;

        int idx = 1;

        while (parts.hasMoreTokens()) {
            if (idx <= 4) {
                try {
                    result[idx++] = (byte) Integer.parseInt(parts.nextToken().trim());
                } catch (NumberFormatException nfe) {
                    idx = 6;
                    break;
                }
            } else {
                idx = 6;
                break;
            }
        }
        // Anything that is not a dotted IPv4 address is sent as a length-prefixed host name.
        if (idx == 1 || idx == 6) {
            byte length = (byte) addr.length();
            result = new byte[length + 2];
            result[0] = (byte) 0x03;
            result[1] = length;
            System.arraycopy(ByteUtil.getBytesDefault(addr), 0, result, 2, length);
        }
        return result;
    }

    /**
     * Sets bit 2 of tlsMode when both 0x1000 and 0x2000 are set in size (12288 sets it, 4096
     * clears it), passes the size to the platform handler on that path, and stores it for the
     * filter path.
     */
    public void setBufferLimit(int size) {
        this.tlsMode = (size & 12288) == 12288 ? this.tlsMode | 2 : this.tlsMode & ~2;
        if (this.usesTlsHandshake() == false) {
            if (ensureSslConnection() == true) {
                sslHandler.bufferSize = size;
            }
        }
        this.bufferSize2 = size;
    }

    /**
     * Platform path also needs an SSL socket in the handler; both paths need handshakeStep 3.
     */
    public boolean isReady() {
        boolean isReady = false;
        if (usesTlsHandshake() == true) {
            isReady = this.handshakeStep == 3;
        } else {
            isReady = this.handshakeStep == 3
                      && sslHandler != null
                      && sslHandler.sslSocket != null;
        }
        return isReady;
    }

    /**
     * Enters and leaves the lock monitor without doing anything else inside it.
     */
    public void notifyAll2() {
        synchronized (lock) {
        }
    }

    /**
     * Mode 0 is stored as 1, so it starts TLS right after connecting like mode 1; other values are
     * copied unchanged.
     */
    public void saveProtocolMode() {
        int mode = this.protocolMode;
        savedProtocolMode = mode == 0 ? 1 : mode;
    }

    /**
     * Creates the platform handler if needed and stores the minimum strength there; getMinStrength
     * reports 0 without a handler.
     */
    public void setMinStrength(int minimumBitStrength) {
        if (ensureSslConnection() == true) {
            sslHandler.minStrength = minimumBitStrength;
        }
    }

    public void setStatusMessage(String text) {
        synchronized (lock) {
            this.fireSSLStatus(text);
        }
    }

    /**
     * Tells the channel owner, when there is one, that the connection counts as up; the
     * transport's drainBuffer callback decides when.
     */
    public final void notifyClosed() {
        if (macProvider != null) {
            ((SecureChannel) macProvider).onClosed();
        }
    }

    public int getMinStrength() {
        return sslHandler != null ? sslHandler.minStrength : 0;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * A proxy is used only when settings exist, the type is nonzero and connectOrClose left it
     * enabled after the bypass check.
     */
    public boolean isProxyActive() {
        return proxySettings != null
               && proxySettings.proxyType != 0
               && proxySettings.enabled == true;
    }

    /**
     * Produces the NTLM token for an HTTP proxy. The engine is created once and its reserved
     * settings refreshed on every call; the fifth argument is encoded to bytes and passed with the
     * others to generateResponse. The result is encoded with mode 1 and CRLFs removed so it fits
     * one header line; null gives "" and failures become code 0 errors.
     */
    public String runSslCommand(String nonce,
                                String realm,
                                String workstationName,
                                String hostName,
                                String charsetName) {
        if (ntlm == null) {
            ntlm = new NtlmEngine(false, useNtlm2, ntlmFlag);
            ntlm.useV2 = traceEnabled;
            ntlm.targetInfo = usesTlsHandshake()
                              ? lastServerCert : sslHandler != null ? sslHandler.outputCipher : null;
        }
        ntlm.reserved1 = reserved1;
        ntlm.reserved2 = reserved2;
        ntlm.reserved3 = reserved3;
        ntlm.reservedFlag = reservedFlag;
        try {
            ntlm.useNtResponse = ntResponse;
            byte[] rawBytes = ByteUtil.encodeStringBytes(ByteUtil.stringToBytesCharset(charsetName));
            byte[] resultBytes = ntlm.generateResponse(nonce, realm, userName, workstationName,
                                                       hostName, rawBytes);

            if (resultBytes == null) {
                return "";
            }
            return ByteUtil.decodeText(ByteUtil.encodeWithMode(1, resultBytes))
                           .replaceAll("\r\n", "");
        } catch (Exception e) {
            throw new CryptoException(0, CryptoException.messageOf(e));
        }
    }

    /**
     * Gets or sets one named option: a bare argument returns the current value as text, otherwise
     * the value is applied and "" is returned. Names not matched here go to the superclass, and
     * setters that check state may throw.
     */
    @Override
    public String processOption(ArgumentStream info) {
        if (info.matchesName(StringPool.formatTriple(373, 6, 40))) {
            if (info.bare) {
                return userName;
            } else {
                userName = info.value;
            }
        } else if (info.matchesName(StringPool.formatTriple(379, 14, 89))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(transport.bindLocal).toString();
            } else {
                transport.bindLocal = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(393, 9, 91))) {
            if (info.bare) {
                return this.getRemoteHost();
            } else {
                setRemoteHost(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(402, 9, 48))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.getTimeoutValue()).toString();
            } else {
                setLocalPort(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(411, 12, 30))) {
            if (info.bare) {
                return ByteUtil.bytesToString(this.payload);
            } else {
                byte[] value = info.value.getBytes();

                setPayload(value, 0, value == null ? 0 : value.length);
            }
        } else if (info.matchesName(StringPool.formatTriple(423, 16, 91))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.useRemoteDns).toString();
            } else {
                this.setRemoteDns(info.getBoolean());
            }
        } else if (info.matchesName(StringPool.formatTriple(439, 14, 70))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.lineMode).toString();
            } else {
                setLineMode(info.getBoolean());
            }
        } else if (info.matchesName(StringPool.formatTriple(453, 10, 39))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(transport.tcpNoDelay).toString();
            } else {
                setNoDelay(info.getBoolean());
            }
        } else if (info.matchesName(StringPool.formatTriple(463, 12, 60))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(transport.receiveBufferSize).toString();
            } else {
                this.setReceiveBufferSize(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(475, 13, 9))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(transport.sendBufferSize).toString();
            } else {
                setSendBufferSize(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(488, 13, 83))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(maxChunk).toString();
            } else {
                setBufferSize(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(501, 23, 9))) {
            if (info.bare) {
                return new StringBuilder().append("").append(false).toString();
            } else {
                info.getBoolean();
                this.notifyAll2();
            }
        } else if (info.matchesName(StringPool.formatTriple(524, 38, 6))
                   || info.matchesName(StringPool.formatTriple(562, 32, 93))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.eventsEnabled).toString();
            } else {
                this.eventsEnabled = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(594, 24, 118))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.useSsl).toString();
            } else {
                this.useSsl = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(618, 7, 16))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.preferIpv4()).toString();
            } else {
                // Value "2" asks the transport to choose the address family itself; other values
                // set the IPv4 preference.
                if (info.value.trim().equals("2")) {
                    info.getInt();
                    transport.selectAddressFamily();
                } else {
                    boolean value = info.getBoolean();

                    transport.preferIpv4 = value;
                }
            }
        } else if (info.matchesName(StringPool.formatTriple(625, 15, 17))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(transport.maxBytesPerSecond).toString();
            } else {
                setMaxBytesPerSecond(info.getLong());
            }
        } else if (info.matchesName(StringPool.formatTriple(640, 20, 3))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.proxyEnabled).toString();
            } else {
                this.proxyEnabled = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(660, 24, 5))) {
            if (info.bare) {
                return this.protocolName;
            } else {
                this.protocolName = TlsHandshake.validateSignatureAlgorithms(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(684, 13, 50))) {
            if (info.bare) {
                return this.alpnText;
            } else {
                this.alpnText = info.value;
            }
        } else if (info.matchesName(StringPool.formatTriple(697, 13, 49))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(ByteUtil.decodeBytesToString(this.tlsBytes)).toString();
            } else {
                this.tlsBytes = ByteUtil.encodeWrapped(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(710, 15, 30))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.allowLegacy).toString();
            } else {
                this.allowLegacy = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(725, 19, 67))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(
                        usesTlsHandshake()
                        ? this.tls12Allowed : this.allowLegacy2).
                        toString();
            } else {
                // The same option sets tls12Allowed on the filter path and allowLegacy2 on the
                // platform path.
                boolean value = info.getBoolean();

                if (usesTlsHandshake() == true) {
                    this.tls12Allowed = value;
                } else {
                    this.allowLegacy2 = value;
                }
            }
        } else if (info.matchesName(StringPool.formatTriple(744, 11, 26))
                   || info.matchesName(StringPool.formatTriple(755, 18, 64))) {
            if (info.bare) {
                return sslHandler != null ? sslHandler.protocol : SslConnection.DEFAULT_PROTOCOL;
            } else {
                // "*" maps to SslConnection.DEFAULT_PROTOCOL and null to ""; the context reloads
                // only when the protocol actually changes.
                String value = info.value;

                if (ensureSslConnection() == true) {
                    SslConnection conn = sslHandler;
                    String previous = conn.protocol;

                    if (value == null) {
                        value = "";
                    }
                    conn.protocol = value;
                    if (value.equals("*")) {
                        conn.protocol = SslConnection.DEFAULT_PROTOCOL;
                    }
                    if (!conn.protocol.equals(previous)) {
                        conn.reloadContext();
                    }
                }
            }
        } else if (info.matchesName(StringPool.formatTriple(773, 24, 73))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(sslHandler != null
                        ? sslHandler.strictMode : false).toString();
            } else {
                boolean value = info.getBoolean();

                if (ensureSslConnection() == true) {
                    sslHandler.strictMode = value;
                }
            }
        } else if (info.matchesName(StringPool.formatTriple(797, 28, 76))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.getUseEnabledSuites()).toString();
            } else {
                boolean value = info.getBoolean();

                if (ensureSslConnection() == true) {
                    sslHandler.useEnabledSuites = value;
                }
            }
        } else if (info.matchesName(StringPool.formatTriple(825, 22, 41))) {
            if (info.bare) {
                return this.getCipherSuites();
            } else {
                setCipherSuites(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(847, 15, 92))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.allowTls13).toString();
            } else {
                this.allowTls13 = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(862, 11, 51))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.getAuthType()).toString();
            } else {
                setCharsetMode(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(873, 17, 119))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(getMinStrength()).toString();
            } else {
                setMinStrength(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(890, 19, 108))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(getBufferSize()).toString();
            } else {
                setBufferLimit(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(909, 13, 59))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.isClient).toString();
            } else {
                this.isClient = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(922, 21, 90))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.strictHost).toString();
            } else {
                this.strictHost = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(943, 19, 45))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.trustAll).toString();
            } else {
                this.trustAll = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(962, 22, 85))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.allowRenegotiation).toString();
            } else {
                this.allowRenegotiation = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(984, 18, 101))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.ntlmFlag).toString();
            } else {
                this.ntlmFlag = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1002, 18, 46))) {
            // Proxy options create the settings object on demand so they can be set before any
            // other proxy configuration.
            if (proxySettings == null) {
                proxySettings = new ConnectionSettings();
            }
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.proxySettings.autoDetect).toString();
            } else {
                this.proxySettings.setAutoDetect(info.getBoolean());
            }
        } else if (info.matchesName(StringPool.formatTriple(1020, 12, 101))) {
            if (proxySettings == null) {
                proxySettings = new ConnectionSettings();
            }
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.proxySettings.proxyType).toString();
            } else {
                this.proxySettings.setProxyType(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(1032, 12, 58))) {
            if (proxySettings == null) {
                proxySettings = new ConnectionSettings();
            }
            if (info.bare) {
                return proxySettings.proxyHost;
            } else {
                proxySettings.setProxyHost(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(1044, 12, 117))) {
            if (proxySettings == null) {
                proxySettings = new ConnectionSettings();
            }
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.proxySettings.proxyPort).toString();
            } else {
                this.proxySettings.setProxyPort(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(1056, 12, 18))) {
            if (proxySettings == null) {
                proxySettings = new ConnectionSettings();
            }
            if (info.bare) {
                return proxySettings.user;
            } else {
                proxySettings.setUser(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(1068, 16, 56))) {
            if (proxySettings == null) {
                proxySettings = new ConnectionSettings();
            }
            if (info.bare) {
                return proxySettings.proxyUser;
            } else {
                proxySettings.setProxyUser(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(1084, 21, 73))) {
            if (proxySettings == null) {
                proxySettings = new ConnectionSettings();
            }
            if (info.bare) {
                return proxySettings.authorization;
            } else {
                proxySettings.setAuthorization(info.value);
            }
        } else if (info.matchesName(StringPool.formatTriple(1105, 24, 41))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.verbose).toString();
            } else {
                this.verbose = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1129, 13, 99))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.useNtlm2).toString();
            } else {
                this.useNtlm2 = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1142, 11, 10))) {
            if (info.bare) {
                return this.domainName;
            } else {
                this.domainName = info.value;
            }
        } else if (info.matchesName(StringPool.formatTriple(1153, 12, 5))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.isKeepAlive()).toString();
            } else {
                this.setKeepAlive(info.getBoolean());
            }
        } else if (info.matchesName(StringPool.formatTriple(1165, 13, 41))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.getReadTimeout()).toString();
            } else {
                this.setReadTimeout(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(1178, 17, 79))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.getWriteTimeout()).toString();
            } else {
                this.setWriteTimeout(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(1195, 10, 112))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.getSocketTimeout()).toString();
            } else {
                this.setSocketTimeout(info.getInt());
            }
        } else if (info.matchesName(StringPool.formatTriple(1205, 6, 64))) {
            if (info.bare) {
                return StringBuilderFactory.newBuilder("").append(this.isLingerEnabled()).toString();
            } else {
                this.setLinger(info.getBoolean());
            }
        } else if (info.matchesName(StringPool.formatTriple(1211, 18, 65))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.ntResponse).toString();
            } else {
                this.ntResponse = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1229, 9, 2))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.isTraceEnabled()).toString();
            } else {
                this.setTraceEnabled(info.getBoolean());
            }
        } else if (info.matchesName(StringPool.formatTriple(1238, 21, 19))) {
            if (info.isBare()) {
                return this.reserved1;
            } else {
                this.reserved1 = info.getValueText();
            }
        } else if (info.matchesName(StringPool.formatTriple(1259, 13, 100))) {
            if (info.isBare()) {
                return this.reserved2;
            } else {
                this.reserved2 = info.getValueText();
            }
        } else if (info.matchesName(StringPool.formatTriple(1272, 20, 6))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.reservedFlag).toString();
            } else {
                this.reservedFlag = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1292, 11, 121))) {
            if (info.isBare()) {
                return this.reserved3;
            } else {
                this.reserved3 = info.getValueText();
            }
        } else if ((info.matchesName(StringPool.formatTriple(1303, 11, 100))
                    || info.matchesName(StringPool.formatTriple(1314, 12, 113)))
                   && info.isBare()) {
            // Returns the NTLM log only once the engine exists; otherwise the method returns "".
            if (ntlm != null) {
                return ntlm.getLog();
            }
        } else if (info.matchesName(StringPool.formatTriple(1326, 17, 116))) {
            if (info.isBare()) {
                return this.defaultCharset;
            } else {
                this.defaultCharset = info.getValueText();
            }
        } else if (info.matchesName(StringPool.formatTriple(1343, 17, 5))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.retryBytes).toString();
            } else {
                this.retryBytes = info.getInt();
            }
        } else if (info.matchesName(StringPool.formatTriple(1360, 15, 16))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.specialChars).toString();
            } else {
                this.specialChars = info.getValue();
            }
        } else if (info.matchesName(StringPool.formatTriple(1375, 24, 70))) {
            if (info.isBare()) {
                return this.clientName;
            } else {
                this.clientName = TlsHandshake.validateNames(info.getValueText());
            }
        } else if (info.matchesName(StringPool.formatTriple(1399, 19, 10))) {
            if (info.isBare()) {
                return this.shortNames;
            } else {
                this.shortNames = TlsHandshake.validateAgainstSet(info.getValueText(), true);
            }
        } else if (info.matchesName(StringPool.formatTriple(1418, 20, 54))) {
            if (info.isBare()) {
                return this.extendedNames;
            } else {
                this.extendedNames = TlsHandshake.validateAgainstSet(info.getValueText(), true);
            }
        } else if (info.matchesName(StringPool.formatTriple(1438, 20, 96))) {
            if (info.isBare()) {
                return this.cipherSpec;
            } else {
                this.cipherSpec = TlsHandshake.validateAgainstSet(info.getValueText(), false);
            }
        } else if (info.matchesName(StringPool.formatTriple(1458, 13, 119))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.debugFlag).toString();
            } else {
                this.debugFlag = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1471, 19, 34))) {
            if (info.isBare()) {
                return this.getStatusText();
            } else {
                this.setStatusText(info.getValue());
            }
        } else if (info.matchesName(StringPool.formatTriple(1490, 13, 80))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.isSecureFlag()).toString();
            } else {
                this.setSecureFlag(info.getBoolean());
            }
        } else if (info.matchesName(StringPool.formatTriple(1503, 16, 98))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.checkCerts).toString();
            } else {
                this.checkCerts = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1519, 22, 37))) {
            if (info.isBare()) {
                return StringBuilderFactory.newBuilder("").append(this.limitEnabled).toString();
            } else {
                this.limitEnabled = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1541, 7, 34))
                   || info.matchesName(StringPool.formatTriple(1548, 10, 116))) {
            if (info.isBare()) {
                return this.peerName;
            } else {
                this.peerName = info.getValue();
            }
        } else if (info.matchesName(StringPool.formatTriple(1558, 16, 115))) {
            if (info.isBare()) {
                return this.alias;
            } else {
                this.alias = info.getValue();
            }
        } else if (info.matchesName(StringPool.formatTriple(1574, 8, 73))
                   || info.matchesName(StringPool.formatTriple(1582, 11, 70))) {
            if (info.isBare()) {
                return "" + this.resumable;
            } else {
                this.resumable = info.getBoolean();
            }
        } else if (info.matchesName(StringPool.formatTriple(1593, 12, 87)) && info.isBare()) {
            return getHost();
        } else if (info.matchesName(StringPool.formatTriple(1605, 24, 38))) {
            if (info.isBare()) {
                return "" + this.isPaused();
            } else {
                this.setPaused(info.getBoolean());
            }
        } else if (info.isBare()
                   && (info.matchesName(StringPool.formatTriple(1629, 20, 89))
                       || info.matchesName(StringPool.formatTriple(1649, 19, 65))
                       || info.matchesName(StringPool.formatTriple(1668, 24, 50))
                       || info.matchesName(StringPool.formatTriple(1692, 20, 42))
                       || info.matchesName(StringPool.formatTriple(1712, 24, 85))
                       || info.matchesName(StringPool.formatTriple(1736, 28, 29)))) {
            // Read-only TLS details come from the platform handler or the transport's options
            // depending on the path; a missing key gives "".
            Hashtable properties = null;

            if (usesTlsHandshake() == false) {
                if (sslHandler != null) {
                    properties = sslHandler.getProperties();
                }
            }
            if (usesTlsHandshake() == true) {
                if (transport != null) {
                    properties = transport.getOptions();
                }
            }
            if (properties != null
                && properties.containsKey(info.getName())) {
                return (String) ChallengeUtils.lookup(properties, info.getName());
            } else {
                return "";
            }
        } else {
            return super.processOption(info);
        }
        return "";
    }

    /**
     * Passes an event code and message to the channel's transport, when both exist.
     */
    @Override
    public void onEvent(int code, String message) {
        if (macProvider != null) {
            Transport channel = ((SecureChannel) macProvider).transport;

            if (channel != null) {
                channel.sendMessage(code, message);
            }
        }
    }

    public void onLog(int level, String tag, String messageText) {
    }

    public void onData(int bytesWritten, byte[] requested) {
    }

    public void setMaxBytesPerSecond(long bytes) {
        synchronized (lock) {
            transport.maxBytesPerSecond = bytes;
        }
    }

    /**
     * The transport gets the same owner so its callbacks are marshalled the same way.
     */
    @Override
    public void setOwner(Object value) {
        super.setOwner(value);
        Constants connection = transport;
        if (connection != null) {
            connection.setOwner(value);
        }
    }

    public void onWarning(String callerClass, int errorCode, String description, String credentials) {
        if (macProvider != null) {
            ((SecureChannel) macProvider).onWarning(callerClass, errorCode, description);
        }
    }

    /**
     * Off the owner thread, and only with eventsEnabled, the status is parked as event 7;
     * otherwise it reaches onWarning with code 0 and "OK" or the error's code and message.
     */
    public void onStatus(String certificateDN, CryptoException ex) {
        if (eventsEnabled && owner != null
            && Thread.currentThread() != owner) {
            this.callbacks.eventType = 7;
            this.callbacks.extra = certificateDN;
            this.callbacks.error = ex;
            awaitDispatch();
            return;
        }
        if (ex == null) {
            this.onWarning(certificateDN, 0, "OK", "");
        } else {
            this.onWarning(certificateDN, ex.code, ex.getMessage(), "");
        }
    }

    /**
     * Handles a close notice for a socket. Off the owner thread it parks event 6 and then finishes
     * the close itself; on it, a notice for a socket the transport no longer uses is ignored, an
     * error is recorded and reported, and finishClose runs.
     */
    public void closeWith(CryptoException error, Object socketInstance,
                          Object hostCertDN) {
        if (this.owner != null && Thread.currentThread() != this.owner) {
            this.callbacks.eventType = 6;
            this.callbacks.error = error;
            this.callbacks.connectionKey = socketInstance;
            this.callbacks.extra = hostCertDN;
            awaitDispatch();
            finishClose(error, socketInstance, hostCertDN, false);
            return;
        }
        if (transport.socket != socketInstance) {
            return;
        }
        if (error != null) {
            this.setPending(error);
            this.onStatus(StringPool.formatTriple(4463, 22, 53), this.pendingError);
        } else {
            this.onStatus(StringPool.formatTriple(4485, 23, 84), this.pendingError);
        }
        finishClose(error, socketInstance, hostCertDN, false);
    }

    /**
     * Finishes an abnormal close for the current socket: a pending error disconnects; otherwise
     * the socket passed as the third argument, cast to Socket, replaces the transport's socket and
     * gets its options and a 2000 ms read timeout. handleError runs when connected or failed, and
     * handshakeStep 3 ends startSsl's wait.
     */
    public void finishClose(CryptoException error, Object sock, Object hostCertDN, boolean normalClose) {
        if (transport.socket != sock) {
            return;
        }
        if (normalClose == false) {
            if (this.pendingError != null) {
                try {
                    this.connectOrClose(false, false);
                } catch (CryptoException ce) {
                }
            }
            Socket socket = (Socket) hostCertDN;

            if (socket != null) {
                transport.replaceSocket(socket);
            }
            Exception targetLevelEx = null;

            if (this.pendingError == null) {
                if (socket != null) {
                    transport.applySocketOptions(socket, false);
                    try {
                        transport.setReaderEnabled(false);
                        socket.setSoTimeout(2000);
                    } catch (Exception tex) {
                        targetLevelEx = tex;
                    }
                }
            } else {
                try {
                    this.connectOrClose(false, false);
                } catch (CryptoException ce) {
                    targetLevelEx = ce;
                }
            }
            if (state == 2 || error != null) {
                handleError(error);
            }
            handshakeStep = 3;
        }
    }

    /**
     * On closing, a session that is not released is disconnected, with errors ignored, and its
     * callbacks dropped; the transport is then finished and the superclass notified.
     */
    @Override
    public void onStateChange(boolean closing) {
        if (closing == true && released == false) {
            try {
                this.connectOrClose(false, false);
            } catch (Exception e) {
            }
            callbacks = null;
        }
        Constants connection = transport;
        if (connection != null) {
            connection.finish();
        }
        super.onStateChange(closing);
    }

    /**
     * Uses the handler's SSL and raw sockets, falling back to rawSock when the handler has no raw
     * socket.
     */
    public void closeSessionSocket(boolean isClosing, Socket rawSock) throws IOException {
        SSLSocket ssock = sslHandler != null ? sslHandler.sslSocket : null;
        Socket socket = sslHandler != null ? sslHandler.socket : null;

        closeSockets(isClosing, ssock, socket != null ? socket : rawSock);
    }

    /**
     * The SSL socket is closed only once isReady; the raw socket only when isClosing is false, and
     * then the handler's reference to it is cleared.
     */
    public void closeSockets(boolean isClosing, Socket ssock, Socket socket) throws IOException {
        if (ssock != null && isReady() == true) {
            ssock.close();
        }
        if (socket != null && isClosing == false) {
            socket.close();
            if (sslHandler != null
                && socket == sslHandler.socket) {
                sslHandler.socket = null;
            }
        }
    }

    /**
     * Opens or closes the transport. A connect resolves the proxy (auto-detected when enabled),
     * decides on bypass, targets the proxy or the host and resets negotiation state to state 1. A
     * disconnect from state 0 just closes the transport; otherwise state becomes 3. A timed call
     * waits until the state changes, and on a wait failure resets to 0, closes, and reports
     * through reportError2 if the session was connected.
     */
    public void connectOrClose(boolean connect, boolean closeInputStream) {
        int savedCount = sendRetry;
        long savedReqTime = lastModeTime;
        boolean countRestoreRequired;

        // A timed connect temporarily uses retryBytes as sendRetry and enters a timed wait; the
        // finally block restores sendRetry.
        if (connect == true && closeInputStream == true) {
            if (retryBytes > 0) {
                sendRetry = retryBytes;
                countRestoreRequired = true;
            } else {
                countRestoreRequired = false;
            }
            if (sendRetry > 0) {
                enterWait();
            }
        } else {
            if (connect == false && closeInputStream == true && savedCount > 0) {
                recordLastTime();
            }
            countRestoreRequired = false;
        }
        try {
            if (connect == true) {
                saveProtocolMode();

                if (this.isConnected() == false) {
                    if (this.proxySettings != null
                        && this.proxySettings.autoDetect == true) {
                        Proxy secondProxy = Proxy.NO_PROXY;
                        Proxy firstProxy;

                        // The second lookup runs only when the first succeeded; an HTTP result
                        // from the first wins over a SOCKS result from the second.
                        lookup: {
                            try {
                                firstProxy = (Proxy) ProxySelector.getDefault().select(new URI(StringPool.formatTriple(2740, 5, 25), null, this.host, this.port, null,
                                                                                               null, null)).get(0);
                            } catch (Exception e) {
                                firstProxy = secondProxy;
                                break lookup;
                            }
                            try {
                                secondProxy = (Proxy) ProxySelector.getDefault().select(new URI(StringPool.formatTriple(2745, 6, 81), null, this.host, this.port, null,
                                                                                                null, null)).get(0);
                            } catch (Exception pex) {
                            }
                        }
                        if (firstProxy.type() == Proxy.Type.HTTP) {
                            proxySettings.setProxyHost(((InetSocketAddress) firstProxy.address()).getHostName());
                            proxySettings.setProxyPort(((InetSocketAddress) firstProxy.address()).getPort());
                            proxySettings.setProxyType(1);
                        } else if (secondProxy.type() == Proxy.Type.SOCKS) {
                            proxySettings.setProxyHost(((InetSocketAddress) secondProxy.address()).getHostName());
                            proxySettings.setProxyPort(((InetSocketAddress) secondProxy.address()).getPort());
                            proxySettings.setProxyType(3);
                        } else if (!HttpRequest.isDirect(this.host, this.port, null)) {
                            this.parseProxyConfig();
                        } else {
                            proxySettings.setProxyType(0);
                        }
                    }
                }
                boolean bypassProxy = HttpRequest.isBypassed(statusText, this.host, this.port, null);

                if (proxySettings != null) {
                    proxySettings.enabled = !bypassProxy;
                }
                if (isProxyActive() == true) {
                    transport.setHost(proxySettings.proxyHost);
                    transport.setPort(proxySettings.proxyPort);
                } else {
                    transport.setHost(this.host);
                    transport.setPort(this.port);
                }
                this.alpnResult = "";
                state = 1;
                this.protocolStep = 0;
                inputBuffer.clear();
                this.setPending(null);
                transport.setFlushAllowed(true);
            } else {
                if (state == 0) {
                    transport.openOrClose(false, false);
                    return;
                }
                state = 3;
            }
            // Timed calls wait below for the outcome (mode 1); others return at once (mode 2).
            connectMode = closeInputStream ? 1 : 2;
            int stateBefore = state;
            try {
                transport.openOrClose(connect, closeInputStream);
            } catch (CryptoException ce) {
                this.state = 0;
                throw ce;
            }
            if (connectMode == 1) {
                while (stateBefore == state) {
                    try {
                        waitForRetry();
                    } catch (CryptoException ce) {
                        boolean wasConnected = this.state == 2;
                        this.state = 0;
                        transport.openOrClose(false, false);
                        if (wasConnected) {
                            reportError2(ce);
                        }
                        throw ce;
                    }
                }
            }
        } finally {
            if (countRestoreRequired == true) {
                sendRetry = savedCount;
                // The recorded wait time is put back only when closing.
                if (closing == true) {
                    lastModeTime = savedReqTime;
                }
            }
        }
    }

    /**
     * Writes data on a connected session; null or zero length returns without writing. With
     * sendRetry set and no timed wait recorded, the write runs inside a timed wait that is undone
     * afterwards.
     */
    public void sendData(byte[] buffer, int offset, int length) {
        if (buffer == null
            || length == 0) {
            return;
        }
        synchronized (this.lock) {
            if (this.state != 2) {
                throw new CryptoException(1117, StringPool.formatTriple(2809, 38, 8));
            }
            boolean resendRequired = this.sendRetry > 0 && this.lastModeTime == 0L;

            if (resendRequired) {
                this.enterWait();
            }
            try {
                this.transport.writeBytes(buffer, offset, length);
            } finally {
                if (resendRequired == true) {
                    this.lastModeTime = 0L;
                    if (this.waiting == true) {
                        this.restoreThread();
                    }
                }
            }
        }
    }

    /**
     * Writes length bytes from start in pieces of at most requestMethod bytes, through the TLS
     * filter when present; 10000 bytes with 4096 go as 4096, 4096 and 1808. Each piece requires
     * the session to be connected.
     */
    public void sendInChunks(byte[] dataBytes, int start, int length, int length2,
                             int requestMethod) {
        synchronized (this.lock) {
            int totalBytesRemain = length;

            while (totalBytesRemain > 0) {
                if (this.state != 2) {
                    throw new CryptoException(1117, StringPool.formatTriple(2847, 38, 55));
                }
                int sendBytes = totalBytesRemain > requestMethod ? requestMethod : totalBytesRemain;
                TlsHandshake filter = transport.filter;

                if (filter != null) {
                    filter.writeBlock(dataBytes, start, sendBytes, length2);
                } else {
                    transport.writeInternal(dataBytes, start, sendBytes, length2);
                }
                start += sendBytes;
                totalBytesRemain -= sendBytes;
            }
        }
    }

    /**
     * Certificate checks are run only while connecting or connected.
     */
    public void checkServerAuth(byte[] certificateEncoding, String certKty, String certAlgTxt, String certDN, boolean[] accept) {
        synchronized (lock) {
            if (state == 1 || state == 2) {
                fireSSLServerAuthentication(certificateEncoding, certKty, certAlgTxt, certDN, accept);
            }
        }
    }

    /**
     * Splits data into length-prefixed messages for the channel owner: a 4-byte big-endian length,
     * then that many bytes, gathered per host:port of the channel's engine. 00 00 00 03 61 62 63
     * yields a 3-byte message once all 7 bytes have arrived; negative lengths clear the buffer,
     * and the upper bound keeps length plus 4 from overflowing.
     */
    public void dispatchData(byte[] data, boolean fin) {
        if (macProvider != null) {
            SecureChannel mac = (SecureChannel) macProvider;
            ProxyTunnelClient client = mac.engine;
            String host = client.host;
            int port = client.port;
            String key = host + ":" + port;
            DataBuffer buf;

            if (!mac.properties.containsKey(key)) {
                buf = new DataBuffer();
                mac.properties.put(key, buf);
            } else {
                buf = (DataBuffer) mac.properties.get(key);
            }
            buf.append(data);
            while (buf.count >= 4) {
                int dataLength = ByteUtil.readIntBigEndian(buf.takeAll(), 0, 4);

                if (dataLength < 0 || dataLength > Integer.MAX_VALUE - 4) {
                    buf.clear();
                    return;
                }
                if (buf.count < dataLength + 4) {
                    return;
                }
                mac.config.sendTo(buf.take(4, dataLength), host, port);
                buf.drop(0, dataLength + 4);
            }
        }
    }

    /**
     * Clears handshakeStep so TLS state is rebuilt after the wait.
     */
    @Override
    public void enterWait() {
        super.enterWait();
        handshakeStep = 0;
    }

    public void setSendBufferSize(int size) {
        synchronized (lock) {
            transport.setSendBufferSize(size);
        }
    }

    /**
     * ProtocolConstants.CHARSET_ASCII turns the static Constants.trace off, CHARSET_UTF8 enables
     * alternate mode, and any other value turns trace on and becomes the client host;
     * Constants.trace is shared by every instance.
     */
    public void setCharsetMode(String value) {
        synchronized (this.lock) {
            if (value.equalsIgnoreCase(ProtocolConstants.CHARSET_ASCII)) {
                Constants.trace = false;
                return;
            }
            if (value.equalsIgnoreCase(ProtocolConstants.CHARSET_UTF8)) {
                this.setAlternateMode(true);
                return;
            }
            Constants.trace = true;
            this.setClientHost(value);
        }
    }

    public void setNoDelay(boolean value) {
        synchronized (lock) {
            transport.setTcpNoDelay(value);
        }
    }

    /**
     * Requires the NTLM engine, which runSslCommand creates on its first call.
     */
    public String getLogText() {
        return ntlm.logText.toString();
    }

    /**
     * Waits for up to sendRetry × timeUnit milliseconds in 20 ms steps, returning early when the
     * session is not connected and the proxy settings are not locked; on the owner thread parked
     * events are dispatched each step.
     */
    public void waitForData() {
        int cd = sendRetry * timeUnit;

        while (cd > 0) {
            if (this.isConnected() == false) {
                if (this.proxySettings == null || proxySettings.locked == false) {
                    return;
                }
            }
            synchronized (lock) {
                ChallengeUtils.waitOn(lock, 20);
            }
            cd -= 20;
            if (Thread.currentThread() == this.owner) {
                this.callbacks.dispatch();
            }
        }
    }

    /**
     * Filter path: ProtocolConstants.CHARSET_ASCII; platform path: the handler's domainName, or
     * clientHost with no handler, so setCharsetMode values read back.
     */
    public String getAuthType() {
        if (usesTlsHandshake() == true) {
            return ProtocolConstants.CHARSET_ASCII;
        }
        return sslHandler != null ? sslHandler.domainName : clientHost;
    }

    /**
     * Sends the first request for proxy type 8: request line, a header with host:port, three fixed
     * headers, the optional proxy header and a blank line, then the payload; protocolStep 1 makes
     * processInput read the status line next.
     */
    public final void sendHttpHeaders() {
        StringBuffer request = new StringBuffer();

        request.append(StringPool.formatTriple(3038, 8, 81) + this.host + ":" + port + " " + HTTP_VERSION + "\r\n");
        request.append(StringPool.formatTriple(3046, 6, 41) + this.host + ":" + port + "\r\n");
        request.append(StringPool.formatTriple(3052, 17, 14) + "\r\n");
        request.append(StringPool.formatTriple(3069, 28, 21) + "\r\n");
        request.append(StringPool.formatTriple(3097, 16, 32) + "\r\n");
        request.append(proxyAuthHeader());
        request.append("\r\n");
        sendRaw(request.toString().getBytes());
        if (payload.length > 0) {
            sendRaw(payload);
        }
        protocolStep = 1;
    }
}
