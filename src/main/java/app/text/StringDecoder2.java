/*
 * Six static entry points that each pass offset, length and key unchanged to StringDecoder.decode
 * and return its string, so any of them gives the same result for the same three ints.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class StringDecoder2
{
  /**
   * No instances: every member is static.
   */
  private StringDecoder2() {}

  public static String decodeFirst(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeHead(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeLast(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeLeft(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeMiddle(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeRight(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
