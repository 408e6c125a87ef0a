/*
 * Static helpers that create builders or extend the one passed in, returning either the builder
 * itself or its whole text. A passed builder is changed in place and keeps whatever it held
 * before. The (offset, length, key) members take their text from StringDecoder.decode.
 */
package app.text;

/**
 * String-building helpers. The members taking an (offset, length, key) triple insert a hidden
 * string and so take its placeholder (see {@link StringDecoder}).
 */
public final class StringBuilderFactory
{
  /**
   * Private constructor: the class has only static members.
   */
  private StringBuilderFactory() {}

  public static StringBuilder newBuilder(String text) {
    return new StringBuilder(text);
  }

  public static StringBuilder newBuilderWith(String first, String second) {
    return new StringBuilder(first).append(second);
  }

  public static String concat(String first, String second) {
    return first + second;
  }

  /** Appends both texts to {@code builder} and returns its whole text. */
  public static String appendTwo(StringBuilder builder, String first, String second) {
    // The returned text includes the builder's earlier content: a builder holding "a", given "b"
    // and "c", returns "abc".
    return builder.append(first).append(second).toString();
  }

  public static String appendIntAndString(StringBuilder builder, int value, String text) {
    // Example: an empty builder with 7 and "x" returns "7x".
    return builder.append(value).append(text).toString();
  }

  /** Appends the state number of {@code element} and the suffix; returns the whole text. */
  public static String appendFormatted(Object element, int state, StringBuilder builder, String suffix) {
    return builder.append(state).append(suffix).toString();
  }

  /** Appends the error's message (its class name when it has none); returns the whole text. */
  public static String appendError(Throwable error, StringBuilder builder) {
    String message = error.getMessage();
    // A null message falls back to the class name, for example java.io.IOException.
    return builder.append(message != null ? message : error.getClass().getName()).toString();
  }

  public static ByteAccumulator newStringWriter(String text) {
    ByteAccumulator out = new ByteAccumulator();
    out.write(ByteUtil.getBytesDefault(text));
    return out;
  }

  /** Appends the hidden string at (offset, length, key), then {@code suffix}. */
  public static StringBuilder appendCodeAndSuffix(int offset, int length, int key, StringBuilder builder,
                                                  String suffix) {
    // Returns the builder rather than its text, so calls can be chained.
    return builder.append(StringDecoder.decode(offset, length, key)).append(suffix);
  }

  /** Appends the hidden string at (offset, length, key); returns the whole text. */
  public static String appendCode(int offset, int length, int key, StringBuilder builder) {
    return builder.append(StringDecoder.decode(offset, length, key)).toString();
  }

  /** The position just past the hidden string at (offset, length, key) placed at {@code start}. */
  public static int encodedLength(int offset, int length, int key, int start) {
    // decode returns exactly max(length, 0) letters, so this is start + length for a non-negative
    // length: start 10 and length 4 give 14. A negative length gives start.
    return start + StringDecoder.decode(offset, length, key).length();
  }
}
