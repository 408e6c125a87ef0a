package app.text;

/**
 * A general-purpose name-value pair.
 */

public class ArgumentStream {
	/**
	 * Creates an instance of <tt>ArgumentStream</tt>.
	 * @param attribute the name=value pair as a string.
	 */
	public ArgumentStream(String attribute) {
		// Null or empty input leaves name and value as empty strings and bare as false.
		if (attribute != null && attribute.length() != 0) {
			int index = attribute.indexOf("=");
			if (index == -1) {
				bare = true;
				name = attribute.trim();
			}
			else {
				name = attribute.substring(0, index).trim();
				// A trailing "=" leaves value empty, so "a=" yields name "a" and value "".
				if (index < attribute.length() - 1)
					value = attribute.substring(index + 1).trim();
				// Surrounding quotes are stripped, and a missing closing quote is tolerated:
				// "\"abc" becomes "abc".
				if (value.startsWith("\"")) {
					int end = value.length();
					if (end > 1 && value.charAt(end - 1) == '"')
						--end;
					value = value.substring(1, end);
				}
			}
			// The bracket index is cut out of the name, so "key[2]x" gives name "keyx" and
			// indexText "2".
			index = name.indexOf("[");
			if (index != -1) {
				int end = name.indexOf("]", index);
				if (end < 0)
					end = name.length();
				if (end != index)
					indexText = name.substring(index + 1, end).trim();
				name = name.substring(0, index) + ((end != name.length()) ? name.substring(end + 1) : "");
			}
		}
	}

	/**
	 * Gets the name portion of the name = value pair.
	 * @return the name portion of the name = value pair.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value portion of the name-value pair, converted to an integer.
	 * @return the value portion of the name-value pair, converted to an integer.
	 * @throws CryptoException if the string's content does not correspond to an integer.
	 */
	public int getInt() {
		// Word aliases are matched after lowercasing, and hex needs the "0x" prefix: "0x1F" gives
		// 31.
		String s0 = value.toLowerCase().trim();
		if (s0.equals("1") || s0.equals(StringDecoder.decode(45, 3, 25)) || s0.equals(StringDecoder.decode(48, 4, 86)))
			return 1;
		if (s0.equals("0") || s0.equals("no") || s0.equals(StringDecoder.decode(52, 5, 36)))
			return 0;
		try {
			if (s0.startsWith("0x"))
				return (int) ByteUtil.parseHexInt(s0.substring(2));
			else
				return Integer.parseInt(s0);
		}
		catch (Exception e0) {
			throw new CryptoException(202, StringBuilderFactory.appendTwo(new StringBuilder().append(StringDecoder.decode(57, 29, 23)).append(name).append(StringDecoder.decode(86, 4, 82)), value, "]"));
		}
	}

	/**
	 * Gets the value portion of the name-value pair, converted to a long integer.
	 * @return the value portion of the name-value pair, converted to a long integer.
	 * @throws CryptoException if the string's content does not correspond to a long integer.
	 */
	public long getLong() {
		String s0 = value.toLowerCase().trim();
		try {
			if (s0.startsWith("0x"))
				return ByteUtil.parseHexLong(s0.substring(2));
			else
				return Long.parseLong(s0);
		}
		catch (Exception e1) {
			throw new CryptoException(202, StringBuilderFactory.appendTwo(new StringBuilder().append(StringDecoder.decode(90, 26, 8)).append(name).append(StringDecoder.decode(116, 4, 69)), value, "]"));
		}
	}

	/**
	 * Gets the value portion of the name-value pair, converted to a primitive boolean.
	 * @return the value portion of the name-value pair, converted to a primitive bool.
	 * @throws CryptoException if the string's content does not correspond to a primitive bool.
	 */
	public boolean getBoolean() {
		String s0 = value.toLowerCase().trim();
		if (s0.equals("1") || s0.equals(StringDecoder.decode(0, 3, 13)) || s0.equals(StringDecoder.decode(3, 4, 46)))
			return true;
		else if (s0.equals("0") || s0.equals("no") || s0.equals(StringDecoder.decode(7, 5, 88)))
			return false;
		else
			throw new CryptoException(202, StringBuilderFactory.appendTwo(new StringBuilder().append(StringDecoder.decode(12, 29, 32)).append(name).append(StringDecoder.decode(41, 4, 25)), value, "]"));
	}

	/**
	 * Gets the value portion of the name-value pair, converted to a string.
	 * @return the value portion of the name-value pair.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Gets the value portion of the name-value pair, as entered.
	 * @return the value portion of the name-value pair.
	 */
	public String getValueText() {
		return value;
	}

	/**
	 * Indicates whether this is a bare name-value pair without a value.
	 * @return <span style="font-family: monospace">true</span> if this is a bare name-value pair, or <span style="font-family: monospace">false</span> otherwise.
	 */
	public boolean isBare() {
		return bare;
	}

	/**
	 * Gets a numeric index applied to the name-value pair name. An index, if present,
	 * is enclosed in square brackets. If no index is found, or the enclosed
	 * string cannot be parsed as an integer, -1 is returned.
	 * @return the value of the index embedded in the name, or -1.
	 */
	public int getIndex() {
		// The index is parsed lazily and retried on every call while it stays negative, including
		// when the text was a literal negative number.
		if (index < 0) {
			try {
				index = Integer.parseInt(indexText);
			}
			catch (Exception e1) {
				// No operation.
			}
		}
		return index;
	}

	/**
	 * Determines whether the provided string matches the name, ignoring case.
	 * @param s the value to be compared with the name.
	 * @return <span style="font-family: monospace">true</span> if the names are equal
	 * in case-insensitive compare, or <span style="font-family: monospace">false</span>
	 * otherwise.
	 */
	public boolean matchesName(String s) {
		return ByteUtil.equalsNoCase(name, s);
	}
	/* member attributes */
	/**
	 * The name portion of the name=value pair.
	 */
	public String name = "";

	/**
	 * The value portion of the name=value pair.
	 */
	public String value = "";

	/**
	 * Boolean to determine whether this is simply a bare identifier.
	 */
	public boolean bare = false;

	/**
	 * The parsed index from the brackets in the name, or -1.
	 */
	public int index = -1;

	/**
	 * The text found between the brackets in the name.
	 */
	public String indexText = "";
}
