package app.text;

public class ChainedHashEngine extends AbstractElement
{
	public DefaultSession firstStage;
	public AbstractValue secondStage;

	public ChainedHashEngine()
	{
		firstStage = new DefaultSession();
		secondStage = new AbstractValue();
		this.tagNumber = 0x30;
	}

	@Override
	public int readContent(byte[] ipid, int boundary)
	{
		int off = boundary;

		off = firstStage.parse(ipid, off);

		// Each stage is read only once the previous one is complete.
		if (firstStage.complete) {
			off = secondStage.parse(ipid, off);

			if (secondStage.complete) {
				off = skipEndOfContents(ipid, off);
			}
		}
		return off;
	}

	@Override
	public void writeContent(DataWriter scale)
	{
		DataWriter native_ = new DataWriter();

		firstStage.writeContent(native_);
		secondStage.writeContent(native_);
		native_.wrapTag = this.tagNumber;
		scale.writeRaw(native_.toEncodedBlock());
	}
}
