/*
 * Collects bytes for up to ten fields in separate accumulators and moves the filled ones into a
 * CipherParams bundle. resetAll empties every accumulator. isEmpty reports on bufferA through
 * bufferH only. copyTo overwrites just those bundle fields whose buffer holds bytes, then passes
 * the bundle to IntUtil.alignRsaKey.
 */
package app.text;

/**
 * Ten byte buffers; copyTo moves only the non-empty ones into a CipherParams.
 */
public class BufferState extends CryptoBase {
	public ByteAccumulator bufferA = new ByteAccumulator();
	public ByteAccumulator bufferB = new ByteAccumulator();
	public ByteAccumulator bufferC = new ByteAccumulator();
	public ByteAccumulator bufferD = new ByteAccumulator();
	public ByteAccumulator bufferE = new ByteAccumulator();
	public ByteAccumulator bufferF = new ByteAccumulator();
	public ByteAccumulator bufferG = new ByteAccumulator();
	public ByteAccumulator bufferH = new ByteAccumulator();
	public ByteAccumulator bufferI = new ByteAccumulator();
	public ByteAccumulator bufferJ = new ByteAccumulator();
	public int offset;

	public BufferState()
	{
		// Field initializers have already created every accumulator before this body runs, so
		// resetAll only has to clear them.
		resetAll();
		offset = 0;
	}

	/**
	 * A shallow clone: the copy shares the same ByteAccumulator objects.
	 */
	@Override
	public Object clone()
			throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Bytes held in bufferI or bufferJ do not make the state count as non-empty.
	 */
	public boolean isEmpty()
	{
		return ((this.bufferB.size() <= 0) && (this.bufferA.size() <= 0) &&
				(this.bufferC.size() <= 0) && (this.bufferD.size() <= 0) &&
				(this.bufferE.size() <= 0) && (this.bufferF.size() <= 0) &&
				(this.bufferG.size() <= 0) && (this.bufferH.size() <= 0));
	}

	public void resetAll()
	{
		this.bufferA.clear();
		this.bufferB.clear();
		this.bufferC.clear();
		this.bufferD.clear();
		this.bufferE.clear();
		this.bufferF.clear();
		this.bufferG.clear();
		this.bufferH.clear();
		this.bufferI.clear();
		this.bufferJ.clear();
	}

	/**
	 * An empty buffer leaves the bundle's earlier value in place rather than clearing it. bufferI
	 * and bufferJ are never copied.
	 */
	public void copyTo(CipherParams bundle)
	{
		if (this.bufferA.size() > 0)
		{
			bundle.key = this.bufferA.toBytes();
		}
		if (this.bufferB.size() > 0)
			bundle.iv = this.bufferB.toBytes();

		if (this.bufferH.size() > 0)
			bundle.signature = this.bufferH.toBytes();

		if (this.bufferC.size() > 0)
			bundle.salt = this.bufferC.toBytes();

		if (this.bufferD.size() > 0)
			bundle.nonce = this.bufferD.toBytes();

		if (this.bufferE.size() > 0)
			bundle.tag = this.bufferE.toBytes();

		if (this.bufferF.size() > 0)
			bundle.payload = this.bufferF.toBytes();

		if (this.bufferG.size() > 0)
			bundle.aad = this.bufferG.toBytes();

		// Runs even when nothing was copied, so it may act on values the bundle already held.
		IntUtil.alignRsaKey(bundle);
	}
}
