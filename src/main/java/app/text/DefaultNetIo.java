/*
 * Implements NetIo with no-op socket timeout and connect hooks, and isConnected returns false.
 * openFileAt returns a read-write file: at position zero it first deletes any existing file;
 * otherwise it truncates an existing file to that many bytes by copying through a renamed
 * temporary file, then seeks to the position. Datagram sockets are bound directly, and packets
 * receive a fresh copy of the given byte range.
 */
package app.text;

import java.io.RandomAccessFile;
import java.net.InetAddress;

/**
 * NetIo implementation whose socket hooks do nothing; files are opened
 * directly and packets get a copy of the given bytes.
 */
public class DefaultNetIo implements NetIo {

    public static int fileCounter = 0; // suffix counter for temporary file names

    @Override
    public void setSocketTimeout(java.net.DatagramSocket socket, int ms) {
    }

    @Override
    public void setSocketTimeout(java.net.Socket socket, int ms) {
    }

    @Override
    public java.io.RandomAccessFile openFileAt(String fileName, long position) {
        RandomAccessFile raf = null;

        try {
            java.io.File file = new java.io.File(fileName);

            // Position zero means starting empty, so any old file is deleted before it is opened.
            if (position == 0) {
                if (file.exists()) {
                    file.delete();
                }
                String mode = "rw";
                raf = new RandomAccessFile(fileName, mode);
                return raf;
            }

            // Non-zero position: keep only the first position bytes of an existing file
            if (file.exists()) {
                // The temporary name is the file name followed by the counter, which is
                // incremented on each use, so successive truncations do not reuse a name.
                java.io.File tempFile = new java.io.File(StringBuilderFactory.newBuilder(fileName).append(fileCounter++).toString());
                file.renameTo(tempFile);
                java.io.FileInputStream fis = new java.io.FileInputStream(tempFile);
                java.io.FileOutputStream fos = new java.io.FileOutputStream(fileName);
                byte[] buf = new byte[4096];
                long copied = 0;
                int bytesRead = -1;
                // Copies at most position bytes. Example: position 5000 with 4096-byte reads. The
                // first pass copies 4096; on the second, copied reaches 8192, so bytesRead drops
                // by 3192 to 904, for 5000 bytes in all. A shorter file stops at end of input.
                do {
                    bytesRead = fis.read(buf);
                    if (bytesRead == -1) {
                        break;
                    }
                    copied += bytesRead;
                    boolean reachedEnd = copied >= position;
                    if (reachedEnd) {
                        bytesRead -= (int) (copied - position);
                    }
                    fos.write(buf, 0, bytesRead);
                } while (!(copied >= position));
                fos.close();
                fis.close();
                tempFile.delete();
            }
            String mode = new String("rw");
            raf = new RandomAccessFile(fileName, mode);
            // If the file was shorter than position, or absent, the seek lands past its end, which
            // RandomAccessFile allows.
            raf.seek(position);
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown through sneakyThrow, so callers see the
            // original exception type with no wrapper.
            throw sneakyThrow(e);
        }
        return raf;
    }

    @Override
    public java.net.DatagramSocket createDatagramSocket(InetAddress localAddr, int localPort, boolean unused3) throws java.net.SocketException {
        // The boolean argument is ignored; the DatagramSocket constructor takes the port before
        // the address.
        return new java.net.DatagramSocket(localPort, localAddr);
    }

    @Override
    public void setPacketData(java.net.DatagramPacket packet, byte[] data, int offset, int len) {
        // The packet gets its own array of exactly len bytes, so later changes to data do not
        // reach it.
        byte[] copy = new byte[len];
        System.arraycopy(data, offset, copy, 0, len);
        packet.setData(copy);
        packet.setLength(len);
    }

    @Override
    public void setSoTimeout(java.net.DatagramSocket socket, int ms) {
    }

    @Override
    public void connectSocket(java.net.DatagramSocket socket, InetAddress addr, int port) {
    }

    @Override
    public void setSoTimeout(java.net.Socket socket, int ms) {
    }

    @Override
    public boolean isConnected(java.net.DatagramSocket socket) {
        return false;
    }

    // Rethrows any exception unchecked, as the interface declares none here.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
