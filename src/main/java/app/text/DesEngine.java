/*
 * Triple-DES transform for FeedbackMode with 8-byte blocks. Key schedules are derived from key
 * offsets 0, 8 and 16, and each feedback step processes blockBuffer in place.
 */
package app.text;

public class DesEngine extends FeedbackMode
{
  public int[] keySchedule1 = new int[32];
  public int[] keySchedule2 = new int[32];
  public int[] keySchedule3 = new int[32];
  
  public DesEngine(byte[] key, byte[] iv, int mode, int padding, int feedback)
  {
    super(iv, 8, 8, mode, padding, feedback);
    DesKeySchedule.generate(key, 0, keySchedule1);
    DesKeySchedule.generate(key, 8, keySchedule2);
    // A 24-byte key has its own third key; otherwise the first one is reused.
    if (key.length == 24) {
      DesKeySchedule.generate(key, 16, keySchedule3 = new int[32]);
    } else {
      // keySchedule3 then refers to the same array as keySchedule1, so a change to one shows in
      // the other.
      keySchedule3 = keySchedule1;
    }
    finished = true;
  }
  
  @Override
  public void stepFeedback()
  {
    TripleDes.processBlock(blockBuffer, keySchedule1, keySchedule2, keySchedule3);
  }
}
