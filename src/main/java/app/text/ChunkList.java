/*
 * Encodes a stack of elements as one tagged block: each entry writes itself into a scratch writer,
 * which is then wrapped in tag 0x30 and appended to the caller's writer.
 */
package app.text;

public class ChunkList extends BlockStack
{
    public ChunkList ()
    {
        super();
        super.tagNumber = 0x30;
    }

    @Override
    public AbstractElement createBlock ()
    {
        return new AbstractElement();
    }

    @Override
    public void writeContent(DataWriter dwIn)
    {
        DataWriter dw = new DataWriter();
        for (int n = 0; n < stack.size(); n++)
        {
            // A non-AbstractElement entry throws before anything reaches the outer writer.
            if (stack.get(n) instanceof AbstractElement)
            {
                ((AbstractElement) stack.get(n))
                        .writeContent(dw);
            }
            else
            {
                throw new CryptoException(222,
                        MessageTable.formatInts4(765, 36, 31));
            }
        }

        dw.wrapTag = tagNumber;
        dwIn.appendEncoded(dw.toEncodedBlock());
    }
}
