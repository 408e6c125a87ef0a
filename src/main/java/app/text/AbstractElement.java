/*
 * Reads one tag-length-content element from a byte array in steps, keeping its progress in public
 * fields so a call that runs out of data can be repeated later with more bytes. parse reads the
 * header once, then hands off to readContent, which subclasses replace to read their nested
 * elements in order and end with skipEndOfContents. Indefinite-length content is rebuilt as the
 * concatenation of its children's re-encodings, so content never holds the end-of-contents marker.
 * Writing runs the other way, through writeContent into a DataWriter.
 */
package app.text;

import java.io.ByteArrayOutputStream;

/**
 * A BER/DER element (tag, length, content) that can be parsed incrementally: parse may stop when
 * the data runs out and is resumed by calling it again with more data and the offset it returned.
 * Once the element is finished, complete is set and onComplete runs. Subclasses read their own
 * content in readContent and write it in writeContent.
 */
public class AbstractElement {
	/** The tag expected when parsing (checked when strictTag is set) and written by writeContent. */
	public int tagNumber = 0;
	/** The tag byte actually read. */
	public int firstByte = 0;
	/** The raw content of an element read by the default readContent. */
	public byte[] content = null;
	/** Length of the content (for an indefinite length, the bytes used up to the end marker). */
	public int length = 0;
	/** Size of the tag and length bytes. */
	public int headerSize = 0;
	/**
	 * Once set, parse returns the offset unchanged; composite subclasses rely on this to call
	 * parse on every child again when resuming.
	 */
	public boolean complete = false;
	/**
	 * True when the header announced an indefinite length; length then stays 0 until the
	 * end-of-contents marker is read.
	 */
	public boolean indefinite = false;
	/** Set by default; callers also use it to mark an optional element as present. */
	public boolean definiteLength = true;
	/** Whether a tag other than tagNumber is refused. */
	public boolean strictTag = true;

	/** Whether the tag and length have been read. */
	public boolean headerRead = false;
	/** Offset of the first content byte. */
	public int contentStart = 0;
	/** Content bytes read so far (definite length). */
	public int contentRead = 0;
	/** The nested element being read in an indefinite-length content. */
	public AbstractElement pendingChild = null;
	/** The nested elements read so far in an indefinite-length content. */
	public ByteArrayOutputStream collected = null;

	/**
	 * Parses the element, or resumes parsing it, from the given offset.
	 *
	 * @return The offset after the data used. The element is finished when complete is set.
	 */
	public int parse(byte[] data, int offset) {
		// Further calls on a finished element do nothing, so onComplete runs only once.
		if (complete) {
			return offset;
		}
		if (!headerRead) {
			// The header is taken whole, with DataWriter's header reading, or not at all.
			DataWriter header = new DataWriter(data);
			header.pos = offset;
			try {
				header.readHeader();
			} catch (CryptoException e) {
				// Code 447 is treated as a header cut short: nothing is recorded and the same
				// offset is returned, so the next call reads the header again from the start.
				if (e.code == 447) {
					return offset;
				}
				throw e;
			}
			firstByte = header.tag;
			// With strictTag off any tag is accepted; saveTag later copies it into tagNumber for
			// writing.
			if (strictTag && firstByte != tagNumber) {
				throw new CryptoException(446, "Unexpected tag " + firstByte + ", expected " + tagNumber);
			}
			indefinite = header.indefinite;
			length = indefinite ? 0 : header.length;
			headerSize = header.pos - offset;
			offset = header.pos;
			contentStart = offset;
			contentRead = 0;
			headerRead = true;
			// An empty definite content finishes here with the shared empty array, without
			// entering readContent.
			if (!indefinite && length == 0) {
				content = Constants.EMPTY_BYTES;
				complete = true;
				onComplete();
				return offset;
			}
		}
		offset = readContent(data, offset);
		if (complete) {
			// Length then counts everything from contentStart to the end, the two marker bytes
			// included; one 3-byte child plus the marker gives 5.
			if (indefinite) {
				length = offset - contentStart;
			}
			onComplete();
		}
		return offset;
	}

	/**
	 * Reads the content as raw bytes. An indefinite-length content is read as nested elements up
	 * to the end-of-contents marker and kept in their definite-length form.
	 */
	public int readContent(byte[] data, int offset) {
		if (indefinite) {
			if (collected == null) {
				collected = new ByteArrayOutputStream();
			}
			while (true) {
				if (pendingChild == null) {
					// Two bytes are needed to tell the marker from a child's header, so with fewer
					// than two left the call waits for more data.
					if (offset + 1 >= data.length) {
						return offset;
					}
					if (data[offset] == 0 && data[offset + 1] == 0) {
						content = collected.toByteArray();
						complete = true;
						return offset + 2;
					}
					// A fresh child takes any tag; an unfinished one stays in pendingChild so the
					// next call resumes it.
					pendingChild = new AbstractElement();
					pendingChild.strictTag = false;
				}
				offset = pendingChild.parse(data, offset);
				if (!pendingChild.complete) {
					return offset;
				}
				// The child is re-encoded with the tag it was read with; a nested indefinite child
				// is written from its own content, which already holds its children's
				// re-encodings.
				pendingChild.saveTag();
				byte[] child = pendingChild.toByteArray();
				collected.write(child, 0, child.length);
				pendingChild = null;
			}
		}
		// The buffer is kept across resumed calls and reallocated only when its size does not
		// match length.
		if (content == null || content.length != length) {
			content = new byte[length];
		}
		// Copies what is available up to the remaining length; with length 10 and 4 bytes left in
		// data, 4 are copied and the next call copies up to the other 6.
		int n = Math.min(length - contentRead, data.length - offset);
		if (n > 0) {
			System.arraycopy(data, offset, content, contentRead, n);
			contentRead += n;
			offset += n;
		}
		if (contentRead == length) {
			complete = true;
		}
		return offset;
	}

	/** Called once when the element is finished. */
	public void onComplete() {
	}

	/** Writes the element with its raw content. */
	public void writeContent(DataWriter writer) {
		writer.putTagged(content, tagNumber);
	}

	/**
	 * Finishes the element after its content: with an indefinite length the end-of-contents
	 * marker is read first (when it is not there yet, the element stays incomplete).
	 */
	public int skipEndOfContents(byte[] data, int offset) {
		if (complete) {
			return offset;
		}
		// Definite content needs no marker; indefinite content must be followed by 00 00 or error
		// 446 is thrown, and the call waits while fewer than two bytes remain.
		if (indefinite) {
			if (offset + 1 >= data.length) {
				return offset;
			}
			if (data[offset] != 0 || data[offset + 1] != 0) {
				throw new CryptoException(446, "End of contents expected at " + offset);
			}
			offset += 2;
			length = offset - contentStart;
		}
		complete = true;
		return offset;
	}

	public int readUnsignedByte(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	/** Drops the state kept while reading the content. */
	public void skipContent() {
		pendingChild = null;
		collected = null;
	}

	/** Keeps the tag that was read, so the element is written with it. */
	public void saveTag() {
		// Needed before writing an element read with strictTag off, since writeContent uses
		// tagNumber, which is 0 unless set.
		tagNumber = firstByte;
	}

	/** @return The DER encoding of the element. */
	public byte[] toByteArray() {
		// Encodes through writeContent, so a subclass's override decides the bytes.
		DataWriter writer = new DataWriter();
		writeContent(writer);
		return writer.getEncoded();
	}
}
