/*
 * Offers four named lookups that all behave the same way: each passes offset, length and key to
 * StringDecoder.decode and returns its text unchanged.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class IntFormatter
{
  private IntFormatter() {}

  public static String buildIntText(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatRange(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatTriple3(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String joinIntParts(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
