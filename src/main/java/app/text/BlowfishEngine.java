/*
 * Blowfish block transform for the FeedbackMode framework with 8-byte block and feedback sizes.
 * The constructor sets up the P-array and four S-boxes from the key, and each feedback step
 * encrypts blockBuffer in place.
 */
package app.text;

public class BlowfishEngine extends FeedbackMode
{
  public int[] pArray = new int[18];
  
  public int[] sBox1 = new int[256];
  
  public int[] sBox2 = new int[256];
  
  public int[] sBox3 = new int[256];
  
  public int[] sBox4 = new int[256];
  
  public BlowfishEngine(byte[] key, byte[] iv, int mode, int padding, int feedback)
  {
    super(iv, 8, 8, mode, padding, feedback);
    // The boxes must hold their initial values before expandKey mixes the key into them.
    BlowfishUtils.initBoxes(pArray, sBox1, sBox2, sBox3, sBox4);
    BlowfishUtils.expandKey(key, null, pArray, sBox1, sBox2, sBox3, sBox4);
    finished = true;
  }
  
  @Override
  public void stepFeedback()
  {
    BlowfishUtils.encryptBlock(blockBuffer, pArray, sBox1, sBox2, sBox3, sBox4);
  }
}
