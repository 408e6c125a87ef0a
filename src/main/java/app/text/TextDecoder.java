/*
 * Forwards a source string with offset, length and key to the four-argument StringDecoder.decode
 * and returns its result.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class TextDecoder
{
  private TextDecoder() {}

  public static String decode(String source, int offset, int length, int key) {
    return StringDecoder.decode(source, offset, length, key);
  }
}
