/*
 * Parses and writes an ASN.1 SEQUENCE of a version integer and an inner sequence; tag 48 is the
 * universal constructed SEQUENCE.
 */
package app.text;

/** EncryptedData: SEQUENCE { INTEGER version, EncryptedContentInfo }. */
public class CertificateBag extends AbstractElement {
	public IntegerElement version = new IntegerElement();
	public SequenceCodec sequence = new SequenceCodec();

	public CertificateBag() {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = version.parse(data, offset);
		// If a part is incomplete, parsing stops at the offset reached so far. The end-of-contents
		// skip runs only once both parts are complete.
		if (!version.complete) {
			return offset;
		}
		offset = sequence.parse(data, offset);
		if (!sequence.complete) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter inner = new DataWriter();
		version.writeContent(inner);
		sequence.writeContent(inner);
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
