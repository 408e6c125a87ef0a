/*
 * Sets the 384-bit parameters, and clones by copying its state into a fresh instance.
 */
package app.text;

/** 384-bit variant of {@link LongDigest}. */
public class Sha384Digest extends LongDigest
{
	{
		bufferLength = 384;
		lengthOffset = 104;
		initialize();
	}

	@Override
	public Object clone()
	{
		Sha384Digest clone = new Sha384Digest();
		copyTo(clone);
		return clone;
	}
}
