/*
 * Its only method forwards the (offset, length, key) triple to StringDecoder.decode and returns
 * the result unchanged.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class StringCodec
{
  private StringCodec() {}

  public static String decompile(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
