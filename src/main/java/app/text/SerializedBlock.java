/*
 * Carries one int, msgNo, as its payload: parseFrom reads it after the base parse, and serialize
 * writes it and then lets the base class serialize.
 */
package app.text;

public class SerializedBlock extends BaseMessage {
    public int msgNo = 0;

    @Override
    public void parseFrom(byte[] bytes) {
        super.parseFrom(bytes);
        this.msgNo = new PacketBuffer(this.payload).readInt();
    }

    @Override
    public byte[] serialize() {
        PacketBuffer out = new PacketBuffer();
        out.writeInt(this.msgNo);
        // The message type is set to 3 on every serialize, so base serialization always tags this
        // message as type 3.
        this.messageType = 3;
        this.payload = out.toByteArray();
        return super.serialize();
    }
}
