/*
 * Block transform for FeedbackMode with 8-byte blocks. It uses a four-int key read by
 * XteaCipher2.readKey and a caller-chosen round count, transforming blockBuffer in place on each
 * feedback step.
 */
package app.text;

public class ShortBlockEngine extends FeedbackMode
{
  public int[] key = new int[4];
  
  /**
   * The default of 32 is always replaced by the constructor's roundCount.
   */
  public int rounds = 32;
  
  public ShortBlockEngine(byte[] keyBytes, byte[] iv, int mode, int padding, int roundCount, int feedback)
  {
    super(iv, 8, 8, mode, padding, feedback);
    XteaCipher2.readKey(keyBytes, key);
    rounds = roundCount;
    finished = true;
  }
  
  @Override
  public void stepFeedback()
  {
    XteaCipher2.transform(blockBuffer, key, rounds);
  }
}
