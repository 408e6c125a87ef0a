/*
 * Parses and writes a structure of three tagged integers in fixed order, wrapped under tag 48.
 */
package app.text;

public class StackedCodec extends AbstractElement {
	public IntegerElement firstStage = new IntegerElement();
	public IntegerElement secondStage = new IntegerElement();
	public IntegerElement thirdStage = new IntegerElement();

	/**
	 * Parsing stops at the first element not marked complete and returns the offset reached so
	 * far. Only after all three are complete does skipEndOfContents consume the end marker.
	 */
	@Override
	public int readContent(byte[] data, int off) {
		off = this.firstStage.parse(data, off);
		if (!this.firstStage.complete) {
			return off;
		}

		off = this.secondStage.parse(data, off);
		if (!this.secondStage.complete) {
			return off;
		}

		off = this.thirdStage.parse(data, off);
		if (!this.thirdStage.complete) {
			return off;
		}

		return this.skipEndOfContents(data, off);
	}

	@Override
	public void writeContent(DataWriter dataWriter) {
		// The integers are encoded into a separate writer so the whole block can be wrapped under
		// this element's tag before it is appended.
		DataWriter inner = new DataWriter();
		inner.putIntegerTagged(this.firstStage.value, this.firstStage.tagNumber);
		inner.putIntegerTagged(this.secondStage.value, this.secondStage.tagNumber);
		inner.putIntegerTagged(this.thirdStage.value, this.thirdStage.tagNumber);

		// Write as SEQUENCE
		inner.wrapTag = this.tagNumber;
		dataWriter.appendEncoded(inner.toEncodedBlock());
	}

	public StackedCodec() {
		this.tagNumber = 48;  // SEQUENCE
	}
}
