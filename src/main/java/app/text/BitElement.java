/*
 * Reads notBefore then notAfter, each call resuming at the first time not yet complete, and ends
 * with skipEndOfContents; writing encodes both into an inner buffer wrapped with tagNumber.
 */
package app.text;

/** Validity: SEQUENCE { Time notBefore, Time notAfter }. */
public class BitElement extends AbstractElement {
	public Asn1Time notBefore = new Asn1Time();
	public Asn1Time notAfter = new Asn1Time();

	public BitElement() {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = notBefore.parse(data, offset);
		if (!notBefore.complete) {
			return offset;
		}
		offset = notAfter.parse(data, offset);
		if (!notAfter.complete) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter inner = new DataWriter();
		notBefore.writeContent(inner);
		notAfter.writeContent(inner);
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
