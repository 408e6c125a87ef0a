package app.text;

public class IdeaEngine extends CipherModeBase
{
  public int[] subkeys;
  
  /**
   * Both blockBuffer and feedback size are 8 bytes.
   */
  public IdeaEngine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, int paramInt2, int paramInt3)
  {
    super(paramArrayOfByte2, 8, 8, paramInt1, paramInt2, paramInt3);
    subkeys = IdeaUtils.expandKey(paramArrayOfByte1);
    finished = true;
  }
  
  @Override
  public void processBlock()
  {
    int m = mode;
    
    // Modes 3, 4 and 6 run the keystream direction; all others decrypt inline.
    if ((m == 4) || (m == 3) || (m == 6)) {
      IdeaUtils.decryptBlock(blockBuffer, subkeys);
    }
    else {
      byte[] arrayOfByte = blockBuffer;
      int[] arrayOfInt1 = subkeys;
      // The round state starts at 63 and passes through each mixing round.
      m = 63;
      int[] arrayOfInt2 = new int[4];
      
      int i = 0; for (; i < 4; i++) {
        arrayOfInt2[i] = IdeaUtils.readWord(arrayOfByte, i * 2);
      }
      
      // Rounds run 5, mash, 6, mash, 5: sixteen mixing rounds in total.
      for (i = 0; i < 5; i++) {
        m = IdeaUtils.mixRound(arrayOfInt2, arrayOfInt1, m);
      }
      
      IdeaUtils.mashRound(arrayOfInt2, arrayOfInt1);
      
      for (i = 0; i < 6; i++) {
        m = IdeaUtils.mixRound(arrayOfInt2, arrayOfInt1, m);
      }
      
      IdeaUtils.mashRound(arrayOfInt2, arrayOfInt1);
      
      for (i = 0; i < 5; i++) {
        m = IdeaUtils.mixRound(arrayOfInt2, arrayOfInt1, m);
        // Only the last five rounds mask the state to 8 bits.
        m &= 0xFF;
      }
      
      for (i = 0; i < 4; i++) {
        IdeaUtils.writeWord(arrayOfInt2[i], arrayOfByte, i * 2);
      }
    }
  }
}
