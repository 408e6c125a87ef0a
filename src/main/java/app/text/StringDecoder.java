/*
 * Turns an (offset, length, key) triple, optionally with a source text, into a repeatable string
 * of lower-case letters. Both decode forms mix a 64-bit seed and the three integers through the
 * SplitMix64 finaliser, then draw one letter per position from a running state. No state is kept
 * between calls, so the same arguments always give the same text.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
/**
 * Holds the placeholder that every hidden-string stand-in returns: the hidden string at
 * (offset, length, key) becomes {@code length} lower-case letters, fixed by the arguments
 * alone and almost surely different for different arguments.
 */
public final class StringDecoder
{
  private StringDecoder() {}

  /** The placeholder for the hidden string at (offset, length, key). */
  public static String decode(int offset, int length, int key) {
    return letters(0L, offset, length, key);
  }

  /** The placeholder for the hidden string at (offset, length, key) of the given source text. */
  public static String decode(String source, int offset, int length, int key) {
    // The source is folded into the seed with multiplier 1000003. A null source keeps seed 1,
    // while the three-argument form starts from seed 0, so the two forms start from different
    // seeds for the same triple.
    long seed = 1L;
    if (source != null) {
      for (int i = 0; i < source.length(); i++) {
        seed = seed * 1000003L + source.charAt(i);
      }
    }
    return letters(seed, offset, length, key);
  }

  /**
   * This and every named variant down to lookup return exactly decode(offset, length, key).
   */
  public static String decodeAlt(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String decodeFromInts(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String decodeLast(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String decodeMessage(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String decodeName(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String decodeRight(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String decodeSegment(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String decodeString(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String decodeStringAlt(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  public static String lookup(int offset, int length, int key) {
    return decode(offset, length, key);
  }

  private static String letters(long seed, int offset, int length, int key) {
    // The seed, offset, length and key are added and mixed in turn, so each of them affects every
    // letter.
    long state = mix(mix(mix(seed + offset) + length) + key);
    // A negative length yields an empty string rather than an exception.
    char[] out = new char[Math.max(length, 0)];
    for (int i = 0; i < out.length; i++) {
      // Adding the SplitMix64 step constant before each mix gives every position its own state.
      state = mix(state + 0x9E3779B97F4A7C15L);
      // Shifting right by one makes the value non-negative, so the remainder is 0 to 25: 0 gives
      // 'a' and 25 gives 'z'.
      out[i] = (char) ('a' + (int) ((state >>> 1) % 26));
    }
    return new String(out);
  }

  // SplitMix64 finaliser.
  private static long mix(long z) {
    // Each xor-shift and multiply spreads high bits into the low ones, and the multiplications
    // wrap modulo 2^64.
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    return z ^ (z >>> 31);
  }
}
