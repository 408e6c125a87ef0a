/*
 * Holds an ASN.1 time as text, starting with tag 23 (UTCTime), and turns it into a canonical
 * four-digit-year string. After decoding, onComplete copies the content bytes into timeText and
 * firstByte into tagNumber, so toCanonicalString works from the decoded tag. writeContent emits
 * timeText under the current tag.
 */
package app.text;

public class Asn1Time extends AbstractElement {
	public String timeText;

	public Asn1Time() {
		super();
		timeText = "";
		tagNumber = 23; // UTCTime
		strictTag = false;
	}

	public Asn1Time(String text) {
		super();
		tagNumber = 23; // UTCTime
		this.timeText = text;
		strictTag = false;
	}

	@Override
	public void onComplete() {
		timeText = ByteUtil.bytesToString(content);
		tagNumber = firstByte;
	}

	public String toCanonicalString() {
		String value = null;
		// UTCTime text is 13 characters (YYMMDDHHMMSSZ) and GeneralizedTime (tag 24) is 15
		// characters; any other tag or length goes to the throw.
		if ((tagNumber == 23) && (timeText.length() == 13)) {
			int year = Integer.parseInt(ByteUtil.substringRange(timeText, 0, 2));
			// Two-digit years below 50 go to 20xx and the rest to 19xx, so "991231235959Z" becomes
			// "19991231235959Z".
			String prefix = year < 50 ? "20" : "19";
			value = prefix + timeText;
		} else if ((tagNumber == 24) && (timeText.length() == 15)) {
			value = timeText;
		} else
			throw new CryptoException(IntFormatter.formatRange(304, 31, 59));
		if (value.endsWith("Z")) {
			char[] stripChars = { 'Z' };
			if (!ByteUtil.isEmpty(value)) {
				// strip leading and trailing stripChars; a value made only of them stays whole
				int begin = 0;
				while (begin < value.length()) {
					boolean strip = false;
					for (int k = 0; k < stripChars.length; k++) {
						if (value.charAt(begin) == stripChars[k]) {
							strip = true;
							break;
						}
					}
					if (!strip)
						break;
					begin++;
				}
				if (begin >= value.length())
					begin = 0;
				int last = value.length() - 1;
				// Scans back to the last character that is not 'Z', so "19991231235959Z" ends as
				// "19991231235959".
				for (int j = value.length() - 1; j >= 0; j--) {
					boolean strip = false;
					for (int k = 0; k < stripChars.length; k++) {
						if (value.charAt(j) == stripChars[k]) {
							strip = true;
							break;
						}
					}
					if (!strip) {
						last = j;
						break;
					}
				}
				return value.substring(begin, last + 1);
			}
			value = "";
		}
		return value;
	}

	@Override
	public void writeContent(DataWriter writer) {
		writer.putTagged(ByteUtil.getBytesDefault(timeText),
				tagNumber);
	}
}
