/*
 * Passes offset, length and key unchanged to StringDecoder.decode; no instance can be made.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class FormatTable
{
  private FormatTable() {}

  public static String formatBlock(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
