/*
 * Represents one HTTP/2 stream on a TransportSession. sendHeaders encodes a header list as HPACK
 * literals, wraps it in a HEADERS frame, writes it through the connection and advances state when
 * END_STREAM is sent. sendFrame stamps this stream's id on any other frame before writing it. The
 * send window is copied from the connection's remoteWindowSize once, at construction.
 */
package app.text;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * One HTTP/2 stream of a TransportSession. States: 0 idle, 1 open, 4 half-closed by the peer,
 * 5 half-closed by us, 6 closed.
 */
public class Http2Reader {
    public static String logTag = "http2";
    /**
     * Indexed by frame type code, so index 1 is HEADERS; frameTypeName maps any code outside 0 to
     * 9 to "UNKNOWN".
     */
    public static final String[] FRAME_TYPES = {
        "DATA", "HEADERS", "PRIORITY", "RST_STREAM", "SETTINGS", "PUSH_PROMISE", "PING", "GOAWAY",
        "WINDOW_UPDATE", "CONTINUATION" };

    public TransportSession connection;
    public int streamId = 0;
    public int state = 0;
    public int sendWindow;
    public ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    public Vector headerList = new Vector();

    public Http2Reader(TransportSession connection) {
        this.connection = connection;
        // Copied once as an int, so later changes to the connection's remoteWindowSize do not
        // reach this stream.
        this.sendWindow = connection.remoteWindowSize;
    }

    public String frameTypeName(int type) {
        return type >= 0 && type < FRAME_TYPES.length ? FRAME_TYPES[type] : "UNKNOWN";
    }

    /**
     * Sends the headers (StringPair entries) as one HEADERS frame with END_HEADERS, each as an
     * HPACK literal without indexing; endStream half-closes the stream.
     */
    public void sendHeaders(Vector headers, boolean endStream) {
        PacketBuffer block = new PacketBuffer();
        for (int i = 0; i < headers.size(); i++) {
            StringPair pair = (StringPair) headers.elementAt(i);
            // A zero byte marks a literal header field without indexing whose name follows as a
            // literal rather than as a table index.
            block.writeByte(0);
            // Field names are lowercased because HTTP/2 requires lowercase header names.
            writeString(block, pair.first.toLowerCase());
            writeString(block, pair.second);
        }
        BaseMessage frame = new BaseMessage();
        frame.messageType = 1;
        // 0x4 is END_HEADERS because the whole block goes in this one frame; 0x1 is END_STREAM.
        frame.flags = 0x4 | (endStream ? 0x1 : 0);
        frame.streamId = streamId;
        frame.payload = block.toByteArray();
        connection.write(frame.serialize());
        // If the peer had already half-closed (4), ending our side closes the stream (6) and not
        // ending it leaves 4; otherwise ending gives 5 and not ending gives open (1).
        state = state == 4 ? (endStream ? 6 : 4) : (endStream ? 5 : 1);
    }

    /** HPACK string literal, no Huffman coding: 7-bit prefix length, then the bytes. */
    public static void writeString(PacketBuffer out, String text) {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int n = bytes.length;
        // Lengths up to 126 fit in the 7-bit prefix, and the top bit stays 0, which means no
        // Huffman coding.
        if (n < 127) {
            out.writeByte(n);
        } else {
            // From 127 on, the prefix is all ones and the remainder follows in 7-bit groups, low
            // group first, with 0x80 on every group but the last: length 300 leaves 173, written
            // as 0xad (45 | 0x80) and then 0x01.
            out.writeByte(127);
            n -= 127;
            while (n >= 128) {
                out.writeByte((n & 0x7f) | 0x80);
                n >>>= 7;
            }
            out.writeByte(n);
        }
        out.writeBytes(bytes);
    }

    public void sendFrame(SerializedBlock frame) {
        // Overwrites any id the frame already carried with this stream's id.
        frame.streamId = streamId;
        connection.write(frame.serialize());
    }
}
