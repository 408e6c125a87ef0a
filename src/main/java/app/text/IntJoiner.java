/*
 * Offers two named lookups, both passing offset, length and key straight to StringDecoder.decode
 * and returning its result.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class IntJoiner
{
  private IntJoiner() {}

  public static String joinInts2(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String joinThreeIntsAlt(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
