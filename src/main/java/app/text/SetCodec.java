/*
 * Keeps a stack of PemBlockCipher elements, creating one for each parsed block, and writes them as
 * one tag-48 element.
 */
package app.text;

/** Sequence (tag 48) of PemBlockCipher elements */
public class SetCodec extends BlockStack {
    public SetCodec() {
        tagNumber = 48;
    }

    @Override
    public AbstractElement createBlock() {
        return new PemBlockCipher();
    }

    @Override
    public void writeContent(DataWriter writer) {
        DataWriter inner = new DataWriter();
        for (int i = 0; i < stack.size(); i++) {
            // Every stack item must be a PemBlockCipher; the first one that is not aborts writing
            // with a CryptoException before anything reaches writer.
            if (!(stack.get(i) instanceof PemBlockCipher)) {
                throw new CryptoException(222, MessageTable.formatInts13(38, 38, 73));
            }
            ((PemBlockCipher) stack.get(i)).writeContent(inner);
        }
        inner.wrapTag = tagNumber;
        writer.appendEncoded(inner.toEncodedBlock());
    }
}
