/*
 * Checks AuthState as a UDP endpoint against a real loopback DatagramSocket, and SecureChannel as
 * a TCP client whose length-prefixed frames reach an overridden sendTo. Each test sets the
 * addresses and ports through setters before activating anything. The waits rely on the lock
 * object given to the constructors, but they poll in short slices up to a five-second deadline, so
 * they end even if no notify comes. The last test requires that a local-port change is refused
 * with CryptoException while the endpoint is active.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** UDP datagrams both ways on loopback through UdpConnection. */
public class UdpJobsTest {

    @Test
    public void datagramsBothWays() throws Exception {
        Object lock = new Object();
        AuthState u = new AuthState(null, lock);
        // Port 0 lets the system pick a free port on loopback, and try-with-resources closes the
        // peer even when an assertion fails.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Without this timeout, receive would block forever if the datagram never arrived.
            peer.setSoTimeout(5000);
            u.setLocalAddress("127.0.0.1");
            u.setHost("127.0.0.1");
            u.setPort(peer.getLocalPort());
            // Activation comes after host and port are set, because the last test shows settings
            // are refused once active.
            u.setActive(true);
            u.send("abc".getBytes(), 0, 3);
            DatagramPacket in = new DatagramPacket(new byte[16], 16);
            peer.receive(in);
            assertEquals("abc", new String(in.getData(), 0, in.getLength()));

            // No local port was set, so the reply goes to whatever port getLocalPort reports after
            // activation.
            peer.send(new DatagramPacket("xyz".getBytes(), 3, InetAddress.getLoopbackAddress(), u.getLocalPort()));
            synchronized (lock) {
                long end = System.currentTimeMillis() + 5000;
                // The condition is checked again after every wait, so a spurious wakeup or a
                // missed notify only costs up to 100 ms.
                while (u.data == null && System.currentTimeMillis() < end) {
                    lock.wait(100);
                }
            }
            assertArrayEquals("xyz".getBytes(), u.data);
            // The receiver must record the sender's port, which here is the peer's port.
            assertEquals(peer.getLocalPort(), u.sourcePort);
        } finally {
            u.close();
        }
        // This is checked after close and outside the try, so it sees the state close left behind.
        assertEquals(1, u.state);
    }

    /** Over TCP: two length-framed datagrams written in one TCP write are both delivered. */
    @Test
    public void twoFramesInOneWriteBothDelivered() throws Exception {
        Object lock = new Object();
        List<String> got = new ArrayList<>();
        // The override records each delivered frame under the shared lock and wakes the waiting
        // test thread.
        AuthState cfg = new AuthState(null, lock) {
            @Override
            public void sendTo(byte[] data, String host, int port) {
                synchronized (lock) {
                    got.add(new String(data));
                    lock.notifyAll();
                }
            }
        };
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            cfg.setHost("127.0.0.1");
            cfg.setPort(server.getLocalPort());
            SecureChannel ch = new SecureChannel(null, new Object(), cfg);
            ch.sendData("abc".getBytes(), 3);
            try (Socket s = server.accept()) {
                // These 13 bytes hold two frames, each a 4-byte big-endian length followed by its
                // bytes: length 2 then "ok", and length 3 then "yes". Because they come in one
                // write, the reader must split frames out of a single read.
                s.getOutputStream().write(new byte[] {0, 0, 0, 2, 'o', 'k', 0, 0, 0, 3, 'y', 'e', 's'});
                synchronized (lock) {
                    long end = System.currentTimeMillis() + 5000;
                    while (got.size() < 2 && System.currentTimeMillis() < end) {
                        lock.wait(50);
                    }
                    // The list is read under the same lock that sendTo writes under, and the order
                    // must be "ok" then "yes".
                    assertEquals(List.of("ok", "yes"), got);
                }
            } finally {
                // This runs in finally, so the channel is shut down before the server socket
                // closes, even if the wait times out.
                ch.engine.setConnected(false);
            }
        }
    }

    @Test(expected = CryptoException.class)
    public void settingsLockedWhileListening() throws Exception {
        AuthState u = new AuthState(null, new Object());
        u.setLocalAddress("127.0.0.1");
        u.setHost("127.0.0.1");
        // Any port works here, because the test never sends anything.
        u.setPort(9);
        u.setActive(true);
        try {
            // The finally still runs close, and the CryptoException from this call is what the
            // test expects.
            u.setLocalPort(1234);
        } finally {
            u.close();
        }
    }
}
