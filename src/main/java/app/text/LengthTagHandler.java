/*
 * Collects the bytes of an OCTET STRING element into data once parsing finishes, for both
 * primitive and constructed encodings.
 */
package app.text;

import java.io.ByteArrayOutputStream;

/**
 * OCTET STRING content (data, or encrypted content under an implicit tag); data holds the octets,
 * joined when the string was sent in constructed form.
 */
public class LengthTagHandler extends AbstractElement {
	public byte[] data;

	public LengthTagHandler() {
		tagNumber = 4;
	}

	public LengthTagHandler(Options options) {
		tagNumber = 4;
	}

	@Override
	public void onComplete() {
		// Bit 0x20 of the identifier byte marks constructed form; when it is clear, content
		// already holds the octets and is used as is.
		if ((firstByte & 0x20) == 0) {
			data = content;
			return;
		}
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		DataWriter reader = new DataWriter(content);
		// Each nested segment's contents are appended in order, so segments "ab" and "cd" give
		// "abcd".
		while (reader.pos < reader.limit) {
			byte[] part = reader.getContents();
			joined.write(part, 0, part.length);
		}
		data = joined.toByteArray();
	}
}
