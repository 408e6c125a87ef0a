/*
 * Holds a list of StackedCodec entries under tag 48; createBlock supplies a new StackedCodec for
 * each entry, and writeContent encodes the entries in list order.
 */
package app.text;

public class CompositeBlock extends BlockStack {
    public CompositeBlock() {
        this.tagNumber = 48;
    }

    @Override
    public AbstractElement createBlock() {
        return new StackedCodec();
    }

    @Override
    public void writeContent(DataWriter dw) {
        DataWriter b = new DataWriter();
        for (int i = 0; i < this.stack.size(); i++) {
            // Any entry that is not a StackedCodec stops the write with error 222.
            if (this.stack.get(i) instanceof StackedCodec) {
                ((StackedCodec) this.stack.get(i)).writeContent(b);
            } else {
                throw new CryptoException(222, Decoder.xorDecode("", 46, 41, 39));
            }
        }
        b.wrapTag = this.tagNumber;
        dw.appendEncoded(b.toEncodedBlock());
    }
}
