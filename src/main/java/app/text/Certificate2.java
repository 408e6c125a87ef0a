/*
 * Parses and re-encodes a tag-48 structure made of an AlgorithmIdentifier header followed by an
 * OctetStringEncoder body whose first byte must be zero. Once both children parse, the remaining
 * body bytes become a payload whose type is chosen by the header's OID text, and an OID with no
 * branch is rejected with a CryptoException of code 225. Encoding writes back only the header and
 * the raw body, never the payload.
 */
package app.text;

public class Certificate2 extends AbstractElement {
	public AlgorithmIdentifier header;
	public OctetStringEncoder body;
	public AbstractElement payload;

	public Certificate2() {
		header = new AlgorithmIdentifier();
		body = new OctetStringEncoder();
		payload = null;

		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		// Each child's parse returns the offset it reached; if a child is not complete, that
		// offset is returned at once and nothing after it is parsed.
		int offset2 = header.parse(data, offset);
		if (!header.complete)
			return offset2;

		int offset3 = body.parse(data, offset2);
		if (!body.complete)
			return offset3;

		// The first content byte holds the number of unused bits and must be zero
		byte[] rawBody = body.content;
		if (rawBody[0] != 0)
			throw new CryptoException(225, MessageTable.formatInts4(342, 31, 69));

		byte[] content = new byte[rawBody.length - 1];
		System.arraycopy(rawBody, 1, content, 0, content.length);

		// Two OIDs get structured parsing of the content, while three others keep the bytes in an
		// OctetStringEncoder without further parsing.
		if (header.algorithm.oidText.equals(AttributeTypes.textConstant03)) {
			payload = new TwoPartEncoder();
			payload.parse(content, 0);
		} else if (header.algorithm.oidText.equals(AttributeTypes.textConstant01)) {
			payload = new BaseElement();
			payload.parse(content, 0);
		} else if (header.algorithm.oidText.equals(AttributeTypes.textConstant15)) {
			payload = new OctetStringEncoder(content);
		} else if (header.algorithm.oidText.equals(AttributeTypes.textConstant23)) {
			payload = new OctetStringEncoder(content);
		} else if (header.algorithm.oidText.equals(AttributeTypes.textConstant24)) {
			payload = new OctetStringEncoder(content);
		} else {
			throw new CryptoException(225,
					new StringBuilder().append(MessageTable.formatInts4(373, 43, 4)).append(header.algorithm.oidText)
							.append(").").toString());
		}

		return skipEndOfContents(data, offset3);
	}

	@Override
	public void writeContent(DataWriter buffer) {
		DataWriter content = new DataWriter();
		header.writeContent(content);
		// The body is written with its leading zero byte still in place, so a value that is read
		// and then written keeps the same body bytes.
		content.putChecked(body.content, body.tagNumber);

		content.wrapTag = tagNumber;
		buffer.appendEncoded(content.toEncodedBlock());
	}
}
