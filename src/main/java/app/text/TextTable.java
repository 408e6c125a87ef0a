/*
 * Three static forwarders to StringDecoder.decode; each returns exactly what decode gives for the
 * same offset, length and key.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class TextTable
{
  /**
   * Private constructor; the class is never instantiated.
   */
  private TextTable() {}

  public static String composeFromInts(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatTriple3(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String joinIntValues(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
