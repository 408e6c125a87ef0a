/*
 * Supplies FileInfo as the block type for BlockStack and writes every stacked entry, in stack
 * order, into one nested block wrapped with the tag number.
 */
package app.text;

// set of elements, encoded with tag 0x31
public class ListEncoder extends BlockStack
{
    public ListEncoder()
    {
        tagNumber = 0x31;
    }

    @Override
    public AbstractElement createBlock()
    {
        return new FileInfo();
    }

    @Override
    public void writeContent(DataWriter ds)
    {
        DataWriter nested = new DataWriter();
        for (int i = 0; i < stack.size(); i++)
        {
            // An entry that is not an AbstractElement aborts the write with code 222 before
            // anything reaches ds, since output goes to the nested writer first.
            if (!(stack.get(i) instanceof AbstractElement))
            {
                throw new CryptoException(222, MessageTable.formatInts4(0x227, 0x3d, 0x48));
            }
            ((FileInfo) stack.get(i)).writeContent(nested);
        }

        nested.wrapTag = tagNumber;
        ds.appendEncoded(nested.toEncodedBlock());
    }

}
