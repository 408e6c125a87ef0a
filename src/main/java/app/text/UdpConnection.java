/*
 * Sends and receives UDP datagrams through a DatagramSocket, guarding its state with the inherited
 * lock object. setActive(true) calls open to create and configure the socket and a reusable send
 * packet. It then starts a ReceiveThread that loops on receive and passes each datagram to sendTo.
 * release stops that thread by clearing its running flag and closes the socket. Most configuration
 * setters refuse changes while state is STATE_LISTENING, though the buffer-size, host and port
 * setters also apply to the live socket or packet. processOption maps option names onto these
 * setters and getters.
 */
package app.text;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpConnection extends RemoteSession {

    // Values of state
    private static final int STATE_CLOSED = 1;
    private static final int STATE_LISTENING = 2;

    public DatagramSocket socket;
    /**
     * send reuses this single packet. open creates it with the destination host and port, and
     * setHost and setPort update it while listening.
     */
    public DatagramPacket packet;

    public String host = "";
    public int port = 0;
    public String localAddress = "";
    public int localPort = 0;

    public int receiveBufferSize = 2048;
    public int sendBufferSize = 2048;
    public boolean receiving = true;
    public boolean connected;
    public int bufferLimit = 2 * 1024;
    /**
     * This field also serves as the protocol version: setProtocolVersion and getProtocolVersion
     * write and read it.
     */
    public int maxRetries = 1;
    public boolean broadcast;
    public boolean autoReconnect = false;

    public int state = STATE_CLOSED;
    public ReceiveThread receiver;

    public UdpConnection(Object engineObj, Object lockObj) {
        super(lockObj);
        socket = null;
    }

    public String getLocalAddress() {
        synchronized (lock) {
            // While listening, the value comes from the live socket; otherwise the configured
            // field is returned.
            return state == STATE_LISTENING ? socket.getLocalAddress().getHostAddress() : localAddress;
        }
    }

    public int getLocalPort() {
        synchronized (lock) {
            return state == STATE_LISTENING ? socket.getLocalPort() : localPort;
        }
    }

    public void setReceiving(boolean newVal) {
        synchronized (lock) {
            receiving = newVal;
            // notifyAll wakes the receive thread if it is waiting in its pause loop, so a change
            // takes effect before the 100 ms wait runs out.
            lock.notifyAll();
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            super.close();
            try {
                // An inactive connection makes setActive(false) do nothing, and any
                // CryptoException from it is ignored so that close always completes.
                setActive(false);
            } catch (CryptoException ex) {
            }
        }
    }

    public void setSendBufferSize(int size) {
        synchronized (lock) {
            if (state == STATE_LISTENING) {
                try {
                    // While listening, the new value goes to the socket at once. The field is
                    // stored either way, and open passes it to setSocketTimeout on the next
                    // activation.
                    RemoteSession.engine.setSocketTimeout(socket, size);
                } catch (SocketException ex) {
                    throw new CryptoException(ex);
                }
            }
            sendBufferSize = size;
        }
    }

    public void setActive(boolean active) {
        synchronized (lock) {
            if (active) {
                if (state == STATE_LISTENING) {
                    // Activating an active connection throws code 104 instead of reopening.
                    throw new CryptoException(104,
                            ErrorStrings.formatInts2(0xF7, 0x1A, 0x3F));
                }
                try {
                    // The new thread blocks on lock at the start of run until this method returns,
                    // so it sees the socket opened here. state becomes STATE_LISTENING only after
                    // open succeeds and the thread starts. On an IOException, release closes any
                    // partly made socket before the error is wrapped.
                    open();
                    receiver = new ReceiveThread(daemon);
                    receiver.start();
                    state = STATE_LISTENING;
                } catch (IOException ex) {
                    release();
                    throw new CryptoException(ex);
                }
            } else {
                if (state == STATE_LISTENING) {
                    // Deactivating an inactive connection changes nothing.
                    release();
                }
            }
        }
    }

    @Override
    public void setProtocolVersion(int version) {
        maxRetries = version;
    }

    public void setReceiveBufferSize(int size) {
        synchronized (lock) {
            if (state == STATE_LISTENING) {
                try {
                    // Works like setSendBufferSize. The receive thread also reads
                    // receiveBufferSize on each pass, so it resizes its packet to match.
                    RemoteSession.engine.setSoTimeout(socket, size);
                } catch (SocketException ex) {
                    throw new CryptoException(ex);
                }
            }
            receiveBufferSize = size;
        }
    }

    public void setBroadcast(boolean bcast) {
        synchronized (lock) {
            if (state == STATE_LISTENING) {
                // broadcast is passed in when open creates the socket, so it cannot change while
                // listening.
                throw new CryptoException(0x71, ErrorStrings.formatInts2(0x1EC, 0x40, 6));
            }
            broadcast = bcast;
        }
    }

    @Override
    public int getProtocolVersion() {
        return maxRetries;
    }

    public void setBufferLimit(int limit) {
        synchronized (lock) {
            if (state == STATE_LISTENING) {
                throw new CryptoException(0x70, ErrorStrings.formatInts2(0x18A, 0x38, 0x34));
            }
            bufferLimit = limit;
        }
    }

    public void setHost(String hostName) {
        synchronized (lock) {
            String value = hostName != null ? hostName : "";
            if (state == STATE_LISTENING) {
                // While listening, a connected socket has a fixed peer, so the host cannot change.
                // An unconnected socket just points the shared packet at the newly resolved
                // address.
                if (connected) {
                    throw new CryptoException(0x72, ErrorStrings.formatInts2(0x294, 0x34, 0x2B));
                }
                try {
                    packet.setAddress(InetAddress.getByName(value));
                } catch (UnknownHostException ex) {
                    throw new CryptoException(ex);
                }
            }
            host = value;
        }
    }

    public void setPort(int portNum) {
        synchronized (lock) {
            if (state == STATE_LISTENING) {
                if (connected) {
                    throw new CryptoException(0x73, ErrorStrings.formatInts2(0x2C8, 0x38, 0x32));
                }
                // Same rule as setHost: only an unconnected, listening socket gets the new port on
                // its shared packet.
                packet.setPort(portNum);
            }
            port = portNum;
        }
    }

    public void setLocalPort(int portNum) {
        synchronized (lock) {
            if (state == STATE_LISTENING) {
                // Local address, local port and connected are all used when open creates and
                // connects the socket, so each setter for them throws while listening.
                throw new CryptoException(0x6A, ErrorStrings.formatInts2(0x260, 0x34, 0x2D));
            }
            localPort = portNum;
        }
    }

    public void setLocalAddress(String address) {
        synchronized (lock) {
            if (state == STATE_LISTENING) {
                throw new CryptoException(0x6B, ErrorStrings.formatInts2(0x22C, 0x34, 0x40));
            }
            localAddress = address != null ? address : "";
        }
    }

    public void setConnected(boolean isConnected) {
        synchronized (lock) {
            if (state == STATE_LISTENING) {
                throw new CryptoException(0x75, ErrorStrings.formatInts2(0x156, 0x34, 0x42));
            }
            connected = isConnected;
        }
    }

    /**
     * Does not lock by itself; callers must hold lock, because notifyAll without the monitor
     * throws IllegalMonitorStateException. Clearing running wakes the receive thread from its
     * pause loop. Closing the socket makes a pending receive fail, so the thread sees running is
     * false and exits.
     */
    public final void release() {
        state = STATE_CLOSED;
        if (receiver != null) {
            receiver.running = false;
            lock.notifyAll();
            receiver = null;
        }
        if (socket != null) {
            socket.close();
        }
        socket = null;
        packet = null;
    }

    public final void open() throws SocketException, UnknownHostException {
        // Any old socket is closed first, so reopening from the receive thread's reconnect path
        // does not leave the previous socket open.
        if (socket != null) {
            socket.close();
            socket = null;
        }
        InetAddress localAddr = localAddress.length() != 0
                ? InetAddress.getByName(localAddress) : null;
        InetAddress destAddr = InetAddress.getByName(host);
        socket = RemoteSession.engine.createDatagramSocket(localAddr, localPort, broadcast);
        broadcast = RemoteSession.engine.isConnected(socket);
        // The 100 ms timeout makes receive throw SocketTimeoutException, an
        // InterruptedIOException, when no datagram arrives. This lets the loop recheck
        // receiveBufferSize at least every 100 ms.
        socket.setSoTimeout(100);
        if (connected) {
            // Connected mode needs a non-zero remote port and throws code 0x74 without one.
            if (port == 0) {
                throw new CryptoException(0x74, ErrorStrings.formatInts2(0x111, 0x45, 0x10));
            }
            RemoteSession.engine.connectSocket(socket, destAddr, port);
        }
        RemoteSession.engine.setSocketTimeout(socket, sendBufferSize);
        RemoteSession.engine.setSoTimeout(socket, receiveBufferSize);
        // The packet starts with empty data; send fills in the data before each transmission.
        packet = new DatagramPacket(Constants.EMPTY_BYTES, 0, destAddr, port);
    }

    @Override
    public String processOption(ArgumentStream stream) {
        // Most options follow one pattern: when stream.bare is true the current value is returned
        // as text, otherwise a value is read from the stream and applied, returning an empty
        // string. This first option is read-only: querying returns "0", while setting reads the
        // int and then throws code 702.
        if (stream.matchesName(ErrorStrings.formatInts2(0, 8, 0x55))) {
            if (!stream.bare) {
                stream.getInt();
                throw new CryptoException(702,
                        ErrorStrings.formatInts2(0xD7, 0x20, 0x13));
            }
            return "0";
        }
        if (stream.matchesName(ErrorStrings.formatInts2(8, 14, 5))) {
            if (!stream.bare) {
                setBroadcast(stream.getBoolean());
                return "";
            }
            return "" + broadcast;
        }
        if (stream.matchesName(ErrorStrings.formatInts2(22, 13, 0x72))) {
            if (!stream.bare) {
                setConnected(stream.getBoolean());
                return "";
            }
            return "" + connected;
        }
        if (stream.matchesName(ErrorStrings.formatInts2(35, 13, 0x4C))) {
            if (!stream.bare) {
                setBufferLimit(stream.getInt());
                return "";
            }
            return "" + bufferLimit;
        }
        if (stream.matchesName(ErrorStrings.formatInts2(48, 12, 0x45))) {
            if (!stream.bare) {
                setReceiveBufferSize(stream.getInt());
                return "";
            }
            return "" + receiveBufferSize;
        }
        if (stream.matchesName(ErrorStrings.formatInts2(60, 13, 0x55))) {
            if (!stream.bare) {
                setSendBufferSize(stream.getInt());
                return "";
            }
            return "" + sendBufferSize;
        }
        // This option is accepted in both forms and always returns an empty string without
        // changing anything.
        if (stream.matchesName(ErrorStrings.formatInts2(73, 15, 0x2B))) {
            return "";
        }
        if (stream.matchesName(ErrorStrings.formatInts2(88, 12, 0x21))) {
            if (!stream.bare) {
                socket = (DatagramSocket) (Object) stream.value;
                return "";
            }
            return "" + socket;
        }
        // Read-only like the first option: querying returns "0", and setting reads the int and
        // then throws 702.
        if (stream.matchesName(ErrorStrings.formatInts2(100, 10, 0x72))) {
            if (!stream.bare) {
                stream.getInt();
                throw new CryptoException(702,
                        ErrorStrings.formatInts2(0xB5, 0x22, 0x3D));
            }
            return "0";
        }
        if (stream.matchesName(ErrorStrings.formatInts2(0x6E, 16, 0x1E))) {
            if (!stream.bare) {
                autoReconnect = stream.getBoolean();
                return "";
            }
            // The query returns one of two fixed strings from ErrorStrings instead of the text of
            // the boolean.
            return autoReconnect
                    ? ErrorStrings.formatInts2(0x7E, 4, 0x12)
                    : ErrorStrings.formatInts2(0x82, 5, 0x6F);
        }
        if (stream.matchesName(ErrorStrings.formatInts2(0x87, 9, 0x79))) {
            if (stream.bare) {
                return getLocalAddress();
            }
            setLocalAddress(stream.value);
            return "";
        }
        if (stream.matchesName(ErrorStrings.formatInts2(0x90, 9, 0x49))) {
            if (!stream.bare) {
                setLocalPort(stream.getInt());
                return "";
            }
            return "" + getLocalPort();
        }
        if (stream.matchesName(ErrorStrings.formatInts2(0x99, 8, 0x71))) {
            if (!stream.bare) {
                maxRetries = stream.getInt();
                return "";
            }
            return "" + maxRetries;
        }
        if (stream.matchesName(ErrorStrings.formatInts2(0xA1, 10, 5))) {
            if (!stream.bare) {
                setReceiving(stream.getBoolean());
                return "";
            }
            return "" + receiving;
        }
        // This option works only in the set form; a query of it falls through to
        // super.processOption. Null or empty data sends nothing.
        if (stream.matchesName(ErrorStrings.formatInts2(0xAB, 10, 5)) && !stream.bare) {
            byte[] data = ByteUtil.getBytesDefault(stream.value);
            if (data != null && data.length != 0) {
                send(data, 0, data.length);
            }
            return "";
        }
        // Names not matched above go to the RemoteSession handler.
        return super.processOption(stream);
    }

    @Override
    public void onEvent(int errorCode, String msg) {
        throw null;
    }

    public void send(byte[] data, int pos, int len) {
        // Null data or a zero length returns quietly without checking state. Any other call when
        // not listening throws code 0x6D.
        if (data != null && len != 0) {
            synchronized (lock) {
                if (state != STATE_LISTENING) {
                    throw new CryptoException(0x6D, ErrorStrings.formatInts2(0x1C2, 0x2A, 0x28));
                }
                try {
                    // The shared packet is filled and sent under lock, so concurrent send calls
                    // cannot mix their data in it.
                    RemoteSession.engine.setPacketData(packet, data, pos, len);
                    socket.send(packet);
                    recordLastTime();
                } catch (IOException ex) {
                    throw new CryptoException(ex);
                }
            }
        }
    }

    public void sendTo(byte[] data, String host, int port) {
        throw null;
    }

    public class ReceiveThread extends Thread {

        /**
         * Only release clears this flag, under lock, and run reads it under lock.
         */
        public boolean running = true;

        public ReceiveThread(boolean daemon) {
            setDaemon(daemon);
        }

        @Override
        public void run() {
            int packetSize;
            DatagramPacket pkt;
            DatagramSocket sock;

            synchronized (lock) {
                if (!running) {
                    return;
                }
                // The size and socket are copied once under lock. A later change of the socket
                // field, such as release setting it to null, reaches this thread only through the
                // reconnect path.
                packetSize = receiveBufferSize;
                pkt = new DatagramPacket(new byte[receiveBufferSize], receiveBufferSize);
                sock = socket;
            }

            while (true) {
                try {
                    // Follow changes of the receive buffer size
                    synchronized (lock) {
                        // Shrinking only narrows the packet's length over the existing array;
                        // growing allocates a larger array. For example, going from 2048 to 512
                        // keeps the 2048-byte array with length 512, while going to 4096 allocates
                        // a new 4096-byte array.
                        if (receiveBufferSize < packetSize) {
                            pkt.setLength(receiveBufferSize);
                        } else if (receiveBufferSize > packetSize) {
                            packetSize = receiveBufferSize;
                            pkt.setData(new byte[packetSize]);
                        }
                    }

                    sock.receive(pkt);
                    int dataLen = pkt.getLength();
                    // The bytes are copied out because the packet's array is reused by the next
                    // receive.
                    byte[] data = new byte[dataLen];
                    System.arraycopy(pkt.getData(), 0, data, 0, dataLen);
                    recordLastTime();
                    // receive sets the length to the size of the datagram just read, so it is
                    // restored here. Otherwise a 100-byte datagram would cut every later datagram
                    // to 100 bytes.
                    pkt.setLength(packetSize);

                    synchronized (lock) {
                        // Wait while receiving is paused
                        while (running && !receiving) {
                            try {
                                lock.wait(100L);
                            } catch (InterruptedException ex) {
                            }
                        }
                        sendTo(data, pkt.getAddress().getHostAddress(), pkt.getPort());
                        if (!running) {
                            break;
                        }
                    }
                } catch (InterruptedIOException ex) {
                } catch (IOException ex) {
                    synchronized (lock) {
                        // An error after release ends the thread quietly; otherwise it is reported
                        // through onEvent.
                        if (!running) {
                            break;
                        }
                        CryptoException cryptoEx = new CryptoException(ex);
                        onEvent(cryptoEx.code, cryptoEx.getMessage());
                        boolean reopen = false;
                        // The socket is reopened only when autoReconnect is on and the error has
                        // code 700 and a set message, compared ignoring case. On success the
                        // thread switches to the new socket. A failed reopen is ignored, and the
                        // loop keeps the old socket.
                        if (autoReconnect && cryptoEx.code == 700
                                && cryptoEx.getMessage().equalsIgnoreCase(ErrorStrings.formatInts2(0x300, 0x1B, 0x7E))) {
                            reopen = true;
                        }
                        if (reopen) {
                            try {
                                open();
                                sock = socket;
                            } catch (IOException ioEx) {
                            }
                        }
                    }
                }
            }
        }
    }
}
