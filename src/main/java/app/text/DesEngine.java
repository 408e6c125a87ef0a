package app.text;

public class DesEngine extends FeedbackMode
{
  public int[] keySchedule1 = new int[32];
  public int[] keySchedule2 = new int[32];
  public int[] keySchedule3 = new int[32];
  
  public DesEngine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, int paramInt2, int paramInt3)
  {
    // Block and feedback size are both 8 bytes.
    super(paramArrayOfByte2, 8, 8, paramInt1, paramInt2, paramInt3);
    DesKeySchedule.generate(paramArrayOfByte1, 0, keySchedule1);
    DesKeySchedule.generate(paramArrayOfByte1, 8, keySchedule2);
    // A 24-byte key has its own third key; otherwise the first one is reused.
    if (paramArrayOfByte1.length == 24) {
      DesKeySchedule.generate(paramArrayOfByte1, 16, keySchedule3 = new int[32]);
    } else {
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
