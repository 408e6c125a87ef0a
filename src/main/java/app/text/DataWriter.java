/*
 * Encodes and decodes ASN.1 tag-length-value data. A reading instance walks data with a cursor
 * (pos, limit, markPos, elementIndex), and readHeader fills tag, length and indefinite for
 * getContents, readInteger and readOid to consume; hasNext peeks at the next header and then
 * restores the cursor. A writing instance appends elements to out, either with a definite length
 * at once or by opening an element with startIndefinite and later closing it in endConstructed,
 * which may patch in the real length; toEncodedBlock can wrap everything in wrapTag. scanTlv finds
 * element bounds without moving the cursor, and parseChildren and parseAll use it to build a tree
 * of child instances.
 */
package app.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads and writes BER/DER-encoded data.
 *
 * <p>This class supports two modes of operation:
 * <ol>
 *   <li><b>Read mode</b> – wraps a fixed byte array and parses it sequentially.</li>
 *   <li><b>Write mode</b> – accumulates output via {@code out} and converts
 *       to a fixed array on demand.</li>
 * </ol>
 * </p>
 */
public class DataWriter {
	/**
	 * Bytes being read; a writer keeps the empty array here and works only on out.
	 */
	public byte[] data = Constants.EMPTY_BYTES;
	/**
	 * Read cursor; readByte advances it and refuses to pass limit.
	 */
	public int pos = 0;
	/**
	 * Start offset of child number elementIndex, kept by seekChild so that forward seeks resume
	 * here instead of rescanning from offset 0.
	 */
	public int markPos = 0;
	public int elementIndex = 0;
	/** The end of the data (exclusive). */
	public int limit = 0;
	/** Tag type. */
	public int tag = 0;
	/** Length of contents. */
	public int length = 0;
	/** Indefinite length. */
	public boolean indefinite = false;
	/**
	 * Copied from the parent's indefinite flag; when set, hasNext skips its bounds check and
	 * getContents steps over the two end-of-contents bytes at the end.
	 */
	public boolean inheritedIndefinite = false;
	/** End of contents? */
	public boolean endOfContents = false;
	/**
	 * When nonzero, toEncodedBlock and appendNode put this tag and a length header around out;
	 * readers built by subNodeAt and asContentNode record the tag of the element whose contents
	 * they hold.
	 */
	public int wrapTag = 0;
	/**
	 * Write buffer; null for instances built from an array, so write methods need the no-argument
	 * constructor or reset first.
	 */
	public ByteArrayOutputStream out = null;
	/**
	 * Reader whose pos is moved past an indefinite-length element once getContents has read it
	 * through this child.
	 */
	public DataWriter parent = null;
	/**
	 * When false, toEncodedBlock writes an indefinite-length header even while indefiniteOffset is
	 * 0.
	 */
	public boolean definiteLength = true;
	/**
	 * Set by appendEncoded from an appended block's offset; a positive value also makes
	 * toEncodedBlock use an indefinite-length header.
	 */
	public int indefiniteOffset = 0;

	/**
	 * Stack of offsets in out where startIndefinite wrote a two-byte header; endConstructed pops
	 * the newest, so opens and closes must nest.
	 */
	public Vector openStarts = new Vector();
	/**
	 * Filled by parseChildren for constructed elements only; until then getChild fails while
	 * childCount returns 0.
	 */
	public Vector children = null;

	public DataWriter() {
		out = new ByteArrayOutputStream();
	}

	/**
	 * The array is held as given, so later changes to it are seen by this reader.
	 */
	public DataWriter(byte[] data) {
		this.data = data;
		limit = data.length;
	}

	public DataWriter(byte[] data, int wrapTag) {
		this.data = data;
		this.wrapTag = wrapTag;
		limit = data.length;
	}

	/**
	 * Used by getContents to read the children of an indefinite-length element in the parent's own
	 * array.
	 */
	public DataWriter(byte[] data, int wrapTag, DataWriter parent) {
		this.data = data;
		this.wrapTag = wrapTag;
		this.inheritedIndefinite = parent.indefinite;
		this.limit = data.length;
		this.parent = parent;
	}

	/** Checks that the array is a single, complete and well-formed ASN.1 DER or BER object. */
	public static boolean isValid(byte[] data) {
		// Padding is not allowed, so one trailing byte after a complete element makes this false.
		return checkWellFormed(data, false);
	}

	/**
	 * Each maximal run of digits becomes one number and every other character separates runs, so
	 * "1.2.840" gives {1, 2, 840}; Long.parseLong followed by the int cast truncates values beyond
	 * int range.
	 */
	public static int[] parseNumbers(String s) {
		int[] numbers = new int[255];
		int slen = s.length();
		int idx = 0;
		int count = 0;
		while (idx < slen) {
			while (idx < slen && !Character.isDigit(s.charAt(idx))) idx++;
			int start = idx;
			while (idx < slen && Character.isDigit(s.charAt(idx))) idx++;
			if (start != idx) {
				numbers[count++] = (int) Long.parseLong(s.substring(start, idx));
			}
		}
		int result[] = new int[count];
		System.arraycopy(numbers, 0, result, 0, count);
		return result;
	}

	/**
	 * Short form below 128, otherwise the fewest big-endian length bytes: 300 = 0x012C gives lb =
	 * 2 and writes 0x82 0x01 0x2C. The tag is always a single byte.
	 */
	public static void writeTagAndLength(ByteArrayOutputStream out, int tag, int length) {
		out.write(tag);
		if (length < 128) {
			out.write(length);
		} else {
			int lb = 0;
			for (int i = 0; i < 4; i++) if ((length >>> (i * 8)) != 0) lb = i + 1;
			out.write(lb | 0x80);
			while (lb > 0) out.write((length >>> (--lb * 8)) & 0xFF);
		}
	}

	/**
	 * Locates the element starting at start within [start, limit) and reports its tag, content
	 * start, content end (dataEnd, before any end marker), element start and end (after the
	 * marker); malformed input returns false rather than throwing. At least two bytes are
	 * required.
	 */
	public static boolean scanTlv(byte[] data, int start, int limit, int[] out_tag, int[] out_contentStart, int[] out_dataEnd, int[] out_elementStart, int[] out_end) {
		out_elementStart[0] = start;
		if (start < 0 || limit > data.length || start > limit - 2) return false;
		int fpos = start;
		int ftag = data[fpos++] & 0xFF;
		out_tag[0] = ftag;
		int flen = data[fpos++] & 0xFF;
		// A zero tag with zero length is the end-of-contents marker; it is reported as a two-byte
		// element, which callers detect through end minus start equal to 2.
		if (ftag == 0 && flen == 0) {
			out_contentStart[0] = fpos;
			out_dataEnd[0] = fpos;
			out_end[0] = fpos;
			return true;
		} else {
			boolean findef = false;
			if ((flen & 0x80) > 0) {
				flen &= 0x7F;
				// Up to four length bytes fit an int; four bytes with the top bit set give a
				// negative value, which is rejected below.
				if (flen > 4) return false;  // too long
				if (flen == 0) {
					findef = true;
					flen = 0;
				} else {
					if (flen > limit - fpos) return false;
					int l = 0;
					for (int i = 0; i < flen; i++) {
						l <<= 8;
						l |= data[fpos++] & 0xFF;
					}
					flen = l;
				}
			}
			if (flen < 0) return false;
			if (!findef && flen > limit - fpos) return false;
			out_contentStart[0] = fpos;
			if (findef) {
				// Children may themselves be indefinite, so each child is measured by recursion
				// until a two-byte end marker is met.
				if ((out_tag[0] & 0x20) == 0x20) {
					// constructed tag: scan children recursively looking for end marker
					int tpos = fpos;
					boolean eofFound = false;
					int[] childTag = new int[]{0};
					int[] childContentStart = new int[]{0};
					int[] childDataEnd = new int[]{0};
					int[] childStart = new int[]{0};
					int[] childEnd = new int[]{0};
					while (!eofFound && tpos < limit) {
						if (!scanTlv(data, tpos, limit, childTag, childContentStart, childDataEnd, childStart, childEnd)) return false;
						if (childTag[0] == 0 && childEnd[0] - childStart[0] == 2) {
							eofFound = true;
						}
						tpos = childEnd[0];
					}
					if (eofFound) {
						out_dataEnd[0] = childEnd[0] - 2;
						out_end[0] = childEnd[0];
						return true;
					} else {
						return false;
					}
				} else {
					// primitive tag: scan for the end-of-contents marker
					while (fpos < limit - 1) {
						int b0 = data[fpos], b1 = data[fpos + 1];
						if ((b0 & ~0x20) == 0 && (b1 & ~0x20) == 0) {
							out_dataEnd[0] = fpos;
							out_end[0] = fpos + 2;
							return true;
						}
						fpos++;
					}
					return false;
				}
			} else {
				int end = fpos + flen;
				if (end > limit) return false;
				out_dataEnd[0] = end;
				out_end[0] = end;
				return true;
			}
		}
	}

	/**
	 * Scanning always begins at offset 0, so only the end is checked: with allowPadding it must
	 * not pass data.length, without it it must equal data.length.
	 */
	public static boolean checkWellFormed(byte[] data, boolean allowPadding) {
		int[] out_tag = new int[]{0};
		int[] out_contentStart = new int[]{0};
		int[] out_dataEnd = new int[]{0};
		int[] out_elementStart = new int[]{0};
		int[] out_end = new int[]{0};
		if (!scanTlv(data, 0, data.length, out_tag, out_contentStart, out_dataEnd, out_elementStart, out_end)) return false;
		if (allowPadding) {
			if (out_elementStart[0] != 0 || out_end[0] > data.length) {
				return false;
			}
		} else if (out_elementStart[0] != 0 || out_end[0] != data.length) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the header at pos and returns the contents, leaving pos after the element. Example
	 * indefinite input 24 80 04 01 AA 04 01 BB 00 00: the child reader collects AA and then BB,
	 * stops at the 00 00 marker, steps past it to offset 10 and copies that back into this
	 * reader's pos.
	 */
	public byte[] getContents() {
		readHeader();
		if (!indefinite) {
			if (pos + length > data.length) {
				throw new CryptoException(447, StringTable.formatSlice(73, 13, 51));
			}
			byte[] c = new byte[length];
			System.arraycopy(data, pos, c, 0, length);
			pos += length;
			return c;
		} else {
			if ((tag & 0x20) == 0) {
				throw new CryptoException(446, StringTable.formatSlice(86, 15, 89));
			}
			// An indefinite header is exactly the tag byte and 0x80, so stepping back two bytes
			// returns to the tag for readHeader to read again.
			pos -= 2;
			readHeader();
			DataWriter i = new DataWriter(data, tag, this);
			i.pos = pos;
			if (!indefinite) {
				i.limit = pos + length;
			}
			ByteBuffer bb = new ByteBuffer();
			while (!i.hasMore()) {
				bb.write(i.getContents());
			}
			if (!i.hasMore()) {
				throw new CryptoException(446, StringTable.formatSlice(58, 15, 13));
			}
			// hasNext only peeked at the end marker, so its two bytes are skipped here.
			if (i.inheritedIndefinite) {
				i.pos += 2;
			}
			if (i.parent != null) i.parent.pos = i.pos;
			return bb.toByteArray();
		}
	}

	public int childCount() {
		return children == null ? 0 : children.size();
	}

	/**
	 * Writes the tag and 0x80 as a placeholder; endConstructed either keeps it and appends the end
	 * marker or overwrites it with the real length.
	 */
	public void startIndefinite(int tag) {
		int ofs = out.size();
		openStarts.add(Integer.valueOf(ofs));
		try {
			out.write(new byte[]{(byte) tag, -128});
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

	public void putOid(String oidString) {
		putOidTagged(parseNumbers(oidString), 6);
	}

	/**
	 * The bytes are treated as an unsigned magnitude and get a leading zero when their top bit is
	 * set.
	 */
	public void putInteger(byte[] der) {
		putUnsigned(der, 2);
	}

	/**
	 * The prefixed zero is the unused-bit count, so the data is always written as whole bytes.
	 */
	public void putBitString(byte[] data, int tag) {
		if (data == null || data.length == 0)
			throw new CryptoException(445, StringTable.formatSlice(358, 15, 98));
		byte[] padded = new byte[data.length + 1];
		padded[0] = 0; // no unused bits
		System.arraycopy(data, 0, padded, 1, data.length);
		putTagged(padded, tag);
	}

	/** Reset the stream so it can be used to write fresh DER data. */
	public void reset() {
		this.out = new ByteArrayOutputStream();
		this.data = Constants.EMPTY_BYTES;
		wrapTag = 0;
		parent = null;
		pos = 0;
		markPos = 0;
		elementIndex = 0;
		limit = 0;
		tag = 0;
		length = 0;
		indefiniteOffset = 0;
		openStarts.clear();
	}

	/**
	 * @return The OID represented by the current contents, as an integer array.
	 * @throws CryptoException If an invalid oid is encountered.
	 */
	public int[] readOid() {
		int[] n = new int[255];
		readHeader();
		int ex = length;

		if (ex == 0) {
			return new int[]{0};
		}
		int x = 0;
		int tot = 1;
		while (ex > 0) {
			x = 0;
			int i;
			do {
				i = readByte();
				// If any of the top seven bits are set, shifting left by seven would overflow the
				// int.
				if ((0xFE000000 & x) != 0) {
					throw new CryptoException(446, StringTable.formatSlice(131, 39, 124));
				}
				x <<= 7;
				x += i & 0x7F;
				ex--;
			} while ((i & 0x80) != 0);
			if (tot == 255) {
				throw new CryptoException(446, StringTable.formatSlice(170, 32, 72) + "255" + StringTable.formatSlice(202, 19, 61));
			}
				n[tot] = x;
				tot++;
		}
		int result[] = new int[tot];
		System.arraycopy(n, 0, result, 0, tot);
		x = result[1];
		result[0] = x < 80 ? x / 40 : 2;
		result[1] = x - result[0] * 40;
		return result;
	}

	/**
	 * seekChild counts children from offset 0 of data, so this is meant for a reader whose data
	 * already holds the parent's contents.
	 */
	public DataWriter subNodeAt(int index) {
		seekChild(index);
		return new DataWriter(getContents(), tag);
	}

	/**
	 * Ends the newest open element with a definite length.
	 */
	public void closeConstructed() {
		endConstructed(false);
	}

	/**
	 * With wrapTag, the output is wrapped either in an indefinite header plus 00 00 marker, with
	 * the recorded offset moved two bytes past the new header, or in a definite header; without
	 * wrapTag out is returned as it is.
	 */
	public ByteChunk toEncodedBlock() {
		ByteChunk enc = new ByteChunk();
		if (wrapTag != 0) {
			ByteArrayOutputStream ppos = new ByteArrayOutputStream();
			try {
				if (indefiniteOffset > 0 || !definiteLength) {
					ppos.write(wrapTag);
					ppos.write(0x80);
					enc.offset = indefiniteOffset + 2;
				} else {
					writeTagAndLength(ppos, wrapTag, out.size());
				}
				ppos.write(out.toByteArray());
				if (enc.offset != 0) ppos.write(new byte[2]);
				enc.data = ppos.toByteArray();
			} catch (IOException e) {
				throw new CryptoException(e);
			}
		} else {
			enc.data = out.toByteArray();
			enc.offset = indefiniteOffset;
		}
		return enc;
	}

	/**
	 * 48 is 0x30, the constructed SEQUENCE tag, used by toEncodedBlock as the wrapper.
	 */
	public void markSequence() {
		wrapTag = 48; // SEQUENCE
	}

	public byte[] getEncoded() {
		return toEncodedBlock().data;
	}

	/**
	 * Same as closeConstructed.
	 */
	public void closeDefinite() {
		endConstructed(false);
	}

	public byte[] getChildContent(int index) {
		seekChild(index);
		return getContents();
	}

	/**
	 * Replaces data with a copy of the element's contents and rewinds the cursor, so later reads
	 * walk inside that element.
	 */
	public void trimToContent() {
		readHeader();
		if (pos + length > data.length) {
			throw new CryptoException(447, StringTable.formatSlice(0, 13, 125));
		}
		byte[] c = new byte[length];
		System.arraycopy(data, pos, c, 0, length);
		data = c;
		limit = length;
		elementIndex = 0;
		markPos = 0;
		pos = 0;
	}

	/**
	 * Needs parseChildren first; the whole tag byte, class and constructed bit included, must
	 * match, and the first match is returned.
	 */
	public DataWriter findChildByTag(int tag) {
		for (int i = 0; i < childCount(); i++) {
			if (getChild(i).tag == tag) return getChild(i);
		}
		return null;
	}

	/**
	 * Each child reads from pos 0 with limit equal to its own array length; primitive children
	 * keep children null, which ends the recursion.
	 */
	public void parseAll() {
		parseChildren();
		for (int i = 0; i < childCount(); i++) {
			getChild(i).parseAll();
		}
	}

	/**
	 * Empty contents are allowed and encode as the tag followed by a zero length.
	 */
	public void putTagged(byte[] contents, int tag) {
		if (contents == null) {
			throw new CryptoException(445, StringTable.formatSlice(328, 15, 47));
		}
		try {
			writeTagAndLength(this.out, tag, contents.length);
			this.out.write(contents);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Code 447 thrown here is what hasNext treats as running out of data.
	 */
	public int readByte() {
		if (pos >= limit) {
			throw new CryptoException(447, StringTable.formatSlice(315, 13, 109));
		}
		return data[pos++] & 0xFF;
	}

	/**
	 * A backward seek restarts from offset 0; each skipped child costs one header read plus a jump
	 * of length bytes. Example: seekChild(2) on a fresh reader skips two elements and leaves pos,
	 * markPos and the index at the third.
	 */
	public void seekChild(int index) {
		if (index < elementIndex) {
			markPos = 0;
			elementIndex = 0;
		}
		pos = markPos;
		while (elementIndex < index) {
			readHeader();
			pos += length;
			elementIndex++;
		}
		markPos = pos;
	}

	/** @return True if no more sub-elements are readable. */
	public boolean hasMore() {
		return !hasNext();
	}

	/**
	 * Read a single DER header (tag + length), populating the header fields.
	 * Does not advance past the content – the caller must set {@code pos}.
	 */
	public void readHeader() {
		// Only single-byte tags are accepted: low five bits all set mean a multi-byte tag and are
		// rejected.
		tag = readByte();
		if ((tag & 0x1F) == 0x1F) {
			throw new CryptoException(305, StringTable.formatSlice(252, 20, 28));
		}
		int i = readByte();
		// Both bytes being 0x00 or 0x20 marks end of contents, and then length and indefinite keep
		// their old values.
		if ((tag & ~0x20) == 0 && (i & ~0x20) == 0) {
			endOfContents = true;
		} else {
			endOfContents = false;
			if ((i & 0x80) > 0) {
				byte lenlen = (byte) (i & 0x7F);
				indefinite = (lenlen == 0);
				// Returns with length left as before; callers must check indefinite before using
				// length.
				if (indefinite) return;
				if (lenlen > 4)
					throw new CryptoException(446, StringTable.formatSlice(272, 15, 60));

				length = 0;
				for (int n = 0; n < lenlen; n++) {
					length = (length << 8) | readByte();
				}
			} else {
				indefinite = false;
				length = i;
			}
			if (length < 0) throw new CryptoException(446, StringTable.formatSlice(287, 15, 58));
		}
	}

	/**
	 * The first content byte is the unused-bit count and the rest are returned unchanged, without
	 * masking the unused bits; a single byte yields an empty array.
	 */
	public byte[] getBitStringBytes() {
		byte[] data = getContents();
		if (length == 0 || data[0] > 7) {
			throw new CryptoException(446, StringTable.formatSlice(116, 15, 35));
		}
		if (data.length == 1) {
			return Constants.EMPTY_BYTES;
		}
		byte[] v = new byte[data.length - 1];
		System.arraycopy(data, 1, v, 0, v.length);
		return v;
	}

	public DataWriter getChild(int index) {
		return (DataWriter) children.get(index);
	}

	/**
	 * The element at pos must end exactly at limit. For a constructed element every child is
	 * copied into its own array from element start to end, with its tag preset; an indefinite
	 * parent's own end marker lies outside dataEnd and so never becomes a child.
	 */
	public void parseChildren() {
		int[] out_tag = new int[]{0};
		int[] out_contentStart = new int[]{0};
		int[] out_dataEnd = new int[]{0};
		int[] out_elementStart = new int[]{0};
		int[] out_end = new int[]{0};
		if (!scanTlv(pos, limit, out_tag, out_contentStart, out_dataEnd, out_elementStart, out_end)) {
			throw new CryptoException(446, StringTable.formatSlice(424, 13, 62));
		}
		if (out_end[0] != limit) {
			throw new CryptoException(446, StringTable.formatSlice(437, 14, 60));
		}
		this.tag = out_tag[0];
		if ((tag & 0x20) == 0x20) {
			children = new Vector();
			int cp = out_contentStart[0];
			int end = out_dataEnd[0];
			while (cp < end) {
				if (!scanTlv(cp, end, out_tag, out_contentStart, out_dataEnd, out_elementStart, out_end))
					throw new CryptoException(446, StringTable.formatSlice(451, 13, 34));
				int start = out_elementStart[0];
				int len = out_end[0] - out_elementStart[0];
				byte[] buf = ByteUtil.subArray(data, start, len);
				DataWriter u = new DataWriter(buf);
				u.tag = out_tag[0];
				children.add(u);
				cp = out_end[0];
			}
		}
	}

	/**
	 * The first byte is taken as an unused-bit count that must be 0 to 7; the bytes are then
	 * written unchanged.
	 */
	public void putChecked(byte[] der, int tag) {
		if (der == null || der.length == 0 || der[0] > 7)
			throw new CryptoException(445, StringTable.formatSlice(373, 15, 112));
		putTagged(der, tag);
	}

	public void putOctetString(byte[] bytes) {
		putTagged(bytes, 4);
	}

	/** @return True if there are sub-elements available. */
	public boolean hasNext() {
		int opos = pos;
		int olen = length;
		int otag = tag;
		boolean result = true;
		try {
			if (pos < limit) {
				readHeader();
				if (endOfContents)
					result = false;
				else if (!inheritedIndefinite && (pos + length - 1) >= data.length)
					result = false;
			} else {
				result = false;
			}
		} catch (CryptoException ex) {
			if (ex.code == 447) {
				result = false;
			} else {
				throw ex;
			}
		}
		pos = opos;
		length = olen;
		tag = otag;
		return result;
	}

	public DataWriter asContentNode() {
		DataWriter n = new DataWriter(getContents(), tag);
		return n;
	}

	/**
	 * Masking with 0xFFFFFFFFL prints each arc as an unsigned 32-bit number.
	 */
	public String getOidString() {
		int[] n = readOid();
		StringBuffer sb = new StringBuffer();
		int x = n.length;
		for (int i = 0; i < x; i++) {
			sb.append(n[i] & 0xFFFFFFFFL);
			if (i < x - 1) sb.append('.');
		}
		return sb.toString();
	}

	public void startSequence() {
		startIndefinite(48); // SEQUENCE
	}

	/** @return Integer value of the next element. */
	public int readInteger() {
		readHeader();
		if (length > 4) {
			for (int n = 0; n < length - 4; n++) {
				if (readByte() != 0) {
					throw new CryptoException(446, StringTable.formatSlice(13, 15, 110));
				}
			}
		}
		int n;
		if (pos >= limit) {
			throw new CryptoException(447, StringTable.formatSlice(302, 13, 38));
		}
		int f = data[pos];
		if ((f & 0xFF & 0x80) != 0) {
			n = -1;
		} else {
			n = 0;
		}
		int count = length > 4 ? 4 : length;
		for (int x = 0; x < count; x++) {
			n <<= 8;
			int b = readByte();
			n |= b;
		}
		return n;
	}

	public void putInteger(int value) {
		putIntegerTagged(value, 2);
	}

	/**
	 * Writes the shortest two's-complement form. Example 128: two leading zero bytes are dropped,
	 * then the top nine bits are 0x00800000, neither all clear nor all set, so len stays 2 and 00
	 * 80 is written; 127 goes down to the single byte 7F.
	 */
	public void putIntegerTagged(int value, int tag) {
		int n;
		int len = 4;
		// drop leading bytes that only repeat the sign
		while (true) {
			n = value;
			n &= 0xff800000;
			// Nine equal top bits mean the top byte only repeats the sign of the next one.
			if ((n != 0 && n != 0xff800000) || len <= 1) break;
			len--;
			value <<= 8;
		}
		writeTagAndLength(this.out, tag, len);
		for (int i = len; i > 0; i--) {
			this.out.write((byte) ((value & 0xff000000) >>> 24));
			value <<= 8;
		}
	}

	/**
	 * Same as putOid.
	 */
	public void putOid2(String oidString) {
		int[] n = parseNumbers(oidString);
		putOidTagged(n, 6);
	}

	/**
	 * The block's offset is stored relative to this buffer, so toEncodedBlock can report where it
	 * lies in the combined output.
	 */
	public void appendEncoded(ByteChunk enc) {
		if (enc.offset > 0) {
			indefiniteOffset = out.size() + enc.offset;
		}
		try {
			out.write(enc.data);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Writes another writer's buffered bytes, under its wrapTag header if one is set; elements it
	 * left open are not closed here.
	 */
	public void appendNode(DataWriter pos) {
		try {
			if (pos.wrapTag != 0) {
				writeTagAndLength(this.out, pos.wrapTag, pos.out.size());
			}
			this.out.write(pos.out.toByteArray());
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * When closing with a definite length, the rest of the buffer sits after the two-byte header.
	 * Example 300 bytes: nb = 2, the placeholder becomes 0x82 and 01 2C is inserted after it;
	 * offsets of outer open elements stay valid because they lie before the insertion.
	 */
	public void endConstructed(boolean indefinite) {
		if (openStarts.size() <= 0) {
			throw new CryptoException(445, StringTable.formatSlice(494, 19, 50));
		}
		int start = ((Integer) openStarts.lastElement()).intValue();
		openStarts.removeElementAt(openStarts.size() - 1);
		if (indefinite) {
			try {
				out.write(new byte[]{(byte) 0, (byte) 0});
			}
			catch (Exception e) {
				throw new CryptoException(e);
			}
		} else {
			int len = out.size() - (start + 2);

			byte[] content = out.toByteArray();
			if (len < 128) {
				content[start + 1] = (byte) len;
			} else {
				byte[] tmp = new byte[4];
				int nb = 0;
				while (len > 0) {
					tmp[3 - nb] = (byte) (len & 0xff);
					len >>= 8;
					nb++;
				}
				content[start + 1] = (byte) (nb | 0x80);
				byte[] nc = new byte[content.length + nb];
				System.arraycopy(content, 0, nc, 0, start + 2);
				System.arraycopy(tmp, 4 - nb, nc, start + 2, nb);
				System.arraycopy(content, start + 2, nc, start + 2 + nb, content.length - start - 2);
				content = nc;
			}
			// ByteArrayOutputStream cannot insert in place, so the rebuilt array replaces its
			// whole contents.
			out.reset();
			try {
				out.write(content);
			}
			catch (Exception e) {
				throw new CryptoException(e);
			}
		}
	}

	/**
	 * Appends bytes with no header, so the caller must supply complete encodings.
	 */
	public void writeRaw(byte[] data) {
		try {
			out.write(data);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Example {0x80}: the padding zero makes the output 02 02 00 80 for tag 2; an empty array
	 * gives the tag and a zero length.
	 */
	public void putUnsigned(byte[] der, int tag) {
		if (der == null) {
			throw new CryptoException(445, StringTable.formatSlice(343, 15, 125));
		}
		boolean leadingZero = der.length > 0 && (der[0] & 0xff) >= 0x80;
		int dl = der.length + (leadingZero ? 1 : 0);
		try {
			writeTagAndLength(this.out, tag, dl);
			if (leadingZero) this.out.write(0);
			this.out.write(der);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * The first two arcs become 40 * a + b, so 1.2.840 gives {42, 840}. 42 is written as 2A; for
	 * 840 the highest nonzero seven-bit group is 0x3F80, so 0x86 is written and then the low group
	 * 0x48. A single arc is written after a zero byte.
	 */
	public final void putOidTagged(int[] values, int tag) {
		int x = values.length;
		ByteArrayOutputStream oos = new ByteArrayOutputStream();
		int ptr = 0;
		if (x >= 2) {
			// the first two arcs form one subidentifier, encoded like the others (it may exceed 127)
			int[] joined = new int[x - 1];
			joined[0] = values[0] * 40 + values[1];
			System.arraycopy(values, 2, joined, 1, x - 2);
			values = joined;
			x--;
		} else {
			oos.write(0);
			ptr++;
		}
		while (ptr < x) {
			int m = values[ptr++];
			if (m < 0 || m >= 0x7f) {
				int mask = 0x7f;
				int shift = 0;
				int mbit = 0x7f;
				int msft = 0;
				while (mask != 0) {
					if ((m & mask) != 0) {
						mbit = mask;
						msft = shift;
					}
					mask <<= 7;
					shift += 7;
				}
				while (mbit != 0x7f) {
					// the top group is truncated to 4 bits; restore the full 7-bit mask below it
					if (mbit == 0xF << 21) {
						mbit = 0xFE00000;
					}
					oos.write(((m & mbit) >>> msft) | 0x80);
					msft -= 7;
					mbit >>>= 7;
				}
				m &= mbit;
			}
			oos.write(m);
		}
		byte[] oid = oos.toByteArray();
		try {
			writeTagAndLength(this.out, tag, oid.length);
			this.out.write(oid);
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * Same bounds search as the static scanTlv, over this reader's data, except that an over-long
	 * or negative length throws instead of returning false, and a child that fails to scan ends
	 * the constructed search with false.
	 */
	public final boolean scanTlv(int start, int limit, int[] out_tag, int[] out_contentStart, int[] out_dataEnd, int[] out_elementStart, int[] out_end) {
		out_elementStart[0] = start;
		if (start < 0 || limit > data.length || start > limit - 2) return false;
		int fpos = start;
		int ftag = data[fpos++] & 0xFF;
		out_tag[0] = ftag;
		int flen = data[fpos++] & 0xFF;
		if (ftag == 0 && flen == 0) {
			out_contentStart[0] = fpos;
			out_dataEnd[0] = fpos;
			out_end[0] = fpos;
			return true;
		} else {
			boolean findef = false;
			if ((flen & 0x80) > 0) {
				flen &= 0x7F;
				if (flen > 4)
					throw new CryptoException(446, StringTable.formatSlice(464, 15, 64));
				if (flen == 0) {
					findef = true;
					flen = 0;
				} else {
					if (flen > limit - fpos) return false;
					int l = 0;
					for (int i = 0; i < flen; i++) {
						l <<= 8;
						l |= data[fpos++] & 0xFF;
					}
					flen = l;
				}
			}
			if (flen < 0)
				throw new CryptoException(446, StringTable.formatSlice(479, 15, 65));
			if (!findef && flen > limit - fpos) return false;
			out_contentStart[0] = fpos;
			if (findef) {
				if ((out_tag[0] & 0x20) == 0x20) {
					// constructed tag: scan children recursively looking for end marker
					int tpos = fpos;
					int[] childTag = new int[]{0};
					int[] childContentStart = new int[]{0};
					int[] childDataEnd = new int[]{0};
					int[] childStart = new int[]{0};
					int[] childEnd = new int[]{0};
					while (tpos < limit && scanTlv(tpos, limit, childTag, childContentStart, childDataEnd, childStart, childEnd)) {
						if (childTag[0] == 0 && childEnd[0] - childStart[0] == 2) {
							out_dataEnd[0] = childEnd[0] - 2;
							out_end[0] = childEnd[0];
							return true;
						}
						tpos = childEnd[0];
					}
					return false;
				} else {
					// primitive tag: scan for the end-of-contents marker
					while (fpos < limit - 1) {
						int b0 = data[fpos], b1 = data[fpos + 1];
						if ((b0 & ~0x20) == 0 && (b1 & ~0x20) == 0) {
							out_dataEnd[0] = fpos;
							out_end[0] = fpos + 2;
							return true;
						}
						fpos++;
					}
					return false;
				}
			} else {
				int end = fpos + flen;
				if (end > limit) return false;
				out_dataEnd[0] = end;
				out_end[0] = end;
				return true;
			}
		}
	}
}
