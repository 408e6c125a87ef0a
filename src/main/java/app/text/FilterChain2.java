/*
 * Parses and writes one type-and-value pair: an object identifier followed by an element of any
 * tag, wrapped in a SEQUENCE (tag 48).
 */
package app.text;

/** AttributeTypeAndValue: SEQUENCE { OBJECT IDENTIFIER type, ANY value }. */
public class FilterChain2 extends AbstractElement {
	public ObjectIdentifier type = new ObjectIdentifier();
	public AbstractElement value = new AbstractElement();

	public FilterChain2() {
		tagNumber = 48;
		// strictTag false lets the value element accept whatever tag it finds.
		value.strictTag = false;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = type.parse(data, offset);
		// When a part is incomplete, parsing stops and returns the offset reached.
		if (!type.complete) {
			return offset;
		}
		offset = value.parse(data, offset);
		if (!value.complete) {
			return offset;
		}
		value.saveTag();
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter inner = new DataWriter();
		type.writeContent(inner);
		value.writeContent(inner);
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
