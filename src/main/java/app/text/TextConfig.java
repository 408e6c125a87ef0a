/*
 * Holds the names used to turn bytes into text and text into bytes, and a list of names for the
 * chosen mode. decode uses charset, and encode uses language. setMode and setCharset are the only
 * code that changes them.
 */
package app.text;

import java.util.Locale;
import java.util.Vector;

public class TextConfig extends ByteUtil {
	public int mode;
	public String language;
	public String charset;
	public Vector list;
	public static Vector DEFAULTS;
	static {
		(TextConfig.DEFAULTS = new Vector<>()).addElement("");
		TextConfig.DEFAULTS.addElement(ByteUtil.firstBlockName);
	}

	public TextConfig(final boolean shouldDetect) {
		this.list = new Vector<>();
		// Without detection, mode stays 0, charset and language stay null, and list is empty.
		if (shouldDetect) {
			final Locale default1 = Locale.getDefault();
			// A default locale of Japan or Japanese selects mode 1, and any other locale selects
			// mode 0.
			this.setMode((!default1.equals(Locale.JAPAN) && !default1.equals(Locale.JAPANESE)) ? 0 : 1);
		}

	}

	public String decode(final byte[] array) {
		return (this.charset != null && this.charset.length() > 0)
				? ByteUtil.decodeWithCharsetFallback(array, 0, array.length, this.charset)
				: ByteUtil.bytesToString(array);
	}

	public void setCharset(String substring) {
		if (substring == null) {
			substring = "";
		}
		int index = substring.indexOf("/");
		// The part before the first "/" becomes charset and the part after becomes language.
		// Example: "a/b" gives "a" and "b". Without a slash, both get the whole string.
		this.charset = ((index == -1) ? substring : substring.substring(0, index));
		if (index != -1) {
			++index;
			substring = substring.substring(index);
		}
		this.language = substring;
	}

	public void setMode(final int n) {
		// Out-of-range values fall back to mode 0.
		this.mode = ((n >= 0 && n < 2) ? n : 0);
		this.list = new Vector();
		switch (this.mode) {
			case 0: {
				// With both names null, decode uses bytesToString and encode uses String.getBytes.
				this.charset = null;
				this.language = null;
				this.list.addElement("");
				this.list.addElement(ByteUtil.firstBlockName);
				break;
			}
			case 1: {
				this.charset = "";
				this.language = ByteUtil.secondBlockName;
				this.list.addElement("");
				this.list.addElement(ByteUtil.firstBlockName);
				this.list.addElement(ByteUtil.secondBlockName);
				break;
			}
		}
	}

	public String getCharset() {
		return (this.charset == null) ? "" : this.charset;
	}

	public byte[] encode(final String s) {
		// language, not charset, names the encoding used for output bytes.
		return (this.language != null && this.language.length() > 0) ? ByteUtil.stringToBytesNamed(s, this.language)
				: s.getBytes();
	}
}
