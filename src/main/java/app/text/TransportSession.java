/*
 * Runs an HTTP/2-style session over an HttpConnection. open sends CHANNEL_TYPE followed by initial
 * settings and window messages. startChannel creates one stream at a time, and writeData sends
 * DATA frames under flow control. close sends a closing frame and clears the stream's state.
 * Writes push the deadline forward when a timeout is set; the constructor runs reset to restore
 * starting counters and buffers.
 */
package app.text;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

public class TransportSession
{
    public static final String CHANNEL_TYPE = TextTable.joinIntValues(0x2897, 0x18, 0x73);

    public HttpConnection connection = null;

    public PacketBuffer2 inboundBuffer = new PacketBuffer2();
    public PacketBuffer2 outboundBuffer = new PacketBuffer2();

    public Http2Reader channel = null;
    public boolean started = false;
    public int nextChannelId = 1;

    /**
     * reset restores remoteWindowSize, packetSize, sequence, maxPackets and localWindow, but keeps
     * windowSize, maxPacketSize, windowRemaining, comment and the timeout as configured.
     */
    public int packetSize = 0x1000;
    public int sequence = 0;
    public int maxPackets = 100;
    public int windowSize = 0x200000;
    public int remoteWindowSize = 0xffff;
    public int maxPacketSize = 0x4000;
    public int windowRemaining = 0xffff;
    public int localWindow = 0xffff;
    public String comment = "";
    public int timeoutSeconds = 0;
    public long deadline = 0;


    public void setPadding(int n)
    {
    }

    public void setMaxPacketSize(int n)
    {
        maxPacketSize = n;
    }

    public void setWindowSize(int n)
    {
        windowSize = n;
    }

    public int getWindowSize()
    {
        return windowSize;
    }

    public boolean isStarted()
    {
        return started;
    }

    public void setTimeoutSeconds(int n)
    {
        timeoutSeconds = n;
    }

    public int getTimeoutSeconds()
    {
        return timeoutSeconds;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getComment()
    {
        return this.comment;
    }

    public TransportSession(HttpConnection connection)
    {
        this.connection = connection;
        reset();
    }

    public void resetSession()
    {
        reset();
    }

    public void reset()
    {
        channel = null;
        inboundBuffer.reset();
        outboundBuffer.reset();
        remoteWindowSize = 0xffff;
        packetSize = 0x1000;
        sequence = 0;
        maxPackets = 100;
        localWindow = 0xffff;
        started = false;
        nextChannelId = 1;
    }

    // sends the channel type and the initial settings
    public void open()
    {
        // The channel type goes first and the settings after it.
        byte[] data = connection.config.encode(CHANNEL_TYPE);
        connection.writeChunked(data, 0, data.length, 1, null);
        SettingsMessage x = new SettingsMessage();
        // maxPackets and windowSize are copied into the settings message here, so setWindowSize
        // must be called before open for its value to be sent.
        x.flags = maxPackets;
        x.length = windowSize;
        write(x.serialize());
        sendRequest(StringBuilderFactory.appendIntAndString(new StringBuilder().append(TextTable.joinIntValues(0x28af, 0x28, 0x6)), x.messageType, ")."), Http2Reader.logTag);

        // A CheckedStream message carrying windowSize in its crc field follows the settings.
        CheckedStream s = new CheckedStream();
        s.crc = windowSize;
        write(s.save());
        sendRequest(StringBuilderFactory.appendIntAndString(new StringBuilder().append(TextTable.joinIntValues(0x28d7, 0x2c, 0x43)), s.value, ")."), Http2Reader.logTag);

        // started becomes true only after both messages are written; an exception from a write
        // leaves it false.
        started = true;
    }

    public void sendMessage(int type, Object message)
    {
        connection.processMessage(type, message);
    }


    public void write(byte[] data)
    {
        if (timeoutSeconds > 0)
            deadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
        writeRaw(data, 0, data.length, 1);
    }

    public void writeRaw(byte[] data, int start, int length, int code)
    {
        if (timeoutSeconds > 0)
            deadline = System.currentTimeMillis() + (timeoutSeconds * 1000);
        connection.writeChunked(data, start, length, code, 0x10000);
    }

    public void writeData(byte[] data, int start, int length, boolean isLast)
    {
        // When the stream has no connection, nothing is sent and no error is raised.
        if (channel.connection != null)
        {
            int state = channel.state;
            // States 2, 3, 5 and 6 refuse data; 5 and 6 are the states entered below after a last
            // frame, so a stream that has ended cannot send more.
            if (state == 2 || state == 3 || state == 5 || state == 6)
            {
                StringBuilder builder = new StringBuilder().append(TextTable.formatTriple3(0x9ee, 0x31, 0x12));
                String elementType = StringBuilderFactory.appendFormatted(channel, channel.state, builder, ".");
                throw new CryptoException(1, elementType);
            }

            PaddedOctetString header = new PaddedOctetString();
            // Flag bit 1 marks the last frame of the stream.
            if (isLast)
                header.flags |= 1;
            header.messageType = 0;
            header.streamId = channel.streamId;
            header.data = new byte[length];
            // arraycopy is skipped for zero length, so an empty frame can be sent even with a null
            // data array.
            if (length > 0)
                System.arraycopy(data, start, header.data, 0, length);

            byte[] frame = header.serialize();

            channel.connection.sendRequest(StringBuilderFactory.appendIntAndString(new StringBuilder().append(TextTable.formatTriple3(0xa1f, 0x1a, 0x1c)).append(channel.frameTypeName(header.messageType)).append("("), header.messageType, ")."), Http2Reader.logTag);

            // Blocks until enough send window is free for this frame, reading the peer's frames:
            // a WINDOW_UPDATE for this stream grows the window, and an initial window in SETTINGS
            // moves it by the change. Frames read together are all taken before going on.
            byte[] in = new byte[0];
            while (channel.sendWindow < header.length || in.length > 0)
            {
                // The first four header bytes hold the 24-bit payload length followed by the type
                // byte, so shifting right by 8 leaves the length. For example, bytes 00 00 04 08
                // give 4, and the full frame needs 13 bytes.
                int need = in.length < 9 ? 9 : 9 + (new PacketBuffer(in).readInt() >>> 8);
                if (in.length < need)
                {
                    // Only the missing bytes are read. ISO-8859-1 maps each char back to exactly
                    // one byte in getBytes.
                    String text = channel.connection.connection.readResponse(need - in.length, "ISO-8859-1");
                    in = ByteUtil.concat(in, text.getBytes(StandardCharsets.ISO_8859_1));
                    continue;
                }
                // The complete frame is split off; surplus bytes stay in `in` and keep the loop
                // running until they are consumed.
                byte[] received = Arrays.copyOf(in, need);
                in = Arrays.copyOfRange(in, need, in.length);
                // Byte 3 is the frame type; frames of other types are read and dropped.
                if (received[3] == 8)
                {
                    CheckedStream update = new CheckedStream();
                    update.parseFrom(received);
                    if (update.streamId == channel.streamId)
                        channel.sendWindow += update.value;
                }
                else if (received[3] == 4)
                {
                    SettingsMessage settings = new SettingsMessage();
                    settings.parseFrom(received);
                    if (settings.length != -1)
                    {
                        // The window moves by the difference between the new and old initial size;
                        // e.g. old 65535 and new 100000 add 34465, and a smaller new value can
                        // push the window negative.
                        channel.sendWindow += settings.length - remoteWindowSize;
                        remoteWindowSize = settings.length;
                    }
                }
            }

            boolean padded = isLast;
            if (padded)
                channel.connection.writeRaw(frame, 0, frame.length, 1);
            else
                channel.connection.writeRaw(frame, 0, frame.length, 2);

            // Both the stream window and the connection-level windowRemaining shrink by the
            // frame's length.
            channel.sendWindow -= header.length;
            channel.connection.windowRemaining -= header.length;

            if (padded)
            {
                // After a last frame, state 1 becomes 5 and state 4 becomes 6; other states stay
                // as they are.
                if (channel.state == 1)
                    channel.state = 5;
                else if (channel.state == 4)
                    channel.state = 6;
            }
        }
    }

    public void sendRequest(String text, String tag)
    {
        // Forwards text and tag to connection.fail; open and writeData pass their progress
        // messages through here.
        connection.fail(text, tag);
    }

    public void sendNotice(String text, String tag)
    {
        connection.notice(text, tag);
    }

    public void startChannel(Vector headers, boolean isClosed)
    {
        // Each call replaces the current channel. Ids start at 1 and rise by 2 (1, 3, 5, ...), and
        // reset returns them to 1.
        channel = new Http2Reader(this);
        channel.streamId = nextChannelId;
        channel.sendHeaders(headers, isClosed);
        nextChannelId += 2;
    }

    // closes the current channel and clears its state
    public void close()
    {
        // channel must be non-null as after startChannel; after reset it is null and this line's
        // use of it throws NullPointerException.
        Http2Reader stream = channel;
        if (stream.connection != null)
        {
            // States 1 to 5 are marked 6 before the closing frame is sent, state 6 skips the
            // frame, and in every case the state ends at 0 with the receive buffer and header list
            // cleared.
            if (stream.state != 6)
            {
                new CloseNotice();
                int state = stream.state;
                if (state == 6)
                {
                    StringBuilder builder = new StringBuilder().append(TextTable.formatTriple3(0xafd, 0x36, 0x29));
                    String message = StringBuilderFactory.appendFormatted(stream, stream.state, builder, " .");
                    throw new CryptoException(1, message);
                }
                if (state == 1 || state == 2 || state == 3 || state == 5 || state == 4)
                {
                    stream.state = 6;
                }
                SerializedBlock closeFrame = new SerializedBlock();
                closeFrame.streamId = stream.streamId;
                closeFrame.msgNo = 8;
                stream.sendFrame(closeFrame);
            }
            stream.state = 0;
            stream.receiveBuffer.reset();
            stream.headerList.clear();
        }
    }
}
