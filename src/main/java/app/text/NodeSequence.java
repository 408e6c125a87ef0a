/*
 * Stack of ChunkCoder blocks written as one tagged unit. createBlock supplies new ChunkCoder
 * entries, and writeContent encodes each of them in order into a separate DataWriter, then wraps
 * the result with tag 48 and appends it.
 */
package app.text;

public class NodeSequence extends BlockStack {
   public NodeSequence() {
      this.tagNumber = 48;
   }

   @Override
   public AbstractElement createBlock() {
      return new ChunkCoder();
   }

   @Override
   public void writeContent(DataWriter writer) {
      DataWriter contents = new DataWriter();

      for(int i = 0; i < this.stack.size(); ++i) {
         Object obj = this.stack.get(i);
         // Any other element type aborts the write with CryptoException.
         if (!(obj instanceof ChunkCoder)) {
            throw new CryptoException(222, MessageTable.formatInts13(0, 38, 92));
         }

         ((ChunkCoder)obj).writeContent(contents);
      }

      contents.wrapTag = this.tagNumber;
      writer.appendEncoded(contents.toEncodedBlock());
   }
}
