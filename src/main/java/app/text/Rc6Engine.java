package app.text;

/**
 * 64-bit block engine whose round count comes from key setup.
 */
public class Rc6Engine extends CipherModeBase
{
  public int[] maskKeys = new int[16];
  
  public byte[] rotateKeys = new byte[16];
  
  public int rounds = 16;
  
  public Rc6Engine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, int paramInt2, int paramInt3)
  {
    super(paramArrayOfByte2, 8, 8, paramInt1, paramInt2, paramInt3);
    // The key setup returns the round count; the tables hold at most 16 rounds.
    rounds = KeySetupUtils.setupKey(paramArrayOfByte1, maskKeys, rotateKeys);
    finished = true;
  }
  
  @Override
  public void processBlock()
  {
    int n = mode;
    
    // Modes 3, 4 and 6 run the keystream direction; the other modes decrypt inline.
    if ((n == 4) || (n == 3) || (n == 6))
    {
      KeySetupUtils.decryptBlock(blockBuffer, maskKeys, rotateKeys, rounds);
    }
    else {
      byte[] arrayOfByte = blockBuffer;
      int[] arrayOfInt = maskKeys;
      byte[] arrayOfByte2 = rotateKeys;
      int m = KeySetupUtils.readInt(arrayOfByte, 0);
      
      int i1 = KeySetupUtils.readInt(arrayOfByte, 4);
      
      // Rounds run from the top down, and the round function cycles through three variants by n %
      // 3.
      for (n = rounds - 1; n >= 0; n--) {
        int i = m ^ KeySetupUtils.roundFunction(n % 3, i1, arrayOfInt[n], arrayOfByte2[n]);
        m = i1;
        i1 = i;
      }
      
      // The halves are written back swapped, which undoes the last exchange.
      KeySetupUtils.writeInt(i1, arrayOfByte, 0);
      
      KeySetupUtils.writeInt(m, arrayOfByte, 4);
    }
  }
}
