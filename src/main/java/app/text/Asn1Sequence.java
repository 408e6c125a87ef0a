/*
 * Encodes a constructed block whose child elements are written one after another and then wrapped
 * under tag number 49.
 */
package app.text;

/**
 * Asn.1 constructed block of elements
 */
public class Asn1Sequence extends BlockStack {

    /**
     * 构造函数
     */
    public Asn1Sequence() {
        tagNumber = 49;
    }

    /**
     * create abstract asn.1 block
     */
    @Override
    public AbstractElement createBlock() {
        return new AbstractElement();
    }

    /**
     * 写内容
     */
    @Override
    public void writeContent(DataWriter out){
        // Children are encoded into a separate writer so the collected content can be wrapped
        // under tagNumber before it is copied raw into out; any child that is not an
        // AbstractElement stops with error 222.
        DataWriter dataWriter = new DataWriter();
        for (int i = 0; i < stack.size(); i++) {
            if (!(stack.get(i) instanceof AbstractElement)) {
                throw new CryptoException(222, MessageTable.formatInts4(0, 46, 88));
            }
            ((AbstractElement) stack.get(i)).writeContent(dataWriter);
        }
        dataWriter.wrapTag = tagNumber;
        byte[] bytes = dataWriter.getEncoded();
        out.writeRaw(bytes);
    }
}
