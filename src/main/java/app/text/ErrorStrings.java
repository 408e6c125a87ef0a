/*
 * Static text lookups with a private constructor. Every method takes an offset, a length and a
 * key, and returns what StringDecoder.decode gives for them.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class ErrorStrings
{
  private ErrorStrings() {}

  /**
   * All methods pass their arguments on unchanged, so the same three numbers return the same text
   * whichever method is called. The method name selects nothing.
   */
  public static String buildTokenB(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String buildTokenD(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts2(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatTriple(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatTriple2(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatTripleAlt(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String joinInts(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String joinInts6(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String joinTripleA(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String text(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String toTripleKey(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
