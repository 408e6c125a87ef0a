/*
 * Block transform over CipherModeBase with 8-byte blocks. The constructor fills 16 mask keys and
 * 16 rotate amounts and takes the round count from KeySetupUtils.setupKey. processBlock uses
 * KeySetupUtils.decryptBlock for modes 3, 4 and 6, and otherwise runs an in-place Feistel loop
 * over two 32-bit halves.
 */
package app.text;

public class Rc6Engine extends CipherModeBase
{
  public int[] maskKeys = new int[16];
  
  public byte[] rotateKeys = new byte[16];
  
  public int rounds = 16;
  
  public Rc6Engine(byte[] key, byte[] iv, int mode, int padding, int feedback)
  {
    super(iv, 8, 8, mode, padding, feedback);
    // The returned count indexes both key arrays from count - 1 down to 0, so it must not exceed
    // 16.
    rounds = KeySetupUtils.setupKey(key, maskKeys, rotateKeys);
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
      byte[] block = blockBuffer;
      int[] masks = maskKeys;
      byte[] rotations = rotateKeys;
      int left = KeySetupUtils.readInt(block, 0);
      
      int right = KeySetupUtils.readInt(block, 4);
      
      // Keys are used in reverse order, and n % 3 picks the round function: with 16 rounds, n = 15
      // uses 0, 14 uses 2, and 13 uses 1.
      for (n = rounds - 1; n >= 0; n--) {
        int i = left ^ KeySetupUtils.roundFunction(n % 3, right, masks[n], rotations[n]);
        left = right;
        right = i;
      }
      
      // The halves are written back swapped, right at offset 0 and left at offset 4.
      KeySetupUtils.writeInt(right, block, 0);
      
      KeySetupUtils.writeInt(left, block, 4);
    }
  }
}
