/*
 * A tag-48 element holding an integer header followed by a TrailerBlock body. readContent parses
 * the two in that order and returns the current offset as soon as either one is incomplete.
 * writeContent encodes both into a nested block wrapped in this element's tag.
 */
package app.text;

public class SequenceBlock extends AbstractElement {
   public IntegerElement header = new IntegerElement();
   public TrailerBlock body = new TrailerBlock();

   public SequenceBlock() {
      this.tagNumber = 48;
   }

   @Override
   public int readContent(byte[] data, int offset) {
      offset = this.header.parse(data, offset);
      if (!this.header.complete) {
         return offset;
      } else {
         offset = this.body.parse(data, offset);
         return !this.body.complete ? offset : this.skipEndOfContents(data, offset);
      }
   }

   @Override
   public void writeContent(DataWriter out) {
      DataWriter block = new DataWriter();
      IntegerElement headerElement = this.header;
      int value = headerElement.value;
      int tag = headerElement.tagNumber;
      block.putIntegerTagged(value, tag);
      this.body.writeContent(block);
      // Wraps the header and body together under tag 48.
      block.wrapTag = this.tagNumber;
      out.appendEncoded(block.toEncodedBlock());
   }
}
