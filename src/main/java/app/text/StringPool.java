/*
 * Five static names for one call: each passes offset, length and key straight to
 * StringDecoder.decode, so decode, get, lookup, formatTriple and joinIntParts return the same
 * string for the same three ints.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class StringPool
{
  /**
   * Private so the class is never instantiated.
   */
  private StringPool() {}

  public static String decode(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatTriple(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String get(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String joinIntParts(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String lookup(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
