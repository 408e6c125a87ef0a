/*
 * Decodes and re-encodes a three-part element tagged 48 (0x30, the ASN.1 constructed SEQUENCE
 * tag). The parts are an integer version, a DeflateBlockWriter and a SecondFlagCoder. Parsing runs
 * the parts in that order, each starting where the previous one stopped. Writing builds the body
 * in a scratch writer before wrapping it in this element's tag.
 */
package app.text;

public class AlgorithmIdentifier2 extends AbstractElement {
	public IntegerElement versionPart;
	public DeflateBlockWriter keyPart;
	public SecondFlagCoder paramsPart;

	public AlgorithmIdentifier2() {
		this.versionPart = new IntegerElement();
		this.keyPart = new DeflateBlockWriter();
		this.paramsPart = new SecondFlagCoder();
		this.tagNumber = 48;
	}

	@Override
	public int readContent(final byte[] array, final int n) {
		final int read = versionPart.parse(array, n);
		if (!versionPart.complete) {
			return read;
		}
		final int read2 = keyPart.parse(array, read);
		if (!keyPart.complete) {
			return read2;
		}
		final int read3 = paramsPart.parse(array, read2);
		if (!paramsPart.complete) {
			return read3;
		}
		return this.skipEndOfContents(array, read3);
	}

	@Override
	public void writeContent(final DataWriter dataWriter) {
		// The parts go into a scratch writer so that the whole body can be wrapped under tagNumber
		// before it is appended to the caller's writer.
		final DataWriter dataWriter2 = new DataWriter();
		dataWriter2.putIntegerTagged(this.versionPart.value, this.versionPart.tagNumber);
		this.keyPart.writeContent(dataWriter2);
		dataWriter2.putTagged(this.paramsPart.content, this.paramsPart.tagNumber);
		dataWriter2.wrapTag = this.tagNumber;
		dataWriter.appendEncoded(dataWriter2.toEncodedBlock());
	}
}
