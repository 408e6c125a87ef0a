/*
 * Adapts ProxyTunnelClient to the calls an HTTP/2 session makes: chunked writes go to
 * sendInChunks, messages go to onEvent as text, and failures and notices go to onLog at levels 1
 * and 2.
 */
package app.text;

import java.net.Socket;

/**
 * The TCP connection an HTTP/2 TransportSession writes its frames to; log lines and session
 * messages go to the onLog and onEvent hooks.
 */
public class HttpConnection extends ProxyTunnelClient {

    public HttpConnection(Object owner, Socket socket, Object lock) {
        super(owner, socket, lock);
    }

    /** Sends length bytes from start in pieces of at most chunk bytes (all at once when null). */
    public void writeChunked(byte[] data, int start, int length, int flags, Integer chunk) {
        // With no chunk size the whole range goes as one piece; Math.max keeps that size at least
        // 1 even when length is 0.
        sendInChunks(data, start, length, flags, chunk == null ? Math.max(length, 1) : chunk.intValue());
    }

    public void processMessage(int type, Object message) {
        onEvent(type, String.valueOf(message));
    }

    public void fail(String text, String tag) {
        onLog(1, tag, text);
    }

    public void notice(String text, String tag) {
        onLog(2, tag, text);
    }
}
