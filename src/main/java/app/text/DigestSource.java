/*
 * Passes a fixed algorithm name and the key to HmacBase; createDigest looks up a digest by name.
 */
package app.text;

public class DigestSource extends HmacBase
{
	public DigestSource(byte[] key)
	{
		super(StringDecoder.decodeRight(467, 3, 107), key);
	}
	@Override
	public Digest createDigest(String keyInput)
	{
		return IntUtil.getKeySpec(keyInput);
	}
}
