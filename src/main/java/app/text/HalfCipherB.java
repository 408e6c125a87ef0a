/*
 * Builds an HmacBase from a fixed decoded name and the given bytes.
 */
package app.text;

public class HalfCipherB extends HmacBase
{
	public HalfCipherB(byte[] other)
	{
		super(Decoder.xorDecode("\u0010\n\0q", 0, 4, 71), other);
	}
}
