/*
 * Socket-level tests for ProxyTunnelClient and the classes built on it. Each test starts its own
 * loopback server through serve, and the handler plays the peer: an echo, a SOCKS5 or SOCKS4
 * proxy, an HTTP CONNECT or digest proxy, a JSSE TLS server, or a reader that captures the first
 * bytes sent. client() configures the client and roundTrip exercises it: connect, send one line,
 * read the reply, disconnect. connectError returns the code that a failed connect throws or leaves
 * in pendingError. TLS tests create their server key with keytool at run time and change system
 * properties only inside try/finally.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * TCP client (plain, SOCKS5/4, HTTP CONNECT, TLS over JSSE), framed datagrams over TCP,
 * HTTP/2 session opening; every server is started on loopback by the test.
 */
public class TcpClientJobsTest {
    /**
     * Serves one accepted connection. Any exception it throws ends only that connection.
     */
    interface Handler { void handle(Socket s) throws Exception; }

    /**
     * Connections are accepted one after another on a daemon thread, so a stuck handler cannot
     * keep the JVM alive. Each connection is fully handled before the next accept. A handler
     * failure closes that socket and the loop goes on. Once the server socket is closed, accept
     * throws and the thread returns. The caller owns the server and closes it.
     */
    static ServerSocket serve(ServerSocket server, Handler h) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = server.accept()) {
                        h.handle(s);
                    } catch (Exception e) {
                        if (server.isClosed()) return;
                    }
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    static ServerSocket serve(Handler h) throws Exception {
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        return serve(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), h);
    }

    /**
     * Bytes are copied one at a time and each is flushed, so no reply sits in a buffer while the
     * client waits. The copy ends when the peer closes its output.
     */
    static void echo(InputStream in, OutputStream out) throws Exception {
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
            out.flush();
        }
    }

    static final Handler ECHO = s -> echo(s.getInputStream(), s.getOutputStream());

    /**
     * Reads up to LF, drops every CR, and returns the line without its ending. At end of stream it
     * returns what it has read, so an empty result means either a blank line or a closed peer.
     */
    static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') sb.append((char) b);
        }
        return sb.toString();
    }

    /**
     * Every constructor argument except the lock object is null. Line mode is on, so readResponse
     * returns one line with its CRLF removed.
     */
    static ProxyTunnelClient client(int port) {
        ProxyTunnelClient c = new ProxyTunnelClient(null, null, new Object());
        c.setHost("127.0.0.1");
        c.setPort(port);
        c.setTimeout(10);
        c.setLineMode(true);
        return c;
    }

    /**
     * Sends exactly 7 bytes, hello followed by CRLF, and reads one line back. Both the connect and
     * the disconnect are confirmed through isConnected.
     */
    static String roundTrip(ProxyTunnelClient c) {
        c.setConnected(true);
        assertTrue(c.isConnected());
        c.sendData("hello\r\n".getBytes(), 0, 7);
        String r = c.readResponse(0, null);
        c.setConnected(false);
        assertFalse(c.isConnected());
        return r;
    }

    /** The code of the error setConnected throws or leaves pending. */
    static int connectError(ProxyTunnelClient c) {
        try {
            c.setConnected(true);
        } catch (CryptoException e) {
            return e.code;
        }
        // A connect that fails without throwing must leave the client disconnected, with its error
        // stored in pendingError.
        assertFalse(c.isConnected());
        return c.pendingError.code;
    }

    @Test
    public void plainEchoAndRefusedPort() throws Exception {
        try (ServerSocket s = serve(ECHO)) {
            assertEquals("hello", roundTrip(client(s.getLocalPort())));
        }
        // Binding a server socket and then closing it gives a loopback port on which nothing
        // listens.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        ProxyTunnelClient c = client(port);
        try {
            c.setConnected(true);
            fail("connected to a closed port");
        } catch (CryptoException e) {
            assertFalse(c.isConnected());
        }
    }

    /** A peer that closes after bytes lacking the delimiter: the tail is still delivered. */
    @Test(timeout = 15000)
    public void tailWithoutDelimiterDeliveredWhenPeerCloses() throws Exception {
        // The peer writes three bytes with no delimiter and closes the socket when the handler
        // returns.
        try (ServerSocket s = serve(sock -> sock.getOutputStream().write("abc".getBytes()))) {
            ProxyTunnelClient c = client(s.getLocalPort());
            c.setLineMode(false);
            // The delimiter is a newline, which the peer never sends. readResponse(3, ...) must
            // still return the three bytes once the peer closes.
            c.setInitialBytes("\n".getBytes());
            c.setReadEnabled(false);
            c.setConnected(true);
            assertEquals("abc", c.readResponse(3, null));
        }
    }

    @Test
    public void socks5AndSocks4() throws Exception {
        try (ServerSocket s5 = serve(s -> {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] hello = new byte[4];
                in.readFully(hello);
                // SOCKS5 greeting: version 5 offering two methods, 0 (no authentication) and 2
                // (user/password). The server answers by choosing 0.
                assertArrayEquals(new byte[] {5, 2, 0, 2}, hello);
                out.write(new byte[] {5, 0});
                byte[] req = new byte[10];
                in.readFully(req);
                assertArrayEquals(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, 0x12, 0x34}, req);
                out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0x12, 0x34});
                echo(in, out);
            });
             ServerSocket s4 = serve(s -> {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] req = new byte[10];
                in.readFully(req);
                assertArrayEquals(new byte[] {4, 1, 0x12, 0x34, 127, 0, 0, 1, 'u', 0}, req);
                // 0x5a grants the request and 0x5b refuses it. The socks4.refuse system property
                // chooses between them, so one server covers both cases.
                boolean grant = s.getLocalPort() > 0 && req[8] == 'u' && System.getProperty("socks4.refuse") == null;
                s.getOutputStream().write(new byte[] {0, (byte) (grant ? 0x5a : 0x5b), 0, 0, 0, 0, 0, 0});
                echo(in, s.getOutputStream());
            })) {
            // Port 0x1234 is only the destination that the proxy is asked for. The echo comes from
            // the proxy handler itself.
            ProxyTunnelClient c = client(0x1234);
            // As used in this file, proxy type 3 is SOCKS5, 2 is SOCKS4, 1 is HTTP CONNECT and 8
            // is the digest proxy.
            c.proxySettings.setProxyType(3);
            c.proxySettings.setProxyHost("127.0.0.1");
            c.proxySettings.setProxyPort(s5.getLocalPort());
            assertEquals("hello", roundTrip(c));

            c = client(0x1234);
            c.proxySettings.setProxyType(2);
            c.proxySettings.setProxyHost("127.0.0.1");
            c.proxySettings.setProxyPort(s4.getLocalPort());
            c.proxySettings.setUser("u");
            assertEquals("hello", roundTrip(c));

            System.setProperty("socks4.refuse", "1");
            try {
                c = client(0x1234);
                c.proxySettings.setProxyType(2);
                c.proxySettings.setProxyHost("127.0.0.1");
                c.proxySettings.setProxyPort(s4.getLocalPort());
                c.proxySettings.setUser("u");
                // A SOCKS4 refusal is reported as code 118, the same code as the HTTP CONNECT
                // refusal below.
                assertEquals(118, connectError(c));
            } finally {
                System.clearProperty("socks4.refuse");
            }
        }
    }

    /** HTTP CONNECT: the request line and header names are hidden strings; the responder reads lines. */
    @Test
    public void httpConnectBasicAndRefusal() throws Exception {
        // A one-element array lets the handler lambda read a status that the test changes between
        // connections.
        final String[] status = {"200 Connection established"};
        final StringBuilder seen = new StringBuilder();
        try (ServerSocket p = serve(s -> {
                InputStream in = s.getInputStream();
                String line;
                while ((line = readLine(in)).length() > 0) seen.append(line).append('\n');
                // The extra Via header makes the client skip headers before the blank line that
                // ends the response.
                s.getOutputStream().write(("HTTP/1.1 " + status[0] + "\r\nVia: t\r\n\r\n").getBytes());
                echo(in, s.getOutputStream());
            })) {
            ProxyTunnelClient c = client(0x1234);
            c.proxySettings.setProxyType(1);
            c.proxySettings.setProxyHost("127.0.0.1");
            c.proxySettings.setProxyPort(p.getLocalPort());
            c.proxySettings.setUser("u");
            c.proxySettings.setProxyUser("p");
            assertEquals("hello", roundTrip(c));
            assertTrue(seen.toString(), seen.toString().contains("127.0.0.1:4660 "));
            // The credentials from setUser and setProxyUser must appear in encoded form among the
            // headers.
            assertTrue(seen.toString(), seen.toString().contains("dTpw"));

            status[0] = "502 Bad Gateway";
            c = client(0x1234);
            c.proxySettings.setProxyType(1);
            c.proxySettings.setProxyHost("127.0.0.1");
            c.proxySettings.setProxyPort(p.getLocalPort());
            // With no credentials and a 502 status, the connect fails with code 118.
            assertEquals(118, connectError(c));
        }
    }

    /** Digest proxy (type 8): a 407 with no body is answered with the second CONNECT at once. */
    @Test(timeout = 15000)
    public void digestProxyChallengeWithoutBody() throws Exception {
        try (ServerSocket p = serve(s -> {
                InputStream in = s.getInputStream();
                // Reads the first CONNECT head and answers 407 with neither a body nor a
                // Content-Length. It then expects the second CONNECT on the same connection.
                while (readLine(in).length() > 0) { }
                s.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
                while (readLine(in).length() > 0) { }
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                echo(in, s.getOutputStream());
            })) {
            ProxyTunnelClient c = client(0x1234);
            c.proxySettings.setProxyType(8);
            c.proxySettings.setProxyHost("127.0.0.1");
            c.proxySettings.setProxyPort(p.getLocalPort());
            assertEquals("hello", roundTrip(c));
        }
    }

    /**
     * Digest: the challenge parameter and algorithm names are hidden strings, so the fields are set
     * as parseChallenge would; RFC 2617's example (realm holds the user, nonce the realm, username
     * the server nonce).
     */
    @Test
    public void digestAuthorizationMatchesRfc2617() {
        DigestAuthHeader d = new DigestAuthHeader();
        d.setCredentials("Mufasa", "Circle Of Life");
        d.nonce = "testrealm@host.com";
        d.username = "dcd98b7102dd2f0e8b11d0f600bfb0c093";
        d.qop = "auth";
        d.algorithm = StringTable.formatTriple(4624, 3, 46);
        d.sessionKey = "*0a4f113b";
        d.setRequest("GET", "/dir/index.html", null);
        // The expected digest is the response value from RFC 2617's example, followed by the quote
        // that closes it.
        assertTrue(d.buildAuthorization().contains("6629fae49393a05397450978507c4ef1\""));
        // extractParam reads both bare and quoted values; the quotes around x are stripped.
        assertEquals("y", DigestAuthHeader.extractParam("a=\"x\", b=y", "b"));
        assertEquals("x", DigestAuthHeader.extractParam("a=\"x\", b=y", "a"));
    }

    /**
     * NTLMv1 with NTLM2 session security granted (MS-NLMP 3.3.1): the LM field is the client
     * challenge and 16 zeros, the NT field answers MD5(server and client challenge)[0..7].
     */
    @Test
    public void ntlmSessionSecurityResponse() throws Exception {
        // The MD4 of the UTF-16 password is the NT hash that keys both responses.
        byte[] md4 = NtlmEngine.md4(NtlmEngine.utf16("Password"));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // MS-NLMP 4.2.3's NTLMv1 response for server challenge 0123456789abcdef, client aaaa...
        assertArrayEquals(Http2FramesTest.hex("7537f803ae367128ca458204bde7caf81e97ed2683267232"), NtlmEngine.desResponse(md4,
                Arrays.copyOf(md5.digest(Http2FramesTest.hex("0123456789abcdef aaaaaaaaaaaaaaaa")), 8)));
        // A minimal 32-byte type 2 message: the signature, message type 2 at offset 8, flags
        // starting at offset 20, and the server challenge at 24.
        byte[] challenge = new byte[32];
        System.arraycopy(NtlmEngine.SIGNATURE, 0, challenge, 0, 8);
        challenge[8] = 2;
        challenge[22] = 0x08; // flags 0x00080000: extended session security
        System.arraycopy(Http2FramesTest.hex("0123456789abcdef"), 0, challenge, 24, 8);
        byte[] msg = new NtlmEngine(false, true, false).generateResponse("NTLM", "User", "Domain", "Password", "H", challenge);
        // The payload starts at 64 with the 24-byte LM field, then the 24-byte NT field.
        assertArrayEquals(new byte[16], Arrays.copyOfRange(msg, 72, 88));
        // The client challenge is the first 8 bytes of the LM field. It is joined to the server
        // challenge, and the MD5 of both keys the NT response.
        byte[] both = NtlmEngine.concat(Http2FramesTest.hex("0123456789abcdef"), Arrays.copyOfRange(msg, 64, 72));
        assertArrayEquals(NtlmEngine.desResponse(md4, Arrays.copyOf(md5.digest(both), 8)), Arrays.copyOfRange(msg, 88, 112));
    }

    /** A JSSE server context with an EC key made at test time. */
    static SSLContext serverTls() throws Exception {
        return serverTls(serverKeys());
    }

    /** An EC key with a self-signed certificate for CN=localhost (no subject alternative names). */
    static KeyStore serverKeys() throws Exception {
        // createTempFile leaves an empty file, which is deleted so that keytool writes a new
        // keystore at that path.
        File ks = File.createTempFile("net", ".p12");
        ks.delete();
        // keytool from the running JDK generates the key. The store password given here is the one
        // used later to load the store and its key.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "s",
                "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        // A non-zero keytool exit fails the test before the store is read.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        // The file is removed once it is loaded; the KeyStore stays in memory.
        ks.delete();
        return store;
    }

    static SSLContext serverTls(KeyStore store) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random take the platform defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** TLS over JSSE; the default protocol list is a hidden string, so the test names it. */
    @Test
    public void tlsOverJsse() throws Exception {
        SSLContext ctx = serverTls();
        try (ServerSocket s = serve(ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress()), ECHO)) {
            // Under default trust the self-signed certificate is refused, and JSSE reports code
            // 13003. trustAll then lets the same server be used.
            assertEquals(13003, connectError(tlsClient(s.getLocalPort(), false)));
            ProxyTunnelClient c = tlsClient(s.getLocalPort(), false);
            c.trustAll = true;
            assertEquals("hello", roundTrip(c));
        }
    }

    /** The built-in TLS engine (behind its hidden keyword) against a JSSE server: a line read returns the line. */
    @Test(timeout = 15000)
    public void lineReadOverBuiltInTls() throws Exception {
        SSLContext ctx = serverTls();
        try (ServerSocket s = serve(ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress()), ECHO)) {
            ProxyTunnelClient c = tlsClient(s.getLocalPort(), true);
            c.trustAll = true;
            assertEquals("hello", roundTrip(c));
        }
    }

    /** A TLS client on the built-in engine or on JSSE, whose default protocol list the test names. */
    static ProxyTunnelClient tlsClient(int port, boolean builtIn) {
        ProxyTunnelClient c = client(port);
        // setProtocolMode(1) turns TLS on, and setAlternateMode(true) picks the built-in engine
        // instead of JSSE.
        c.setProtocolMode(1);
        c.setAlternateMode(builtIn);
        if (!builtIn) {
            // The JSSE handler is created early so its protocol list can be set before connecting.
            c.ensureSslConnection();
            c.sslHandler.protocol = "TLSv1.2,TLSv1.3";
        }
        return c;
    }

    /**
     * A certificate the platform trusts (a trust store made for the test) but issued for localhost
     * only: 127.0.0.1 does not match it, so it is refused unless the owner trusts all.
     */
    @Test(timeout = 30000)
    public void hostNameMismatchIsRefusedUnlessTrustAll() throws Exception {
        KeyStore keys = serverKeys();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, which will hold only the server certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("s", keys.getCertificate("s"));
        File ts = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(ts)) {
            trusted.store(out, "secret".toCharArray());
        }
        // The properties are cloned so the trust store settings can be undone in finally and do
        // not leak into other tests.
        Properties saved = (Properties) System.getProperties().clone();
        System.setProperty("javax.net.ssl.trustStore", ts.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        try (ServerSocket s = serve(serverTls(keys).getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress()), ECHO)) {
            for (boolean builtIn : new boolean[] {true, false}) {
                // The name mismatch gives code 700 on the built-in engine and 13003 on JSSE.
                // trustAll then lets both connect.
                assertEquals(builtIn ? 700 : 13003, connectError(tlsClient(s.getLocalPort(), builtIn)));
                ProxyTunnelClient c = tlsClient(s.getLocalPort(), builtIn);
                c.trustAll = true;
                assertEquals("hello", roundTrip(c));
            }
        } finally {
            System.setProperties(saved);
            ts.delete();
        }
    }

    /** Property interface: option names are hidden strings, so their placeholders are used. */
    @Test
    public void propertyInterface() {
        ProxyTunnelClient c = client(1);
        String bufferSize = StringPool.formatTriple(488, 13, 83);
        // Setting the option returns an empty string, reading it returns its value, and maxChunk
        // holds that value as a number.
        assertEquals("", c.processArgument(bufferSize + "=4096"));
        assertEquals("4096", c.processArgument(bufferSize));
        assertEquals(4096, c.maxChunk);
        try {
            c.processArgument("no-such-option=1");
            fail();
        } catch (CryptoException e) {
            // An unknown option raises code 202.
            assertEquals(202, e.code);
        }
    }

    /** Datagrams framed with a 4-byte length over TCP through SecureChannel. */
    @Test
    public void framedDatagramsOverTcp() throws Exception {
        // A holder array lets the handler thread pass the captured frame back.
        final byte[][] got = new byte[1][];
        try (ServerSocket s = serve(sock -> {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                // 7 bytes: a 4-byte big-endian length of 3 followed by the payload abc.
                byte[] frame = new byte[7];
                in.readFully(frame);
                got[0] = frame;
                // The reply frame is length 2 followed by ok. The final read keeps the socket open
                // until the client closes it.
                sock.getOutputStream().write(new byte[] {0, 0, 0, 2, 'o', 'k'});
                in.read();
            })) {
            Object lock = new Object();
            // The test waits on the lock given to AuthState and checks cfg.data every 50 ms for up
            // to 5 s, so a reply that arrives before the wait starts is still seen.
            AuthState cfg = new AuthState(null, lock);
            cfg.setHost("127.0.0.1");
            cfg.setPort(s.getLocalPort());
            SecureChannel ch = new SecureChannel(null, new Object(), cfg);
            ch.sendData("abc".getBytes(), 3);
            synchronized (lock) {
                long end = System.currentTimeMillis() + 5000;
                while (cfg.data == null && System.currentTimeMillis() < end) lock.wait(50);
            }
            assertArrayEquals(new byte[] {0, 0, 0, 3, 'a', 'b', 'c'}, got[0]);
            assertArrayEquals("ok".getBytes(), cfg.data);
            // Disconnecting the underlying engine ends the server handler's last read.
            ch.engine.setConnected(false);
        }
    }

    /** The session preface is a hidden string (a placeholder of its length goes out), then SETTINGS and WINDOW_UPDATE. */
    @Test
    public void http2SessionOpens() throws Exception {
        final byte[][] got = new byte[1][];
        try (ServerSocket s = serve(sock -> {
                // 24 bytes of preface, then a 21-byte SETTINGS frame (a 9-byte header plus two
                // 6-byte settings), then a 13-byte WINDOW_UPDATE (9 plus 4).
                byte[] b = new byte[24 + 21 + 13];
                new DataInputStream(sock.getInputStream()).readFully(b);
                got[0] = b;
            })) {
            HttpConnection h = new HttpConnection(null, null, new Object());
            h.setHost("127.0.0.1");
            h.setPort(s.getLocalPort());
            h.setTimeout(10);
            h.setConnected(true);
            TransportSession t = new TransportSession(h);
            t.open();
            long end = System.currentTimeMillis() + 5000;
            while (got[0] == null && System.currentTimeMillis() < end) Thread.sleep(20);
            // The preface bytes are skipped, and only the frames are compared.
            byte[] tail = java.util.Arrays.copyOfRange(got[0], 24, got[0].length);
            // SETTINGS sets id 3 (max concurrent streams) to 100 and id 4 (initial window size) to
            // 0x200000. WINDOW_UPDATE on stream 0 adds 0x200000.
            assertArrayEquals(Http2FramesTest.hex("00000c 04 00 00000000 0003 00000064 0004 00200000"
                    + "000004 08 00 00000000 00200000"), tail);
            // The peer's window stays at 65535, the protocol default, because the server sends no
            // SETTINGS back.
            assertEquals(0xffff, t.remoteWindowSize);
            h.setConnected(false);
        }
    }
}
