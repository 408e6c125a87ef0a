/*
 * Block transform over CipherModeBase with 8-byte blocks that works on blockBuffer in place. Modes
 * 3, 4 and 6 call IdeaUtils.decryptBlock. Other modes read four 16-bit words, run 16 mix rounds in
 * groups of 5, 6 and 5 split by two mash rounds, and write the words back.
 */
package app.text;

public class IdeaEngine extends CipherModeBase
{
  public int[] subkeys;
  
  /**
   * Both blockBuffer and feedback size are 8 bytes.
   */
  public IdeaEngine(byte[] key, byte[] iv, int mode, int padding, int feedback)
  {
    super(iv, 8, 8, mode, padding, feedback);
    subkeys = IdeaUtils.expandKey(key);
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
      byte[] block = blockBuffer;
      int[] keys = subkeys;
      // m starts at 63 and is threaded through every round as mixRound's return value.
      m = 63;
      int[] words = new int[4];
      
      // Offsets 0, 2, 4 and 6 split the 8-byte block into four words.
      int i = 0; for (; i < 4; i++) {
        words[i] = IdeaUtils.readWord(block, i * 2);
      }
      
      for (i = 0; i < 5; i++) {
        m = IdeaUtils.mixRound(words, keys, m);
      }
      
      IdeaUtils.mashRound(words, keys);
      
      for (i = 0; i < 6; i++) {
        m = IdeaUtils.mixRound(words, keys, m);
      }
      
      IdeaUtils.mashRound(words, keys);
      
      for (i = 0; i < 5; i++) {
        m = IdeaUtils.mixRound(words, keys, m);
        // In the last group m is kept within 0 to 255 after each round.
        m &= 0xFF;
      }
      
      for (i = 0; i < 4; i++) {
        IdeaUtils.writeWord(words[i], block, i * 2);
      }
    }
  }
}
