/*
 * Holds an encoded byte array; setValue keeps the given reference without copying.
 */
package app.text;

/** The encoded extension list of a certificate's [3] field. */
public class AttributeSet {
    public byte[] value = Constants.EMPTY_BYTES;

    public void setValue(byte[] encoded) {
        this.value = encoded;
    }
}
