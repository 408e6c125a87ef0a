/*
 * Fills each byte array passed to write with fresh SecureRandom bytes, overwriting its contents.
 */
package app.text;

import java.security.SecureRandom;

public class SecureRandomSource2 extends ByteSink
{
	public SecureRandom random = null;

	public SecureRandomSource2()
	{
		random = new SecureRandom();
	}

	@Override
	public void write(final byte[] toWrite)
	{
		random.nextBytes(toWrite);
	}
}
