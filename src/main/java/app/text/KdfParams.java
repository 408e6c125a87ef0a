/*
 * Carries the settings of a counter-mode key derivation in public fields; the caller fills the
 * inputs and reads output back.
 */
package app.text;

/** Inputs and output of IntUtil.kdfCounter. */
public class KdfParams {
    public static final byte[] emptyBytes = new byte[0];

    public String digestName;
    public int lengthBits;
    public byte[] key;
    public int iterations;
    public byte[] fixedInfo;
    public byte[] output;
}
