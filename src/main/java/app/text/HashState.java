package app.text;

/** Five 16-entry int work arrays. */
public class HashState 
{
	public int[] buffer0 = new int[16];
	public int[] buffer1 = new int[16];
	public int[] buffer2 = new int[16];
	public int[] buffer3 = new int[16];
	public int[] buffer4 = new int[16];
}
