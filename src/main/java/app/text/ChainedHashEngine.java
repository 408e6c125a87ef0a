/*
 * Reads and writes a tag-0x30 element holding two parts in fixed order, an AlgorithmIdentifier
 * then a TrailerBlock.
 */
package app.text;

public class ChainedHashEngine extends AbstractElement
{
	public AlgorithmIdentifier firstStage;
	public TrailerBlock secondStage;

	public ChainedHashEngine()
	{
		firstStage = new AlgorithmIdentifier();
		secondStage = new TrailerBlock();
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
				// End-of-contents is skipped only after both parts are complete, and the returned
				// offset lets the caller resume.
				off = skipEndOfContents(ipid, off);
			}
		}
		return off;
	}

	@Override
	public void writeContent(DataWriter scale)
	{
		// Both parts go into a scratch writer first so their joint content is wrapped under the
		// tag as one block.
		DataWriter native_ = new DataWriter();

		firstStage.writeContent(native_);
		secondStage.writeContent(native_);
		native_.wrapTag = this.tagNumber;
		scale.appendEncoded(native_.toEncodedBlock());
	}
}
