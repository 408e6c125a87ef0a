/*
 * Supplies file and datagram-socket helpers on top of DefaultNetIo: a read-write file truncated or
 * extended to a given position, a UDP socket bound with a chosen reuse-address setting, and an
 * isConnected answer taken from the socket's reuse-address flag.
 */
package app.text;

import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class FileSocketFactory extends DefaultNetIo
{
	@Override
	public RandomAccessFile openFileAt(String path, long pos)
	{
		try {

			// The file is created if absent, and seek followed by setLength(pos) makes pos the end
			// of the file. For example, a 100-byte file opened at 40 becomes 40 bytes long with
			// the pointer at its end.
			RandomAccessFile buffer = new RandomAccessFile(path, "rw");
			buffer.seek(pos);
			buffer.setLength(pos);

			return buffer;
		}
		catch (Throwable throwable) {
			// Checked exceptions such as IOException pass through rethrowUnchecked, so openFileAt
			// needs no throws clause.
			throw rethrowUnchecked(throwable);
		}
	}

	@Override
	public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress) throws SocketException
	{
		DatagramSocket socket;
		try
		{
			// The socket is created unbound so the reuse flag is set before bind is called.
			socket=new DatagramSocket((SocketAddress)null);
			socket.setReuseAddress(reuseAddress);
			socket.bind(new InetSocketAddress(address,port));
			return socket;
		}
		catch(Throwable throwable)
		{
			// If that route fails, the fallback constructor binds at once and leaves the reuse
			// flag at its default.
			return new DatagramSocket(port,address);
		}
	}

	@Override
	public boolean isConnected(DatagramSocket socket)
	{
		try
		{
			return socket.getReuseAddress();
		}
		catch(Throwable throwable)
		{
			return false;
		}
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// The cast to T is erased at run time, so the original throwable is thrown unchanged. The
		// RuntimeException return type only lets callers write "throw rethrowUnchecked(...)".
		throw (T)thrown;
	}
}
