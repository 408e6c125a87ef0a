/*
 * Encodes a stack of Attribute2 blocks under tag 49. Each block writes into a scratch DataWriter,
 * which is then wrapped with that tag and appended to w.
 */
package app.text;

public class TaggedSequence extends BlockStack
{
	public TaggedSequence()
	{
		tagNumber = 49;
	}

	@Override
	public AbstractElement createBlock()
	{
		return new Attribute2();
	}

	@Override
	public void writeContent(DataWriter w)
	{
		DataWriter sw = new DataWriter();
		for (int i = 0; i < stack.size(); i++)
		{
			// Any entry that is not an Attribute2 stops the write with CryptoException 222 before
			// anything reaches w.
			if ((stack.get(i) instanceof Attribute2) == false)
				throw new CryptoException(222, MessageTable.formatInts13(120, 39, 42));
			((Attribute2) stack.get(i)).writeContent(sw);
		}

		sw.wrapTag = tagNumber;
		w.appendEncoded(sw.toEncodedBlock());
	}
}
