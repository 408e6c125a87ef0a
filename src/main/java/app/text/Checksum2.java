/*
 * Declares a checksum contract: compute returns a long for a byte range, and update takes a long
 * value together with a byte range.
 */
package app.text;

public abstract class Checksum2 {

    public abstract long compute(byte[] data, int offset, int length);

    public abstract void update(long value, byte[] data, int offset, int length);
}
