/*
 * Reads and writes a tag-48 element: an integer header, then an optional middle element chosen by
 * the header's value, then a tagged value and a trailer. Reading stops at the first incomplete
 * part and returns the position reached, and writing mirrors the same choices.
 */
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
    public int readContent(byte[] data, int startPos) {
        int currentPos2;
        int currentPos3 = this.header.parse(data, startPos);
        if (!this.header.complete) {
            return currentPos3;
        }
        int i = this.header.value;
        // Value 0 reads a length element and value 2 reads the cipher element; any other value,
        // for example 1, reads nothing and continues from the same position.
        if (i == 0) {
            int currentPos4 = this.lengthCodec.parse(data, currentPos3);
            if (!this.lengthCodec.complete) {
                return currentPos4;
            }
            currentPos2 = currentPos4;
        } else if (i != 2) {
            currentPos2 = currentPos3;
        } else {
            int currentPos5 = this.aesElement.parse(data, currentPos3);
            if (!this.aesElement.complete) {
                return currentPos5;
            }
            currentPos2 = currentPos5;
        }
        int currentPos6 = this.taggedValue.parse(data, currentPos2);
        if (!this.taggedValue.complete) {
            return currentPos6;
        }
        int currentPos7 = this.tail.parse(data, currentPos6);
        if (!this.tail.complete) {
            return currentPos7;
        }
        // Only after every part is complete are any end-of-contents bytes skipped.
        return skipEndOfContents(data, currentPos7);
    }

    @Override
    public void writeContent(DataWriter writer) {
        DataWriter inner = new DataWriter();
        inner.putIntegerTagged(this.header.value, this.header.tagNumber);
        int i = this.header.value;
        // Same choice as in readContent, so a value that read no middle element writes none
        // either.
        if (i == 0) {
            this.lengthCodec.writeContent(inner);
        } else if (i == 2) {
            AbstractElement abstractElement = this.aesElement;
            // The cipher element and the trailer are written from their stored content under their
            // own tag numbers, not through their writeContent.
            inner.putTagged(abstractElement.content, abstractElement.tagNumber);
        }
        this.taggedValue.writeContent(inner);
        AbstractElement abstractElement2 = this.tail;
        inner.putTagged(abstractElement2.content, abstractElement2.tagNumber);
        inner.wrapTag = this.tagNumber;
        writer.appendEncoded(inner.toEncodedBlock());
    }
}
