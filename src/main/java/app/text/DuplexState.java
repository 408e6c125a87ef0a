/*
 * Groups one HeaderSet with two ByteAccumulator instances, inbound and outbound, all created new
 * in the constructor.
 */
package app.text;

public class DuplexState {

    public HeaderSet session;
    public ByteAccumulator inbound;
    public ByteAccumulator outbound;

    public DuplexState() {
        session = new HeaderSet();
        inbound = new ByteAccumulator();
        outbound = new ByteAccumulator();
    }
}
