/*
 * Describes a set of key sizes; for example, 128, 256 and 64 allow 128, 192 and 256 bits.
 */
package app.text;

/** Allowed sizes in bits: {@code min} to {@code max} in steps of {@code step}. */
public class KeySizeRange
{
  public int min;
  public int max;
  public int step;

  public KeySizeRange(int min, int max, int step) {
    this.min = min;
    this.max = max;
    this.step = step;
  }
}
