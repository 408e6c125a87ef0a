/*
 * Parses and writes an issuer name followed by a serial number as one SEQUENCE element, through
 * the AbstractElement parse and write hooks.
 */
package app.text;

/** IssuerAndSerialNumber: SEQUENCE { Name issuer, INTEGER serialNumber }. */
public class LengthCodec extends AbstractElement {
	public SequenceContainer issuer = new SequenceContainer();
	public BaseElement serialNumber = new BaseElement();

	public LengthCodec() {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = issuer.parse(data, offset);
		// An incomplete issuer returns the offset reached so far, and the serial number is not
		// read until the issuer completes.
		if (!issuer.complete) {
			return offset;
		}
		offset = serialNumber.parse(data, offset);
		if (!serialNumber.complete) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter inner = new DataWriter();
		issuer.writeContent(inner);
		serialNumber.writeContent(inner);
		// Wrapping with tag 48 puts both children inside a single SEQUENCE header.
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
