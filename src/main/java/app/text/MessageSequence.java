/*
 * Reads and writes a structure tagged 48 that holds a version integer, eight further elements in
 * fixed order and an optional trailing block. readContent parses the children in that order and
 * returns the offset reached as soon as one reports it is incomplete. The trailing block is
 * detected by peeking at the byte after the last element. writeContent encodes every child into a
 * temporary writer and emits the result wrapped in tagNumber.
 */
package app.text;

public class MessageSequence extends AbstractElement
{
	public IntegerElement versionElement = new IntegerElement();

	public BaseElement accountElement = new BaseElement();

	public BaseElement dateElement = new BaseElement();

	public BaseElement amountElement = new BaseElement();

	public BaseElement currencyElement = new BaseElement();

	public BaseElement merchantElement = new BaseElement();

	public BaseElement countryElement = new BaseElement();

	public BaseElement messageElement = new BaseElement();

	public BaseElement signatureElement = new BaseElement();

	public CompositeBlock paddingElement = new CompositeBlock();

	/**
	 * Set once the byte after signatureElement has been examined, so the presence decision for
	 * paddingElement is made only once.
	 */
	public boolean paddingChecked = false;

	public MessageSequence()
	{
		tagNumber = 48;
		// The trailing element is absent until its tag is seen.
		paddingElement.definiteLength = false;
	}

	@Override
	public int readContent(byte[] buffer, int offset)
	{
		int nextOffset = versionElement.parse(buffer, offset);
		if (!versionElement.complete)
		{
			return nextOffset;
		}
		nextOffset = accountElement.parse(buffer, nextOffset);
		if (!accountElement.complete)
		{
			return nextOffset;
		}
		nextOffset = dateElement.parse(buffer, nextOffset);
		if (!dateElement.complete)
		{
			return nextOffset;
		}
		nextOffset = amountElement.parse(buffer, nextOffset);
		if (!amountElement.complete)
		{
			return nextOffset;
		}
		nextOffset = currencyElement.parse(buffer, nextOffset);
		if (!currencyElement.complete)
		{
			return nextOffset;
		}
		nextOffset = merchantElement.parse(buffer, nextOffset);
		if (!merchantElement.complete)
		{
			return nextOffset;
		}
		nextOffset = countryElement.parse(buffer, nextOffset);
		if (!countryElement.complete)
		{
			return nextOffset;
		}
		nextOffset = messageElement.parse(buffer, nextOffset);
		if (!messageElement.complete)
		{
			return nextOffset;
		}
		nextOffset = signatureElement.parse(buffer, nextOffset);
		if (!signatureElement.complete)
		{
			return nextOffset;
		}
		if (!paddingChecked)
		{
			// With the buffer ending right after the signature, no trailing block is read and
			// paddingChecked stays false.
			if (nextOffset >= buffer.length)
			{
				return skipEndOfContents(buffer, nextOffset);
			}
			// A next byte of 48 (0x30) marks the trailing block as present; any other byte leaves
			// it absent.
			if ((buffer[nextOffset] & 0xFF) == 48)
			{
				paddingElement.definiteLength = true;
			}
			paddingChecked = true;
		}
		if (paddingElement.definiteLength)
		{
			nextOffset = paddingElement.parse(buffer, nextOffset);
		}
		return skipEndOfContents(buffer, nextOffset);
	}

	@Override
	public void writeContent(DataWriter writer)
	{
		DataWriter dataWriter = new DataWriter();
		// The version is written with putIntegerTagged, using its own tag number, rather than
		// through writeContent.
		dataWriter.putIntegerTagged(versionElement.value, versionElement.tagNumber);
		accountElement.writeContent(dataWriter);
		dateElement.writeContent(dataWriter);
		amountElement.writeContent(dataWriter);
		currencyElement.writeContent(dataWriter);
		merchantElement.writeContent(dataWriter);
		countryElement.writeContent(dataWriter);
		messageElement.writeContent(dataWriter);
		signatureElement.writeContent(dataWriter);
		if (paddingElement.definiteLength)
		{
			// On output the trailing block is written with tag number 160.
			paddingElement.tagNumber = 160;
			paddingElement.writeContent(dataWriter);
		}
		dataWriter.wrapTag = tagNumber;
		byte[] encodedBlock = dataWriter.getEncoded();
		writer.writeRaw(encodedBlock);
	}

}
