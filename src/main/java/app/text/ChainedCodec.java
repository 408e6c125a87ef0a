/*
 * Reads and writes a composite element under tag 48 made of an integer header, a simple header and
 * a chunk, always in that order.
 */
package app.text;

public class ChainedCodec extends AbstractElement {
    public IntegerElement header;
    public SimpleHeaderParser simpleHeader;
    public ChunkCoder chunk;

    public ChainedCodec() {
        this.header = new IntegerElement();
        this.simpleHeader = new SimpleHeaderParser();
        this.chunk = new ChunkCoder();
        this.tagNumber = 48;
        this.chunk = new ChunkCoder(null);
    }

    @Override
    public int readContent(byte[] data, int startPos) {
        // Each sub-parse returns the position it reached; when a part is incomplete, that position
        // is returned at once so the caller can resume.
        int currentPos2 = this.header.parse(data, startPos);
        if (!this.header.complete) {
            return currentPos2;
        }
        int currentPos3 = this.simpleHeader.parse(data, currentPos2);
        if (!this.simpleHeader.complete) {
            return currentPos3;
        }
        int currentPos4 = this.chunk.parse(data, currentPos3);
        if (!this.chunk.complete) {
            return currentPos4;
        }
        return skipEndOfContents(data, currentPos4);
    }

    @Override
    public void writeContent(DataWriter writer) {
        // The parts are encoded into a separate writer first, so the outer tag can wrap their
        // combined encoding.
        DataWriter inner = new DataWriter();
        inner.putIntegerTagged(this.header.value, this.header.tagNumber);
        this.simpleHeader.writeContent(inner);
        this.chunk.writeContent(inner);
        inner.wrapTag = this.tagNumber;
        writer.appendEncoded(inner.toEncodedBlock());
    }
}
