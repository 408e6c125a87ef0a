/*
 * Parses and writes a fixed sequence of three BaseElement values. Parsing fills them in order and
 * stops early once one is incomplete. Writing encodes all three into a nested writer and wraps the
 * result under this element's tag.
 */
package app.text;

// structure of three elements, encoded with tag 0x30
public class CompositeSection extends AbstractElement
{
    public BaseElement first = new BaseElement();
    public BaseElement second = new BaseElement();
    public BaseElement third = new BaseElement();

    public CompositeSection()
    {
        tagNumber = 0x30;
    }

    @Override
    public int readContent(byte[] x, int offset)
    {
        // Each element is parsed only if the previous one completed, so partial input returns the
        // offset reached so far. The end-of-contents step runs only after all three are complete.
        offset = first.parse(x, offset);
        if (first.complete)
        {
            offset = second.parse(x, offset);
            if (second.complete)
            {
                offset = third.parse(x, offset);
                if (third.complete)
                {
                    offset = skipEndOfContents(x, offset);
                }
            }
        }
        return offset;
    }

    @Override
    public void writeContent(DataWriter ds)
    {
        // Children are encoded into a separate writer so the tagged wrapper can be appended to ds
        // as a single unit.
        DataWriter nested = new DataWriter();
        first.writeContent(nested);
        second.writeContent(nested);
        third.writeContent(nested);
        nested.wrapTag = tagNumber;
        ds.appendEncoded(nested.toEncodedBlock());
    }
}
