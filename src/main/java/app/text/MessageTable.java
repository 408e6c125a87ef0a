package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
public final class MessageTable
{
  private MessageTable() {}

  public static String decode(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts1(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts11(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts13(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts15(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts17(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts19(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts20(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts3(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts4(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatInts8(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }
}
