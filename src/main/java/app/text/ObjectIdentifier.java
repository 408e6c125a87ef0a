/*
 * Parses an ASN.1 OBJECT IDENTIFIER (tag 6) from its base-128 content into dotted text, and writes
 * it back through putOid. onComplete runs after content and length are set. The 255-slot array
 * bounds the arc count.
 */
package app.text;

public class ObjectIdentifier extends AbstractElement {
	public String oidText;

	public ObjectIdentifier() {
		this.tagNumber = 6;
	}

	@Override
	public void onComplete() {
		final int[] array = new int[255];
		int length = this.length;
		// Empty content is rejected with code 446.
		if (length == 0) {
			throw new CryptoException(446, IntFormatter.formatRange(162, 15, 13));
		}
		// Slot 0 is left free for the split of the first subidentifier.
		int arcCount = 1;
		int n3 = 0;
		while (length > 0) {
			int i = 0;
			while (true) {
				final byte[] content = this.content;
				final int n6 = 0xFF & content[n3++];
				// Throws if another 7-bit shift would push set bits past 32 bits.
				if ((0xFE000000 & i) != 0x0) {
					throw new CryptoException(446, IntFormatter.formatRange(177, 40, 80));
				}
				// Each byte adds its low 7 bits, and a clear high bit ends the subidentifier.
				// Example: 0x86 0x48 gives (6 << 7) + 72 = 840.
				i = (i << 7) + (n6 & 0xFFFFFF7F);
				--length;
				if ((n6 & 0x80) == 0x0) {
					if (arcCount == 255) {
						throw new CryptoException(446,
								IntFormatter.formatRange(217, 32, 73) + "255"
										+ IntFormatter.formatRange(249, 19, 96));
					}
					array[arcCount++] = i;
					break;
				}
			}
		}
		final int[] array2 = new int[arcCount];
		System.arraycopy(array, 0, array2, 0, arcCount);
		final int firstSubidentifier = array2[1];
		// Values below 80 split as value / 40 and value % 40. Otherwise the first arc is 2.
		// Example: 42 gives "1.2", and 42 with 840 gives "1.2.840".
		array2[0] = firstSubidentifier < 80 ? firstSubidentifier / 40 : 2;
		array2[1] = firstSubidentifier - array2[0] * 40;
		final StringBuffer text = new StringBuffer();
		for (int j = 0; j < arcCount; ++j) {
			// Masking prints arcs above Integer.MAX_VALUE as unsigned numbers.
			text.append(array2[j] & 0xFFFFFFFFL);
			if (j < arcCount - 1) {
				text.append('.');
			}
		}
		this.oidText = text.toString();
	}

	@Override
	public void writeContent(final DataWriter dataWriter) {
		dataWriter.putOid(this.oidText);
	}
}
