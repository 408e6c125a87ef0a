/*
 * Writes a SEQUENCE that holds an inner SEQUENCE with the label as an OID, followed by bitData as
 * a bit string with argument 3.
 */
package app.text;

public class KeyBlock extends AbstractElement {
	public byte[] bitData;

	public String label;

	public KeyBlock() {
		super();
		tagNumber = 48;
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter innerWriter = new DataWriter();
		innerWriter.startSequence();
		innerWriter.startSequence();
		innerWriter.putOid2(label);
		innerWriter.closeDefinite();
		innerWriter.putBitString(bitData, 3);
		innerWriter.closeDefinite();
		writer.appendEncoded(innerWriter.toEncodedBlock());
	}

}
