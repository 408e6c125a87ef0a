package app.text;

public class ShortBlockEngine extends FeedbackMode
{
  public int[] key = new int[4];
  
  public int rounds = 32;
  
  public ShortBlockEngine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // The round count is the fourth argument, so the super call takes the fifth.
    super(paramArrayOfByte2, 8, 8, paramInt1, paramInt2, paramInt4);
    XteaCipher2.readKey(paramArrayOfByte1, key);
    rounds = paramInt3;
    finished = true;
  }
  
  @Override
  public void stepFeedback()
  {
    // The round count comes from the constructor and replaces the default of 32.
    XteaCipher2.transform(blockBuffer, key, rounds);
  }
}
