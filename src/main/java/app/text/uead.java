/*
 * Single static forwarder to StringDecoder.decode with its arguments unchanged.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class uead
{
  private uead() {}

  public static String ⴊ(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
