package app.text;

public class FooterCoder extends BlockStack
{
    public FooterCoder()
    {
        this.tagNumber = 49;
    }

    @Override
    public AbstractElement createBlock()
    {
        return new AlgorithmIdentifier();
    }

    @Override
    public void writeContent(DataWriter writer)
    {
        // Every stacked element must be an AlgorithmIdentifier. Anything else throws before the target
        // writer receives any bytes.
        DataWriter inner = new DataWriter();
        for (int i = 0; i < this.stack.size(); i++)
        {
            if (!(this.stack.get(i) instanceof AlgorithmIdentifier))
                throw new CryptoException(222, MessageTable.formatInts4(612, 52, 51));
            ((AlgorithmIdentifier)this.stack.get(i)).writeContent(inner);
        }
        // The tag is applied after all elements are encoded, so the whole list goes out as one
        // tagged block.
        inner.wrapTag = this.tagNumber;
        writer.appendEncoded(inner.toEncodedBlock());
    }
}
