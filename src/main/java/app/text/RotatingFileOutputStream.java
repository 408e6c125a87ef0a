/*
 * Writes to a file. When the name holds a run of '?' after its first character and the size limit
 * is positive, it moves to a new numbered file each time the limit is reached. bytesWritten counts
 * bytes in the current file. openFile closes the current stream, resets that count, puts the
 * zero-padded fileIndex into the '?' run and advances fileIndex. The constructor opens the first
 * file, numbered 0.
 */
package app.text;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RotatingFileOutputStream extends OutputStream
{
	public OutputStream out = null;
	public long bytesWritten = 0;
	public int fileIndex = 0;

	public long maxFileSize;
	public String baseFileName;
	public boolean overwrite;

	public RotatingFileOutputStream(String baseFileName, long maxFileSize, boolean overwriteFile)
	{
		// Only a name with a run of '?' makes a numbered series; a single file takes all output.
		this.maxFileSize = baseFileName.indexOf("?") > 0 ? maxFileSize : 0;
		this.baseFileName = baseFileName;
		this.overwrite = overwriteFile;
		openFile(baseFileName);
	}

	@Override
	public void close() throws IOException
	{
		out.close();
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}
	@Override
	public void write(int b)
	{
		// Single-byte writes rotate before writing. Array writes rotate right after reaching the
		// limit, so an array write ending exactly on it opens the next file at once.
		if (maxFileSize > 0 && bytesWritten >= maxFileSize) {
			openFile(baseFileName);
		}
		try {
			out.write(b);
		} catch (IOException e) {
			throw new CryptoException(3, StringBuilderFactory.appendTwo(new StringBuilder().append(IntJoiner.joinInts2(1428, 20, 113)), baseFileName, "\"."));
		}
		++bytesWritten;
	}
	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// A null array or a range outside b, including an off + len that overflows int, is
		// rejected before anything is written.
		if (null == b) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		while (len > 0)	{
			// Example: with limit 100, 90 bytes already written and len 25, this writes 10,
			// rotates, then writes 15.
			int partialCount = (maxFileSize > 0) ? (int) Math.min(len, maxFileSize - bytesWritten) : len;
			out.write(b, off, partialCount);
			off += partialCount;
			len -= partialCount;
			bytesWritten += partialCount;
			if (maxFileSize > 0 && bytesWritten >= maxFileSize) {
				openFile(baseFileName);
			}
		}
	}

	public final void openFile(String fileName)
	{
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			throw new CryptoException(304, IntJoiner.joinInts2(1343, 20, 36) + fileName + "\".");
		}

		bytesWritten = 0;
		if (maxFileSize > 0 && fileName.indexOf("?") > 0)
		{
			// Calculate actual filename with sequence numbers if needed
			int idx = fileName.indexOf("?");
			int questionCount = 0;
			for (int i = idx; i < fileName.length() && fileName.charAt(i) == '?'; i++) {
				questionCount++;
			}
			String number = StringBuilderFactory.newBuilder("").append(fileIndex).toString();

			// Example: "log???.txt" with fileIndex 7 becomes "log007.txt"; a longer number is not
			// cut, so 1000 gives "log1000.txt".
			while (questionCount > number.length()) {
				number = StringBuilderFactory.concat("0", number);
			}
			fileName = fileName.substring(0, idx) + number + fileName.substring(idx + questionCount);
			++fileIndex;
		}
		boolean fileExists = new File(fileName).exists();
		// This runs after the previous stream was closed, so a refusal leaves out closed.
		if (!overwrite && fileExists) {
			throw new CryptoException(8, IntJoiner.joinInts2(1363, 6, 62) + fileName + IntJoiner.joinInts2(1369, 39, 6));
		}
		try {
			out = new BufferedOutputStream(new FileOutputStream(fileName));
		} catch (IOException e) {
			throw new CryptoException(3, IntJoiner.joinInts2(1408, 20, 123) + fileName + "\".");
		}
	}
}
