/*
 * Encodes a SEQUENCE (tag 0x30) of a TrailerBlock followed by an IntegerElement. Parsing reads
 * them in that order and stops at the first one that is incomplete.
 */
package app.text;

public class TaggedPair extends AbstractElement
{
	public TrailerBlock first=new TrailerBlock();
	public IntegerElement second=new IntegerElement();

	public TaggedPair()
	{
		tagNumber=0x30;
	}

	@Override
	public int readContent(byte[] data,int offset)
	{
		int position=first.parse(data,offset);
		if(!first.complete)
		{
			return position;
		}

		position=second.parse(data,position);
		if(!second.complete)
		{
			return position;
		}

		return skipEndOfContents(data,position);
	}

	@Override
	public void writeContent(DataWriter out)
	{
		DataWriter tempWriter=new DataWriter();
		first.writeContent(tempWriter);
		// The integer is written from its value and tag, not through its own writeContent.
		tempWriter.putIntegerTagged(second.value,second.tagNumber);

		tempWriter.wrapTag=tagNumber;
		ByteChunk encoded=tempWriter.toEncodedBlock();
		out.appendEncoded(encoded);
	}
}
