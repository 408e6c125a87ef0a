/*
 * A message whose payload holds level and windowSize as two ints, then optional trailing bytes.
 * parseFrom reads them after the parent parses the raw bytes, and serialize writes them, sets type
 * 7 and lets the parent frame the result.
 */
package app.text;

public class CodecSettings extends BaseMessage {
   public int level = 0;
   public int windowSize = 0;
   public byte[] extraData = null;

   @Override
   public void parseFrom(byte[] bytes) {
      super.parseFrom(bytes);
      PacketBuffer buffer = new PacketBuffer(this.payload);
      this.level = buffer.readInt();
      this.windowSize = buffer.readInt();
      // Bytes after the two ints become extraData; without any, extraData keeps its earlier value,
      // null by default.
      if (buffer.remaining() > 0) {
         this.extraData = buffer.readRemaining();
      }

   }

   @Override
   public byte[] serialize() {
      PacketBuffer buffer = new PacketBuffer();
      buffer.writeInt(this.level);
      buffer.writeInt(this.windowSize);
      if (this.extraData != null) {
         buffer.writeBytes(this.extraData);
      }

      this.messageType = 7;
      this.payload = buffer.toByteArray();
      return super.serialize();
   }
}
