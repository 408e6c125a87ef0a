/*
 * Reads and writes a tag-48 element made of an object identifier, a NumberCodec value and a body
 * element, in that order.
 */
package app.text;

/** Sequence (tag 48) of a header, a number and a tagged body */
public class SequenceCodec extends AbstractElement {
    public ObjectIdentifier headerCodec = new ObjectIdentifier();
    public NumberCodec lengthCodec = new NumberCodec();
    public LengthTagHandler bodyCodec;

    public SequenceCodec() {
        this.tagNumber = 48;
        this.bodyCodec = new LengthTagHandler();
        // The no-argument form tags the body 128 and the Options form tags it 160; in BER these
        // are context-specific tag 0 in primitive and in constructed form.
        this.bodyCodec.tagNumber = 128;
    }

    public SequenceCodec(Options context) {
        this.tagNumber = 48;
        this.bodyCodec = new LengthTagHandler(context);
        this.bodyCodec.tagNumber = 160;
    }

    @Override
    public int readContent(byte[] data, int offset) {
        // Each part is parsed only if the previous one completed; an incomplete part returns its
        // position.
        int pos = headerCodec.parse(data, offset);
        if (!headerCodec.complete) {
            return pos;
        }
        pos = lengthCodec.parse(data, pos);
        if (!lengthCodec.complete) {
            return pos;
        }
        pos = bodyCodec.parse(data, pos);
        if (!bodyCodec.complete) {
            return pos;
        }
        return skipEndOfContents(data, pos);
    }

    @Override
    public void writeContent(DataWriter writer) {
        DataWriter inner = new DataWriter();
        // The header is written from its oidText by putOid, not by the header codec. The number
        // and body follow, and the whole is wrapped in tagNumber.
        inner.putOid(headerCodec.oidText);
        lengthCodec.writeContent(inner);
        bodyCodec.writeContent(inner);
        inner.wrapTag = tagNumber;
        writer.appendEncoded(inner.toEncodedBlock());
    }
}
