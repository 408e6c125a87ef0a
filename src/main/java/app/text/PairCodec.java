/*
 * Reads and writes a tag-48 element that holds an identifier element followed by a value element.
 */
package app.text;

/** Name-value pair type codec */
public class PairCodec extends AbstractElement {
    public BaseElement identifierCodec = new BaseElement();
    public BaseElement valueCodec = new BaseElement();

    public PairCodec() {
        tagNumber = 48;
    }

    @Override
    public int readContent(byte[] data, int offset) {
        // Parsing stops at the first incomplete element and returns its position;
        // skipEndOfContents runs only after both elements complete.
        int pos = identifierCodec.parse(data, offset);
        if (!identifierCodec.complete) {
            return pos;
        }
        pos = valueCodec.parse(data, pos);
        if (!valueCodec.complete) {
            return pos;
        }
        return skipEndOfContents(data, pos);
    }

    @Override
    public void writeContent(DataWriter writer) {
        // Both elements are written into a separate writer, which is wrapped with tagNumber and
        // appended as one encoded block.
        DataWriter inner = new DataWriter();
        identifierCodec.writeContent(inner);
        valueCodec.writeContent(inner);
        inner.wrapTag = tagNumber;
        writer.appendEncoded(inner.toEncodedBlock());
    }
}
