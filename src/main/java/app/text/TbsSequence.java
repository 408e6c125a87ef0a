/*
 * Decodes and encodes a SEQUENCE of two algorithm identifiers followed by an octet string. Parsing
 * can resume: each field's parse returns early while that field is incomplete. When writing, the
 * first two fields write their own content, while the third is put through putChecked with its
 * content and tag. The result is wrapped in tag 48.
 */
package app.text;

public class TbsSequence extends AbstractElement {
	public AlgorithmIdentifier2 firstField = new AlgorithmIdentifier2();

	public AlgorithmIdentifier secondField = new AlgorithmIdentifier();

	public OctetStringEncoder thirdField = new OctetStringEncoder();

	public TbsSequence() {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = firstField.parse(data, offset);
		if (!firstField.complete)
			return offset;
		offset = secondField.parse(data, offset);
		if (!secondField.complete)
			return offset;
		offset = thirdField.parse(data, offset);
		if (!thirdField.complete)
			return offset;
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter innerWriter = new DataWriter();
		firstField.writeContent(innerWriter);
		secondField.writeContent(innerWriter);
		innerWriter.putChecked(thirdField.content,
				thirdField.tagNumber);
		innerWriter.wrapTag = tagNumber;
		writer.appendEncoded(innerWriter.toEncodedBlock());
	}
}
