/*
 * Reads and writes a digest algorithm followed by a digest value inside a SEQUENCE (tag 48).
 * readContent parses the two parts in order, and writeContent wraps their encodings under that
 * tag.
 */
package app.text;

/** DigestInfo: SEQUENCE { AlgorithmIdentifier digestAlgorithm, OCTET STRING digest }. */
public class HeadElement extends AbstractElement {
	public AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
	public TrailerBlock digest = new TrailerBlock();

	public HeadElement() {
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = algorithm.parse(data, offset);
		// When the algorithm is incomplete, parsing stops at the offset reached and the digest is
		// left unparsed.
		if (!algorithm.complete) {
			return offset;
		}
		offset = digest.parse(data, offset);
		if (!digest.complete) {
			return offset;
		}
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter inner = new DataWriter();
		algorithm.writeContent(inner);
		digest.writeContent(inner);
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
