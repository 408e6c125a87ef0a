/*
 * Parses and writes an algorithm identifier in resumable steps: the identifier first, then a
 * one-time check whether parameters follow, then the parameters, then the end of the sequence. The
 * parameters' definiteLength flag serves as the presence flag.
 */
package app.text;

/**
 * SEQUENCE { OBJECT IDENTIFIER algorithm, ANY parameters OPTIONAL }. The parameters are kept as
 * a raw element; their definiteLength flag tells whether they are present.
 */
public class AlgorithmIdentifier extends AbstractElement {
	public ObjectIdentifier algorithm = new ObjectIdentifier();
	public AbstractElement parameters = new AbstractElement();
	public boolean parametersChecked = false;

	public AlgorithmIdentifier() {
		tagNumber = 48;
		parameters.strictTag = false;
		parameters.definiteLength = false;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = algorithm.parse(data, offset);
		if (!algorithm.complete) {
			return offset;
		}
		// Checked only once, so a resumed call does not re-test bytes that already belong to the
		// parameters.
		if (!parametersChecked) {
			// The parameters are present when the content goes on after the identifier.
			if (indefinite) {
				if (offset + 1 >= data.length) {
					return offset;
				}
				parameters.definiteLength = data[offset] != 0 || data[offset + 1] != 0;
			} else {
				// A sequence length of 13 with a 2-byte identifier header and 9 content bytes
				// leaves 2 bytes, so parameters are present.
				parameters.definiteLength = algorithm.headerSize + algorithm.length < length;
			}
			parametersChecked = true;
		}
		if (parameters.definiteLength) {
			offset = parameters.parse(data, offset);
			if (!parameters.complete) {
				return offset;
			}
			parameters.saveTag();
		}
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter inner = new DataWriter();
		algorithm.writeContent(inner);
		if (parameters.definiteLength) {
			parameters.writeContent(inner);
		}
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
