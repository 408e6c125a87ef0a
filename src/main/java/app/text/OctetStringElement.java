/*
 * Reads and writes a structure tagged 48 that holds an object identifier followed by content. The
 * content is parsed by a ChainedEncoder built with 160 and closed by a TrailerBlock. It is
 * accepted only when the identifier text equals AttributeTypes.textConstant33. writeContent emits
 * the identifier and content wrapped in tagNumber.
 */
package app.text;

public class OctetStringElement extends AbstractElement
{
	public ObjectIdentifier tagReader = new ObjectIdentifier();

	public ChainedEncoder contentReader = new ChainedEncoder(160);

	public OctetStringElement()
	{
		tagNumber = 48;
	}

	@Override
	public int readContent(byte[] buffer, int offset)
	{
		int result = tagReader.parse(buffer, offset);
		if (!tagReader.complete)
		{
			return result;
		}
		if (tagReader.oidText.equals(AttributeTypes.textConstant33))
		{
			result = contentReader.encodeWith(buffer, result, new TrailerBlock());
			// An incomplete content parse returns early with the offset reached.
			if (!contentReader.complete)
			{
				return result;
			}
		}
		else
		{
			// An unexpected tag is rejected with an exception.
			throw new CryptoException(224, MessageTable.formatInts13(159, 44, 12) + tagReader.oidText);
		}
		return skipEndOfContents(buffer, result);
	}

	@Override
	public void writeContent(DataWriter writer)
	{
		DataWriter dataWriter = new DataWriter();
		dataWriter.putOid(tagReader.oidText);
		contentReader.writeContent(dataWriter);
		dataWriter.wrapTag = tagNumber;
		byte[] encodedBlock = dataWriter.getEncoded();
		writer.writeRaw(encodedBlock);
	}
            
}
