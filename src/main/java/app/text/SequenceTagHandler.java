/*
 * Parses and writes a three-part SEQUENCE by delegating to its child elements in a fixed order:
 * version, recipients, then encrypted content.
 */
package app.text;

/**
 * EnvelopedData: SEQUENCE { INTEGER version, SET OF recipient infos, EncryptedContentInfo }.
 */
public class SequenceTagHandler extends AbstractElement {
	public IntegerElement version = new IntegerElement();
	public BatchWriter recipients = new BatchWriter();
	public SequenceCodec encryptedContent = new SequenceCodec();

	public SequenceTagHandler() {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		// Each child resumes at the offset the previous one reached; when one is incomplete, the
		// partial offset is returned and later children are not touched.
		offset = version.parse(data, offset);
		if (!version.complete) {
			return offset;
		}
		offset = recipients.parse(data, offset);
		if (!recipients.complete) {
			return offset;
		}
		offset = encryptedContent.parse(data, offset);
		if (!encryptedContent.complete) {
			return offset;
		}
		// The end-of-contents check runs only after all three children are complete.
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		// Children are written into a separate writer so the whole content can be wrapped once in
		// tag 48 and appended as one encoded block.
		DataWriter inner = new DataWriter();
		version.writeContent(inner);
		recipients.writeContent(inner);
		encryptedContent.writeContent(inner);
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
