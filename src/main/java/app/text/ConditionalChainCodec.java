package app.text;

public class ConditionalChainCodec extends AbstractElement {
    public IntegerElement header;
    public LengthCodec lengthCodec;
    public Aes128Cipher aesElement;
    public TaggedValue taggedValue;
    public TrailerBlock tail;

    public ConditionalChainCodec() {
        this.header = new IntegerElement();
        this.lengthCodec = new LengthCodec();
        this.aesElement = new Aes128Cipher();
        this.taggedValue = new TaggedValue();
        this.tail = new TrailerBlock();
        this.tagNumber = 48;
    }

    // The element after the header depends on the header's tag class
    @Override
    public int readContent(byte[] b2, int startPos) {
        int currentPos2;
        int currentPos3 = this.header.parse(b2, startPos);
        if (!this.header.complete) {
            return currentPos3;
        }
        int i = this.header.value;
        if (i == 0) {
            int currentPos4 = this.lengthCodec.parse(b2, currentPos3);
            if (!this.lengthCodec.complete) {
                return currentPos4;
            }
            currentPos2 = currentPos4;
        } else if (i != 2) {
            currentPos2 = currentPos3;
        } else {
            int currentPos5 = this.aesElement.parse(b2, currentPos3);
            if (!this.aesElement.complete) {
                return currentPos5;
            }
            currentPos2 = currentPos5;
        }
        int currentPos6 = this.taggedValue.parse(b2, currentPos2);
        if (!this.taggedValue.complete) {
            return currentPos6;
        }
        int currentPos7 = this.tail.parse(b2, currentPos6);
        if (!this.tail.complete) {
            return currentPos7;
        }
        return skipEndOfContents(b2, currentPos7);
    }

    @Override
    public void writeContent(DataWriter b2) {
        DataWriter b3 = new DataWriter();
        b3.putIntegerTagged(this.header.value, this.header.tagNumber);
        int i = this.header.value;
        if (i == 0) {
            this.lengthCodec.writeContent(b3);
        } else if (i == 2) {
            AbstractElement abstractElement = this.aesElement;
            b3.putTagged(abstractElement.content, abstractElement.tagNumber);
        }
        this.taggedValue.writeContent(b3);
        AbstractElement abstractElement2 = this.tail;
        b3.putTagged(abstractElement2.content, abstractElement2.tagNumber);
        b3.wrapTag = this.tagNumber;
        b2.appendEncoded(b3.toEncodedBlock());
    }
}
