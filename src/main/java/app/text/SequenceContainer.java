/*
 * Encodes a container with tag 48 whose elements must all be DerSetEncoder. writeContent encodes
 * each element into a temporary writer, wraps the result under tagNumber, and appends it to the
 * caller's writer.
 */
package app.text;

public class SequenceContainer extends BlockStack {

    public SequenceContainer() {
        tagNumber = 48;
    }

    @Override
    public AbstractElement createBlock() {
        return new DerSetEncoder();
    }

    @Override
    public void writeContent(DataWriter writer) {
        DataWriter tempWriter = new DataWriter();
        for (int i = 0; i < stack.size(); i++) {
            // An element of any other type throws code 222. Elements already encoded stay in
            // tempWriter, and nothing reaches writer.
            if (!(stack.get(i) instanceof DerSetEncoder)) {
                throw new CryptoException(222,
                        MessageTable.formatInts4(0x81, 0x25, 0x7B));
            }
            ((DerSetEncoder) stack.get(i)).writeContent(tempWriter);
        }
        // Wrapping happens only after all elements are encoded, so the outer tag covers their
        // combined content.
        tempWriter.wrapTag = tagNumber;
        writer.appendEncoded(tempWriter.toEncodedBlock());
    }
}
