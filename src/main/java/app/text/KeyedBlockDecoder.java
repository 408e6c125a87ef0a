/*
 * Feedback mode over 8-byte blocks. Each step transforms blockBuffer with DesKeyUtils.crypt, using
 * a 32-entry key table that is built once from keyBytes.
 */
package app.text;

public class KeyedBlockDecoder extends FeedbackMode {
   public int[] keyTable;

   public KeyedBlockDecoder(byte[] keyBytes, byte[] ivBytes, int unitMask, int initRounds, int blockRounds) {
      super(ivBytes, 8, 8, unitMask, initRounds, blockRounds);
      this.keyTable = new int[32];
      DesKeyUtils.setKey(keyBytes, 0, this.keyTable);
      this.finished = true;
   }

   @Override
   public void stepFeedback() {
      DesKeyUtils.crypt(this.blockBuffer, this.keyTable);
   }
}
