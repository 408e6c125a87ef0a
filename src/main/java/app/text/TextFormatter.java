/*
 * Single static method that passes its three ints to StringDecoder.decode and returns the result
 * unchanged.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class TextFormatter
{
  private TextFormatter() {}

  public static String formatTriple2(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
