/*
 * Runs a 16-byte block cipher in place on the inherited blockBuffer. The constructor first expands
 * the key into 40 round-key words and a 1024-word lookup table, which every later processBlock
 * call reads. processBlock then either passes the block to the scheduler's encrypt routine or runs
 * the inverse rounds inline.
 */
package app.text;

public class BlockCipherEngine extends CipherModeBase {
   public int[] subkeys;
   public int[] sBoxes;

   public BlockCipherEngine(byte[] key, byte[] iv, int arg1, int arg2, int arg3) {
      super(iv, 16, 16, arg1, arg2, arg3);
      this.subkeys = new int[40];
      this.sBoxes = new int[1024];
      // Fills both arrays; it must run before any processBlock call.
      KeyScheduler.expandKey(key, this.subkeys, this.sBoxes);
      this.finished = true;
   }

   @Override
   public void processBlock() {
      // Modes 3, 4 and 6 go through the scheduler's encrypt routine; every other mode runs the
      // inverse rounds below.
      if (this.mode != 4 && this.mode != 3 && this.mode != 6) {
         byte[] block = this.blockBuffer;
         int[] keys = this.subkeys;
         int[] boxes = this.sBoxes;
         int word0 = KeyScheduler.readWord(block, 0);
         int word1 = KeyScheduler.readWord(block, 4);
         int word2 = KeyScheduler.readWord(block, 8);
         int word3 = KeyScheduler.readWord(block, 12);
         // Input whitening uses key words 4 to 7. Words 0 to 3 are kept for the output step.
         int r0 = word0 ^ keys[4];
         int r1 = word1 ^ keys[5];
         int r2 = word2 ^ keys[6];
         int r3 = word3 ^ keys[7];
         // Eight passes each use four keys, counting down from 39. The rounds therefore use words
         // 39 to 8.
         int keyIndex = 39;

         // each pass runs two rounds, taking round keys from the top down
         for(int round = 0; round < 16; round += 2) {
            int t0 = KeyScheduler.sboxLookup(boxes, r0, 0);
            int t1 = KeyScheduler.sboxLookup(boxes, r1, 3);
            // Since + binds tighter than ^, this computes r3 ^ (2*t1 + t0 + key).
            int mixed = r3 ^ t1 * 2 + t0 + keys[keyIndex];
            keyIndex--;
            // The word is rotated right by one bit after the XOR.
            r3 = mixed << 31 | mixed >>> 1;
            r2 = (r2 >>> 31 | r2 << 1) ^ t0 + t1 + keys[keyIndex];
            keyIndex--;
            int t2 = KeyScheduler.sboxLookup(boxes, r2, 0);
            int t3 = KeyScheduler.sboxLookup(boxes, r3, 3);
            mixed = r1 ^ t3 * 2 + t2 + keys[keyIndex];
            keyIndex--;
            r1 = mixed << 31 | mixed >>> 1;
            r0 = (r0 >>> 31 | r0 << 1) ^ t2 + t3 + keys[keyIndex];
            keyIndex--;
         }

         // The halves are swapped (r2 and r3 go first) while words 0 to 3 are applied.
         int out0 = keys[0] ^ r2;
         int out1 = keys[1] ^ r3;
         int out2 = r0 ^ keys[2];
         int out3 = keys[3] ^ r1;
         KeyScheduler.writeWord(out0, block, 0);
         KeyScheduler.writeWord(out1, block, 4);
         KeyScheduler.writeWord(out2, block, 8);
         KeyScheduler.writeWord(out3, block, 12);
      } else {
         KeyScheduler.encryptBlock(this.blockBuffer, this.subkeys, this.sBoxes);
      }

   }
}
