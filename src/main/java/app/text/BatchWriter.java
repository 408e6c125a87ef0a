/*
 * Serializes every element on the stack into a fresh DataWriter, wraps that content with this
 * writer's tag number (49, set in the constructor) and appends the encoded block to the caller's
 * writer.
 */
package app.text;

public class BatchWriter extends BlockStack {

    public BatchWriter() {
        tagNumber = 49;
    }

    @Override
    public AbstractElement createBlock() {
        return new ConditionalChainCodec();
    }

    @Override
    public void writeContent(DataWriter out) {
        DataWriter content = new DataWriter();

        for(int index = 0; index < this.stack.size(); ++index) {
            // Each stacked element must be a ConditionalChainCodec, matching what createBlock
            // produces; any other element aborts serialization with a CryptoException.
            if (!(this.stack.get(index) instanceof ConditionalChainCodec)) {
                throw new CryptoException(222, MessageTable.formatInts4(261, 37, 38));
            }

            ((ConditionalChainCodec)this.stack.get(index)).writeContent(content);
        }

        content.wrapTag = this.tagNumber;
        out.appendEncoded(content.toEncodedBlock());
    }
}
