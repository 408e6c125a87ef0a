/*
 * Passes a string from Decoder.xorDecode and the given bytes to HmacBase.
 */
package app.text;

public class TaggedBytes extends HmacBase {
    public TaggedBytes(byte[] bytes) {
        super(
        Decoder.xorDecode("<4F", 0, 3, 114),
        bytes);
    }
}
