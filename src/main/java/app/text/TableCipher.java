/*
 * Runs a 16-byte block cipher. The constructor expands the key into ek (40 words) and table dt
 * (1024 entries), and stepFeedback applies both to blockBuffer.
 */
package app.text;

public class TableCipher extends FeedbackMode
{
	public int ek[];
	public int dt[];

	public TableCipher(byte[] key, byte[] initVector, int mode, int padding, int noKeySet)
	{
		super(initVector, 16, 16, mode, padding, noKeySet);
		ek = new int[40];
		dt = new int[1024];
		KeyScheduler.expandKey(key, ek, dt);
		finished = true; // Init is complete
	}

	@Override
	public void stepFeedback()
	{
		KeyScheduler.transformBlock(blockBuffer, ek, dt);
	}
}
