/*
 * Ten static methods that all forward their three ints unchanged to StringDecoder.decode. None of
 * them formats, packs or joins anything itself, so for the same arguments any of them returns the
 * same string.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class StringTable
{
  /**
   * Private constructor: the class holds only static forwarders.
   */
  private StringTable() {}

  /**
   * Takes the same offset, length and key triple as every other method here, not separate ints to
   * compose.
   */
  public static String composeFromInts(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decode(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatIntsAlt2(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatSlice(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatTriple(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String joinIntValues(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String lookup(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String lookupAlt(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String packIntTriple(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String third(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
