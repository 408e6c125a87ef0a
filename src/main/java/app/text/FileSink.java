/*
 * Writes data either to an OutputStream or to a RandomAccessFile opened by name at an offset, or
 * passes it on in chunks. Opening and writing failures become CryptoException code 304, and
 * onError decides whether an opening failure is thrown, reported or ignored. Streams are released
 * through closeStreams, and flushBuffer resets the buffer and connection while holding lock.
 */
package app.text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileSink extends ProxyTunnelClient {

	public int sinkId;
	public ByteBuffer buffer = new ByteBuffer();
	public InputStream input = null;
	public String filePath = "";
	public String fileName = "";

	public int onError = 0;

	public OutputStream output = null;
	public RandomAccessFile randomFile = null;
	public long position = 0;

	public ByteCounter[] slots = { new ByteCounter(), new ByteCounter() };
	public int state2 = 0;

	static {
		ByteUtil.toBytes(" ");
		ByteUtil.toBytes("-");
	}

	public FileSink(Object stage, Object source) {
		super(stage, null, source);
		setTimeout(60);
		autoFlush = true;
	}

	/**
	 * On failure, onError 0 throws, 1 passes the exception to reportResult, and any other value
	 * drops it, leaving randomFile as it was.
	 */
	public void openFile(long offset) {
		try {
			randomFile = RemoteSession.engine.openFileAt(fileName, offset);
		} catch (IOException ioe) {
			CryptoException cex = new CryptoException(304,
					IntFormatter.buildIntText(48, 24, 3) + fileName + "\".");
			if (onError == 0) {
				throw cex;
			} else if (onError == 1) {
				reportResult(cex);
			}
		}
	}

	public boolean isOpen() {
		// A non-empty fileName counts as open even before openFile succeeds.
		return output != null || fileName.length() != 0;
	}

	public String getFileName() {
		return fileName;
	}

	public void closeStreams() {
		// output is closed and cleared only when this object owns it. Close errors are ignored,
		// but the field is cleared anyway.
		if (output != null && ownsOutput) {
			try {
				output.close();
			} catch (IOException ex2) {
			} finally {
				output = null;
			}

		}
		if (randomFile != null) {
			try {
				randomFile.close();
			} catch (IOException ex3) {
			} finally {
				randomFile = null;
			}

		}
	}

	public long getLength() {
		// With an input stream, the length is what available() reports, and 0 if that call fails.
		if (input != null) {
			int av;
			try {
				av = input.available();
			} catch (Exception ex5) {
				return 0;
			}

			return av;
		}
		if (filePath != null && filePath.length() > 0) {
			final File theFile = new File(filePath);
			if (!theFile.exists()) {
				// A filePath naming a missing file throws code 303, while an empty or null path
				// gives 0.
				throw new CryptoException(303,
						IntFormatter.buildIntText(18, 30, 38));
			}

			return theFile.length();
		}
		return 0;
	}

	public void setFileName(final String s) {
		fileName = ByteUtil.nullToEmpty(s);
		// A named file replaces the stream, so later writes in writeWithTrailer go to randomFile.
		if (fileName.length() != 0) {
			output = null;
		}

	}

	@Override
	public void resetState() {
		state = initialState;
		if (state == 0) {
			// A zero initialState is replaced by 2 when port equals state2, and by 1 otherwise.
			state = port == state2 ? 2 : 1;
		}
	}

	@Override
	public void onData(final int offset, final byte[] array) {
		if (sink == null) {
			// position advances by the byte count before the write, so writeAt receives the new
			// end position.
			writeAt(0, position += offset, array);
		}
	}

	public void writeBlock(final byte[] data, final int byteCount) {
		writeTo(data, 0, data.length, byteCount, null);
	}

	public void writeTo(final byte[] array, final int n, final int n2, final int n3,
			final OutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.write(array, n, n2);
				// n3 equal to 1 skips the onData callback after a stream write.
				if (n3 != 1) {
					onData(n2, array);
				}
			} catch (IOException ex) {
				throw new CryptoException(304, ex.getMessage());
			}
		} else {
			// Without a stream, the data goes through sendInChunks in pieces of at most 65536
			// bytes.
			sendInChunks(array, n, n2, n3, 65536);
		}
	}

	public void writeWithTrailer(final byte[] array, final int off, final int len, final byte[] array2) {
		// output takes priority over randomFile. If neither is set, nothing is written. array2
		// must not be null, and an empty trailer is skipped.
		if (output != null) {
			try {
				output.write(array, off, len);
				if (array2.length > 0) {
					output.write(array2);
				}
			} catch (IOException ex) {
				// Both streams are closed before the error is thrown, so a failed file is not
				// written again.
				closeStreams();
				throw new CryptoException(304,
						IntFormatter.buildIntText(72, 29, 103));
			}
		} else if (randomFile != null) {
			try {
				randomFile.write(array, off, len);
				if (array2.length > 0) {
					randomFile.write(array2);
				}
			} catch (IOException ex2) {
				closeStreams();
				throw new CryptoException(304,
						IntFormatter.buildIntText(101, 19, 93)
								+ fileName + "\".");
			}
		}
	}

	@Override
	public void enterWait() {
		super.enterWait();
		phase = 1;
	}

	public void flushBuffer() {
		synchronized (lock) {
			// An active connection is left alone. Otherwise flushing stops, buffered bytes are
			// dropped and connectOrClose runs.
			if (isConnected()) {
				return;
			}
			setFlushing(false);
			buffer.reset();
			connectOrClose(true, true);
		}
	}

	public void writeAt(int field, long off, byte[] arr) {
		throw null;
	}
}
