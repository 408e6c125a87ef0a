/*
 * Reads the type, then the value set, each call resuming at the first child not yet complete, and
 * finishes with skipEndOfContents; writing encodes both children into an inner buffer that
 * toEncodedBlock wraps with tagNumber.
 */
package app.text;

/** Attribute: SEQUENCE { OBJECT IDENTIFIER type, SET OF ANY values }. */
public class Attribute2 extends AbstractElement {
	public ObjectIdentifier type = new ObjectIdentifier();
	public Asn1Sequence values = new Asn1Sequence();

	public Attribute2() {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = type.parse(data, offset);
		if (!type.complete) {
			return offset;
		}
		offset = values.parse(data, offset);
		if (!values.complete) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter inner = new DataWriter();
		type.writeContent(inner);
		values.writeContent(inner);
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
