/*
 * Reads a SignerInfo in steps: readContent returns early with the offset reached whenever a child
 * is incomplete or the next tag byte is not yet there, so it can be called again with more data.
 * The definiteLength flag of keyIdentifier, signedAttributes and unsignedAttributes marks
 * presence: set when the tag is seen, it chooses both what is parsed and what writeContent emits.
 */
package app.text;

/**
 * SignerInfo: SEQUENCE { INTEGER version, IssuerAndSerialNumber or [0] key identifier,
 * AlgorithmIdentifier digest, [0] attributes OPTIONAL, AlgorithmIdentifier signature,
 * OCTET STRING signature value, [1] attributes OPTIONAL }.
 */
public class TrailerEntry extends AbstractElement {
	public IntegerElement version = new IntegerElement();
	public LengthCodec issuerSerial = new LengthCodec();
	public TrailerBlock keyIdentifier = new TrailerBlock();
	public AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier();
	public TaggedSequence signedAttributes = new TaggedSequence();
	public AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();
	public TrailerBlock signature = new TrailerBlock();
	public TaggedSequence unsignedAttributes = new TaggedSequence();
	/**
	 * Each one-byte look-ahead decision is made once, so a later call does not look at a byte from
	 * further on.
	 */
	public boolean identifierChecked = false;
	public boolean signedChecked = false;
	public boolean unsignedChecked = false;

	public TrailerEntry() {
		tagNumber = 48;
		keyIdentifier.tagNumber = 0x80;
		signedAttributes.tagNumber = 0xA0;
		unsignedAttributes.tagNumber = 0xA1;
		// Start as absent; readContent sets them when it sees the matching tag.
		keyIdentifier.definiteLength = false;
		signedAttributes.definiteLength = false;
		unsignedAttributes.definiteLength = false;
	}

	@Override
	public int readContent(byte[] data, int offset) {
		offset = version.parse(data, offset);
		if (!version.complete) {
			return offset;
		}
		if (!identifierChecked) {
			if (offset >= data.length) {
				return offset;
			}
			// The signer is named by issuer and serial number, or by a [0] key identifier.
			keyIdentifier.definiteLength = (data[offset] & 0xFF) == 0x80;
			identifierChecked = true;
		}
		AbstractElement identifier = keyIdentifier.definiteLength ? keyIdentifier : issuerSerial;
		offset = identifier.parse(data, offset);
		if (!identifier.complete) {
			return offset;
		}
		offset = digestAlgorithm.parse(data, offset);
		if (!digestAlgorithm.complete) {
			return offset;
		}
		if (!signedChecked) {
			if (offset >= data.length) {
				return offset;
			}
			// 0xA0 here means signed attributes follow; otherwise the next element is the
			// signature algorithm.
			signedAttributes.definiteLength = (data[offset] & 0xFF) == 0xA0;
			signedChecked = true;
		}
		if (signedAttributes.definiteLength) {
			offset = signedAttributes.parse(data, offset);
			if (!signedAttributes.complete) {
				return offset;
			}
		}
		offset = signatureAlgorithm.parse(data, offset);
		if (!signatureAlgorithm.complete) {
			return offset;
		}
		offset = signature.parse(data, offset);
		if (!signature.complete) {
			return offset;
		}
		if (!unsignedChecked) {
			// The optional [1] attributes follow only while the content goes on.
			boolean more = indefinite || offset - contentStart < length;
			if (more && offset >= data.length) {
				return offset;
			}
			// With length 100 from contentStart 10 and offset 110, 100 < 100 is false, so nothing
			// past the content is read even if the next byte is 0xA1.
			unsignedAttributes.definiteLength = more && (data[offset] & 0xFF) == 0xA1;
			unsignedChecked = true;
		}
		if (unsignedAttributes.definiteLength) {
			offset = unsignedAttributes.parse(data, offset);
			if (!unsignedAttributes.complete) {
				return offset;
			}
		}
		return skipEndOfContents(data, offset);
	}

	@Override
	public void writeContent(DataWriter writer) {
		// Children go into a separate writer first, which is then tagged with this element's
		// tagNumber and appended as one block.
		DataWriter inner = new DataWriter();
		version.writeContent(inner);
		// Exactly one signer identifier is written, chosen by the flag readContent set.
		if (keyIdentifier.definiteLength) {
			keyIdentifier.writeContent(inner);
		} else {
			issuerSerial.writeContent(inner);
		}
		digestAlgorithm.writeContent(inner);
		if (signedAttributes.definiteLength) {
			signedAttributes.writeContent(inner);
		}
		signatureAlgorithm.writeContent(inner);
		signature.writeContent(inner);
		if (unsignedAttributes.definiteLength) {
			unsignedAttributes.writeContent(inner);
		}
		inner.wrapTag = tagNumber;
		writer.appendEncoded(inner.toEncodedBlock());
	}
}
