/*
 * Encodes the stacked FilterChain2 elements, in stack order, as the content of one block tagged
 * 49.
 */
package app.text;

public class DerSetEncoder extends BlockStack {

    public DerSetEncoder() {
        // DER SET tag
        tagNumber = 49;
    }

    @Override
    public AbstractElement createBlock() {return new FilterChain2();}

    @Override
    public void writeContent(final DataWriter outputStream) {
        final DataWriter stream = new DataWriter();

        for(int i = 0; i < stack.size(); ++i) {
            // Any other element type aborts the whole encoding with CryptoException.
            if(!(stack.get(i) instanceof FilterChain2)) {
                throw new CryptoException(222, MessageTable.formatInts4(92, 37, 106));
            }

            (((FilterChain2)stack.get(i))).writeContent(stream);
        }

        // Content is gathered in a scratch writer first so that one tag can wrap all of it.
        stream.wrapTag = tagNumber;
        outputStream.appendEncoded(stream.toEncodedBlock());
    }
}
