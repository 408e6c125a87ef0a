package app.text;

public class FooterCoder extends BlockStack
{
    public FooterCoder()
    {
        this.tag = 49;
    }

    @Override
    public AbstractElement createBlock()
    {
        return new XmlDocument();
    }

    @Override
    public void writeTo(DataWriter paramDataWriter)
    {
        // Every stacked element must be an XmlDocument. Anything else throws before the target
        // writer receives any bytes.
        DataWriter localDataWriter = new DataWriter();
        for (int i = 0; i < this.stack.size(); i++)
        {
            if (!(this.stack.get(i) instanceof XmlDocument))
                throw new CryptoException(222, MessageTable.formatInts4(612, 52, 51));
            ((XmlDocument)this.stack.get(i)).writeTo(localDataWriter);
        }
        // The tag is applied after all elements are encoded, so the whole list goes out as one
        // tagged block.
        localDataWriter.wrapTag = this.tag;
        paramDataWriter.writeRaw(localDataWriter.toEncodedBlock());
    }
}
