package app.text;

public class SerializedBlock extends BaseMessage {
    public int msgNo = 0;

    @Override
    public void decode(byte[] bytes) {
        super.decode(bytes);
        this.msgNo = new PacketBuffer(this.payload).readInt();
    }

    @Override
    public byte[] encode() {
        PacketBuffer out = new PacketBuffer();
        out.writeInt(this.msgNo);
        this.messageType = 3;
        this.payload = out.toByteArray();
        return super.encode();
    }
}
