/*
 * Offers five lookups under different names that behave identically: each passes offset, length
 * and key to StringDecoder.decode and returns its text unchanged. The private constructor keeps
 * the class from being instantiated.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class IntStrings
{
  private IntStrings() {}

  public static String decode(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts12(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts13(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts4(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts7(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
