package app.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine an SslClient drives. Commands arrive as text: "name=value" stores a setting and a
 * bare name returns the stored value ("" when none). Tokens are queued and answered one by one.
 * An error parked with setPending surfaces on the next command.
 */
public class ProtocolClient {

    /** A named text value of the engine's connection state. */
    public static class Name {
        public String text = "";

        public String value() {
            return text;
        }
    }

    public final Map<String, String> settings = new HashMap<>();

    public boolean ready;
    public boolean async;
    public boolean threaded;
    public boolean hasExtra;
    public boolean connected2;
    public int timeout;
    public Exception pending;
    public DnNode session;

    public final ByteAccumulator pendingTokens = new ByteAccumulator();
    public final ByteAccumulator tokenBuf = new ByteAccumulator();
    public final ByteAccumulator input2 = new ByteAccumulator();
    public final ByteAccumulator urls = new ByteAccumulator();
    public final ByteAccumulator headerBuf = new ByteAccumulator();
    public final ByteAccumulator finalBuf = new ByteAccumulator();

    public final List<Object> errorList = new ArrayList<>();
    public final List<Object> entries3 = new ArrayList<>();
    public final List<Object> itemList = new ArrayList<>();

    public final Name remoteHost = new Name();
    public final Name remoteVersion = new Name();
    public final Name serverName = new Name();
    public final Name serverHost = new Name();
    public final Name serverAddress = new Name();
    public final Name localName = new Name();
    public final Name localHost = new Name();
    public final Name localAddress = new Name();
    public final Name proxyHost = new Name();
    public final Name firewallHost = new Name();

    /**
     * @param owner  the client that owns this engine.
     * @param events the receiver of TLS events; this engine opens no connection, so it fires none.
     */
    public ProtocolClient(Object owner, BaseCodec events) {
    }

    public void setThreaded(boolean threaded) {
        this.threaded = threaded;
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public void setPending(Exception e) {
        pending = e;
    }

    public String process(String command) {
        throwPending();
        if (command == null)
            return "";
        int eq = command.indexOf('=');
        if (eq >= 0) {
            settings.put(command.substring(0, eq), command.substring(eq + 1));
            return "";
        }
        String value = settings.get(command);
        return value == null ? "" : value;
    }

    /** Queues a token; send answers the queued tokens in order. */
    public void setToken(String token) {
        pendingTokens.appendText(token + "\n");
    }

    /** Answers the next queued token as a command; "" when none is queued. */
    public String send() {
        throwPending();
        String queue = pendingTokens.asString();
        int end = queue.indexOf('\n');
        if (end < 0)
            return "";
        pendingTokens.setText(queue.substring(end + 1));
        return process(queue.substring(0, end));
    }

    /** Answers every queued token. */
    public void resetState2() {
        while (pendingTokens.size() > 0)
            send();
    }

    /** Joins the header, the command, the token and the text into the final record. */
    public void buildRecord() {
        throwPending();
        finalBuf.setText(headerBuf.asString() + "\n" + input2.asString() + "\n" + tokenBuf.asString() + "\n" + urls.asString());
    }

    /** Drops the settings, lists and buffers. */
    public void finish() {
        settings.clear();
        errorList.clear();
        entries3.clear();
        itemList.clear();
        session = null;
        for (ByteAccumulator b : new ByteAccumulator[] { pendingTokens, tokenBuf, input2, urls, headerBuf, finalBuf })
            b.clear();
    }

    /** The message of the parked error, or "" when there is none. */
    public String statusText() {
        return pending == null ? "" : String.valueOf(pending.getMessage());
    }

    private void throwPending() {
        Exception e = pending;
        if (e != null) {
            pending = null;
            throw e instanceof CryptoException ? (CryptoException) e : new CryptoException(e);
        }
    }
}
