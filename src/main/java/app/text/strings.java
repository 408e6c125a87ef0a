/*
 * One static method that returns StringDecoder.decode for the same offset, length and key.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class strings
{
  private strings() {}

  public static String getCommand(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
