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
    public int readContent(byte[] b2, int startPos) {
        int currentPos2 = this.header.parse(b2, startPos);
        if (!this.header.complete) {
            return currentPos2;
        }
        int currentPos3 = this.simpleHeader.parse(b2, currentPos2);
        if (!this.simpleHeader.complete) {
            return currentPos3;
        }
        int currentPos4 = this.chunk.parse(b2, currentPos3);
        if (!this.chunk.complete) {
            return currentPos4;
        }
        return skipEndOfContents(b2, currentPos4);
    }

    @Override
    public void writeContent(DataWriter b2) {
        DataWriter b3 = new DataWriter();
        b3.putIntegerTagged(this.header.value, this.header.tagNumber);
        this.simpleHeader.writeContent(b3);
        this.chunk.writeContent(b3);
        b3.wrapTag = this.tagNumber;
        b2.appendEncoded(b3.toEncodedBlock());
    }
}
