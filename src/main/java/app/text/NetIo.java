package app.text;

import java.net.InetAddress;

/**
 * Socket and file I/O hooks used by the networking code.
 */
public interface NetIo {
    void setSocketTimeout(java.net.DatagramSocket socket, int ms) throws java.net.SocketException;

    void setSocketTimeout(java.net.Socket socket, int ms) throws java.net.SocketException;

    /** Open a RandomAccessFile positioned at the given offset. */
    java.io.RandomAccessFile openFileAt(String path, long position) throws java.io.IOException;

    /** Create a DatagramSocket bound to the given local address/port. */
    java.net.DatagramSocket createDatagramSocket(InetAddress localAddr, int localPort, boolean reuse) throws java.net.SocketException;

    /** Set the given byte range as the packet's data. */
    void setPacketData(java.net.DatagramPacket packet, byte[] data, int offset, int len);

    void setSoTimeout(java.net.DatagramSocket socket, int ms) throws java.net.SocketException;

    void connectSocket(java.net.DatagramSocket socket, InetAddress addr, int port);

    void setSoTimeout(java.net.Socket socket, int ms) throws java.net.SocketException;

    boolean isConnected(java.net.DatagramSocket socket);
}
