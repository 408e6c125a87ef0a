/*
 * Decodes a SEQUENCE of a head element, a body element and an optional INTEGER. Parsing can
 * resume: each step returns its offset early while an element is incomplete.
 */
package app.text;

public class OptionalChoiceSeq extends AbstractElement {
	public HeadElement headField = new HeadElement();

	public TrailerBlock bodyField = new TrailerBlock();

	public IntegerElement choice = new IntegerElement();

	public boolean choiceSelected = false;

	public OptionalChoiceSeq() {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = headField.parse(data, offset);
		if (!headField.complete)
			return offset;
		offset = bodyField.parse(data, offset);
		if (!bodyField.complete)
			return offset;
		if (!choiceSelected) {
			// With no byte left yet to peek at, returns and decides on a later call.
			if (offset >= data.length)
				return offset;
			// the optional element is present when the next tag is INTEGER
			choice.definiteLength = (data[offset] & 0xFF) == 2;
			// Records the decision so a resumed parse does not peek again at a byte that now
			// belongs to the integer.
			choiceSelected = true;
		}
		// definiteLength here serves as the presence flag for the optional integer, both when
		// reading and when writing.
		if (choice.definiteLength)
			offset = choice.parse(data, offset);
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter innerWriter = new DataWriter();
		headField.writeContent(innerWriter);
		bodyField.writeContent(innerWriter);
		if (choice.definiteLength)
			innerWriter.putIntegerTagged(choice.value, choice.tagNumber);
		innerWriter.wrapTag = tagNumber;
		writer.appendEncoded(innerWriter.toEncodedBlock());
	}
}
