/*
 * Streams the bytes held in a ByteBuffer one at a time. position is the index of the last byte
 * read, and -1 before the first read. Reaching the end, or calling close, empties the buffer and
 * sets position back to -1.
 */
package app.text;

import java.io.InputStream;

public class ByteBufferInputStream extends InputStream {
	
	// implementation
	
	public ByteBuffer buffer = new ByteBuffer();
	public int position = -1;

	// lifecycle
	
	public ByteBufferInputStream() {
	} // constructor

	// InputStream
	
	@Override
	public int available() {
		if (position < 0) {
			return buffer.length;
		} // if
		else {
			// With 10 buffered bytes and index 2 already read, 10 - 2 - 1 = 7 bytes remain.
			return buffer.length - position - 1;
		} // if
	} // available

	@Override
	public void close() {
		buffer.reset();
		position = -1;
	} // close

	@Override
	public int read() {
		position++;
		if ( (position < 0) ||
		     (position >= buffer.length) ) {
		    position = -1;
			buffer.reset();
		    return -1;
		} // if
		// The mask returns bytes 0x80 to 0xFF as 128 to 255, so a data byte never looks like the
		// end-of-stream value -1.
		return ((int)buffer.byteAt(position)) & 0x00ff;
	} // read

} // ByteBufferInputStream
