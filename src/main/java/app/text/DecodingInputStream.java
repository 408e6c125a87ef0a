/*
 * Produces decompressed bytes by reading compressed blocks from an underlying InputStream into a
 * buffer, passing them to an Inflater2, and returning what it inflates. The read path alternates
 * between inflate and fillBuffer until output appears, the inflater finishes or an error is
 * raised. An optional Checksum is updated with every inflated chunk and compared with
 * expectedCheck on close. readRemaining returns bytes that follow the compressed data, taken first
 * from the inflater's leftover input and then from the source.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public class DecodingInputStream extends InputStream implements DataSource
{
	public InputStream source;
	public Inflater2 window;
	/**
	 * Holds the count returned by the last source read, which is also the length passed to
	 * setInput.
	 */
	public int lastRead;
	public byte[] buffer;
	public boolean closed;
	
	/**
	 * Running total of bytes taken from source by fillBuffer and readRemaining.
	 */
	public long totalRead = 0;
	public Checksum checksum = null;
	/**
	 * Expected checksum value; zero turns off the comparison in close.
	 */
	public int expectedCheck = 0;
	
	public byte[] singleByte = new byte[1];
	public boolean closeUnderlying = false;
	public boolean finishedFlag = false;
	public boolean eofSeen = false;
	
	public DecodingInputStream(InputStream sourceIn)
	{
		source = sourceIn;
		window = new Inflater2();
		lastRead = 0;
		buffer = new byte[4096];
		closed = false;
	}
	
	public DecodingInputStream(InputStream sourceIn, Inflater2 inflater, int bufferSize)
	{
		source = sourceIn;
		window = inflater;
		lastRead = 0;
		buffer = new byte[bufferSize];
		expectedCheck = 0;
		closed = false;
	}
	
	@Override
	public int available() throws IOException
	{
		// Returns 1 while the inflater is unfinished, meaning more data may follow; it is not an
		// exact byte count.
		if (closed)
			throw new IOException(MessageTable.formatInts20(0,32,53));
		else if (window.finished())
			return 0;
		else
			return 1;
	}

	@Override
	public void close() throws IOException
	{
		if (closed)
			return;
		// The int is masked to its unsigned 32-bit value before the comparison, so an
		// expectedCheck of -1 matches a checksum value of 4294967295.
		if ((expectedCheck != 0) && (checksum != null) && ((expectedCheck & 0xFFFFFFFFL) != checksum.getValue()))
			throw new CryptoException(127,MessageTable.formatInts20(32,30,116));
		if (window.finished())
			flushOutput();
		if (closeUnderlying)
			source.close();
		closed = true;
	}

	@Override
	public int read() throws IOException
	{
		int bytesRead = read(singleByte,0,1);
		if (bytesRead > 0)
			return (int)(singleByte[0] & 0xFF);
		else
			return -1;
	}
	
	@Override
	public int read(byte[] output, int offset, int length)
		throws IOException
	{
		if (closed)
			throw new IOException(MessageTable.formatInts20(62,32,31));
		if ((offset < 0) || (offset+length > output.length))
			throw new ArrayIndexOutOfBoundsException(MessageTable.formatInts20(94,26,92));
		while (true)
		{
			int bytesRead = window.inflate(output,offset,length);
			if (checksum != null)
				checksum.update(output,offset,bytesRead);
			if (bytesRead > 0)
				return bytesRead;
			if (window.finished())
				return -1;
			// Refilling is allowed only after the inflater has consumed all of its current input;
			// zero output with input still left raises a CryptoException.
			if (window.inputBuffer.isAtEnd() == false)
				throw new CryptoException(199,MessageTable.formatInts20(120,15,118));
			try
			{
				int blockRead = fillBuffer();
				// Once finishedFlag is set, a fill that brings in nothing makes the call return 0
				// instead of retrying.
				if ((blockRead == 0) && finishedFlag)
					return 0;
			}
			catch (CryptoException ex)
			{
				if (bytesRead > 0)
					return bytesRead;
				throw ex;
			}
		}
	}
	
	@Override
	public long skip(long count)
		throws IOException
	{
		long total = count;
		// Discards data by reading up to 1000 bytes per pass: a count of 2500 reads 1000, then
		// 1000, then 500. If the data ends early, the method returns the number of bytes actually
		// skipped.
		byte[] skipBuf = new byte[1000];
		do
		{
			long skipping = 1000;
			if (total <= skipping)
				skipping = total;
			int nread = read(skipBuf,0,(int)skipping);
			if (nread <= 0)
				return count-total;
			total -= nread;
		}
		while (total != 0);
		return count;
	}
	
	public int fillBuffer()
	{
		try
		{
			lastRead = source.read(buffer,0,buffer.length);
			totalRead += lastRead;
			// Once eofSeen is set, an exhausted source yields 0 instead of an error.
			if (eofSeen && (lastRead <= 0))
				return 0;
			if (lastRead < 0)
			{
				// source ended before the inflater finished
				window.needDictionary();
				throw null;
			}
			if (lastRead > -1)
				window.setInput(buffer,0,lastRead);
			return lastRead;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Builds an int from count bytes in little-endian order. For bytes {0x01, 0x02} at pos 0 with
	 * count 2, the result is 0x0201, which is 513. With a count above 4, the high bytes are
	 * shifted out.
	 */
	public int readBits(byte[] buffer, int pos, int count)
	{
		int result = 0;
		for (int i=count-1; i>=0; i--)
			result = (result << 8) + (buffer[pos+i] & 0xFF);
		return result;
	}
	
	public void flushOutput()
	{
	}
	
	/**
	 * Returns exactly length bytes. The first ones come from what the inflater still holds in its
	 * input, after aligning to a byte boundary, and the rest are read one at a time from source.
	 * With length 8 and 3 bytes remaining, 3 come from the inflater and 5 from source. An early
	 * end of the source or an IOException raises CryptoException.
	 */
	public byte[] readRemaining(int length)
	{
		byte[] output = new byte[length];
		int i = length;
		if (i > window.getRemaining())
			i = window.getRemaining();
		byte[] block = new byte[i];
		window.inputBuffer.alignToByte();
		window.inputBuffer.readBytes(block,0,block.length);
		System.arraycopy(block,0,output,0,block.length);
		if (block.length < output.length)
		{
			for (i=block.length; i<output.length; i++)
			{
				try
				{
					int next = source.read();
					totalRead ++;
					if (next == -1)
						throw new CryptoException(127,MessageTable.formatInts20(201,34,59));
					output[i] = (byte)next;
				}
				catch (IOException ex)
				{
					throw new CryptoException(127,MessageTable.formatInts20(235,34,127));
				}
			}
		}
		return output;
	}
	
	// Rethrows any throwable, checked or not, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
