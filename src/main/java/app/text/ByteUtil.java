/*
 * Static helpers for strings, charset conversion, byte arrays, big- and little-endian integers,
 * hex, Base64 and PEM framing; many short methods are aliases of one another. Text defaults to
 * UTF-8 through charset(), which also absorbs unknown names. The import of java.nio.ByteBuffer
 * takes precedence over the package's own ByteBuffer, so that name means the NIO class in this
 * file.
 */
package app.text;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * Byte and text helpers. Text without a named charset is UTF-8 (the platform default on Android);
 * a charset name that is empty or unknown falls back to it. The coded forms take a mode number:
 * 1 is Base64, 6 an MD5 digest (encoding only) and 8 lower-case hex.
 */
public class ByteUtil
{
  /** Charset names of the two text modes of {@link TextConfig} (hidden in the original). */
  public static final String firstBlockName = StringDecoder.decode(0, 10, 66);
  public static final String secondBlockName = StringDecoder.decode(10, 9, 66);
  /** Default charset name of the connection text (hidden in the original). */
  public static final String defaultCharsetName = StringDecoder.decode(19, 10, 66);

  /**
   * Indexed by a 4-bit value to give its lower-case hex digit.
   */
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  public ByteUtil() {}

  // ---- strings

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmpty(String s) {
    return isNullOrEmpty(s);
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  public static boolean equalsNoCase(String a, String b) {
    // Two nulls are equal, and null never equals a non-null string.
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static String substringFrom(String s, int start) {
    return s.substring(start);
  }

  public static String substringRange(String s, int start, int end) {
    return s.substring(start, end);
  }

  public static String substringOf(String s, int start, int end) {
    return substringRange(s, start, end);
  }

  public static String substringBuilder(StringBuilder s, int start, int end) {
    return s.substring(start, end);
  }

  /** Splits at every occurrence of {@code separator} (no pattern); empty parts are kept. */
  public static String[] split(String s, String separator) {
    // The separator must be non-empty, because the cursor advances by its length. For example,
    // "a,,b," split at "," gives "a", "", "b" and "".
    List<String> parts = new ArrayList<>();
    int start = 0;
    int at;
    while ((at = s.indexOf(separator, start)) >= 0) {
      parts.add(s.substring(start, at));
      start = at + separator.length();
    }
    parts.add(s.substring(start));
    return parts.toArray(new String[0]);
  }

  /** Splits like {@link #split}, trims every part and, with {@code skipEmpty}, drops empty parts. */
  public static String[] splitTrimmed(String s, String separator, boolean skipEmpty) {
    List<String> parts = new ArrayList<>();
    for (String part : split(s, separator)) {
      part = part.trim();
      // Parts are trimmed before the test, so with skipEmpty, parts holding only blanks are
      // dropped too: " a , , b" gives "a" and "b".
      if (!skipEmpty || part.length() > 0) {
        parts.add(part);
      }
    }
    return parts.toArray(new String[0]);
  }

  public static int parseIntTrimmed(String s) {
    return Integer.parseInt(s.trim());
  }

  public static long parseHexInt(String s) {
    // Long.parseLong accepts a leading sign and values beyond the int range; for example,
    // "ffffffff" gives 4294967295.
    return Long.parseLong(s, 16);
  }

  /** Hex text of up to 16 digits; the low 64 bits of the value. */
  public static long parseHexLong(String s) {
    // BigInteger takes the text whatever its length, and longValue keeps only the low 64 bits. So
    // "ffffffffffffffff" gives -1, where Long.parseLong would throw.
    return new BigInteger(s, 16).longValue();
  }

  public static String randomUuid() {
    return UUID.randomUUID().toString();
  }

  // ---- text <-> bytes

  public static byte[] getBytesDefault(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] toBytes(String s) {
    return getBytesDefault(s);
  }

  public static byte[] stringToBytesCharset(String s) {
    return getBytesDefault(s);
  }

  public static byte[] stringToBytesAlt(String s) {
    return getBytesDefault(s);
  }

  public static byte[] stringToBytesNamed(String s, String charsetName) {
    return s.getBytes(charset(charsetName));
  }

  public static byte[] encodeWithCharset(String s, String charsetName) {
    return stringToBytesNamed(s, charsetName);
  }

  public static String bytesToString(byte[] b) {
    return new String(b, StandardCharsets.UTF_8);
  }

  public static String decodeText(byte[] b) {
    return bytesToString(b);
  }

  public static String decodeToText(byte[] b) {
    return bytesToString(b);
  }

  public static String newString(byte[] b, int offset, int length) {
    return new String(b, offset, length, StandardCharsets.UTF_8);
  }

  public static String decodeRange(byte[] b, int offset, int length) {
    return newString(b, offset, length);
  }

  /** The text without the NUL characters that pad its end. */
  public static String decodeTrimmedNul(byte[] b) {
    // Only trailing zero bytes are cut, so zeros inside the text are kept, and an array of only
    // zeros decodes to the empty string.
    int end = b.length;
    while (end > 0 && b[end - 1] == 0) {
      end--;
    }
    return newString(b, 0, end);
  }

  public static String decodeWithCharset(byte[] b, String charsetName) {
    return new String(b, charset(charsetName));
  }

  public static String decodeWithCharsetFallback(byte[] b, int offset, int length, String charsetName) {
    return new String(b, offset, length, charset(charsetName));
  }

  public static boolean isValidUtf8(byte[] b) {
    try {
      // REPORT makes the decoder throw on bad input instead of putting in replacement characters,
      // which is what turns malformed bytes into false.
      StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(b));
      return true;
    } catch (CharacterCodingException e) {
      return false;
    }
  }

  /** True when every byte is printable ASCII or a tab, CR or LF. */
  public static boolean isPrintable(byte[] b) {
    for (byte x : b) {
      // Bytes are signed, so every byte from 0x80 up is negative and fails the first test. An
      // empty array counts as printable.
      if ((x < 32 || x > 126) && x != '\t' && x != '\r' && x != '\n') {
        return false;
      }
    }
    return true;
  }

  public static boolean hasHighBit(byte[] b) {
    for (byte x : b) {
      if (x < 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, and both
   * are IllegalArgumentException subclasses. Either case ends in UTF-8, as do null and empty
   * names.
   */
  private static Charset charset(String name) {
    try {
      if (name != null && name.length() > 0) {
        return Charset.forName(name);
      }
    } catch (IllegalArgumentException e) {
      // unknown or malformed name: the default below
    }
    return StandardCharsets.UTF_8;
  }

  // ---- byte arrays

  public static boolean bytesEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean sameContent(byte[] a, byte[] b) {
    return bytesEqual(a, b);
  }

  public static byte[] copyBytes(byte[] b) {
    return b == null ? null : b.clone();
  }

  public static byte[] copyOf(byte[] b) {
    return copyBytes(b);
  }

  public static byte[] nullToEmptyBytes(byte[] b) {
    // Returns the same array when it is not null, whereas toSafeBytes always copies.
    return b == null ? new byte[0] : b;
  }

  /** A copy of {@code b}; an empty array for null. */
  public static byte[] toSafeBytes(byte[] b) {
    return b == null ? new byte[0] : b.clone();
  }

  public static byte[] subArray(byte[] b, int offset, int length) {
    // Arrays.copyOfRange fills with zeros when offset plus length runs past the end, and throws
    // when offset itself does.
    return Arrays.copyOfRange(b, offset, offset + length);
  }

  public static byte[] concat(byte[] a, byte[] b) {
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  // ---- numbers <-> bytes

  /** The low {@code count} bytes of {@code value}, big-endian. */
  public static byte[] intToBytesN(int value, int count) {
    byte[] out = new byte[count];
    writeBigEndian(value, out, 0, count);
    return out;
  }

  public static byte[] intToFourBytes(int value) {
    return intToBytesN(value, 4);
  }

  /** The shortest big-endian form of a non-negative value; 0 gives one zero byte. */
  public static byte[] intToMinBytes(int value) {
    int count = 1;
    // Counts bytes until no higher byte is set. 0x1234 gives {0x12, 0x34}, 255 gives one byte, 256
    // gives two, and any negative value gives all four.
    while (count < 4 && (value >>> (8 * count)) != 0) {
      count++;
    }
    return intToBytesN(value, count);
  }

  public static int readIntBigEndian(byte[] b, int offset, int length) {
    // The cast keeps the low 32 bits, so only the last four bytes read decide the int.
    return (int) readLongLimited(b, offset, length);
  }

  /** Big-endian value of {@code length} bytes (the last 8 count when there are more). */
  public static long readLongLimited(byte[] b, int offset, int length) {
    long value = 0;
    for (int i = 0; i < length; i++) {
      value = (value << 8) | (b[offset + i] & 0xFF);
    }
    return value;
  }

  public static void writeBigEndian(long value, byte[] target, int offset, int width) {
    // Fills from the last position backwards, and bits beyond width are dropped. 0x0102 with width
    // 3 gives 00 01 02; 0x010203 with width 2 gives 02 03.
    for (int i = width - 1; i >= 0; i--) {
      target[offset + i] = (byte) value;
      value >>>= 8;
    }
  }

  public static void writeLittleEndian(long value, byte[] target, int offset, int width) {
    // Works like writeBigEndian but puts the lowest byte first: 0x0102 with width 3 gives 02 01
    // 00.
    for (int i = 0; i < width; i++) {
      target[offset + i] = (byte) value;
      value >>>= 8;
    }
  }

  /** Decimal text of {@code value} with at least {@code digits} digits (zero-padded). */
  public static String longToEncoded(long value, int digits) {
    // The sign is not counted among the digits, so -5 with 3 digits gives "-005", while 1234 with
    // 3 digits stays "1234".
    StringBuilder text = new StringBuilder(Long.toString(Math.abs(value)));
    while (text.length() < digits) {
      text.insert(0, '0');
    }
    return value < 0 ? "-" + text : text.toString();
  }

  // ---- hex

  public static String toHexByte(byte b) {
    // Masking after the shift drops the sign extension, so (byte) 0xAB gives "ab" instead of a
    // negative index.
    return new String(new char[] {HEX[(b >> 4) & 0xF], HEX[b & 0xF]});
  }

  public static String toHexDump(byte[] b) {
    return decodeBytesToString(b);
  }

  /** Lower-case hex text of the bytes. */
  public static String decodeBytesToString(byte[] b) {
    char[] out = new char[b.length * 2];
    for (int i = 0; i < b.length; i++) {
      out[2 * i] = HEX[(b[i] >> 4) & 0xF];
      out[2 * i + 1] = HEX[b[i] & 0xF];
    }
    return new String(out);
  }

  /** The bytes of hex text (either case; blanks are skipped). */
  public static byte[] encodeWrapped(String hex) {
    StringBuilder digits = new StringBuilder(hex.length());
    for (int i = 0; i < hex.length(); i++) {
      char c = hex.charAt(i);
      if (!Character.isWhitespace(c)) {
        digits.append(c);
      }
    }
    // The parity check comes after whitespace is removed. So "0a 1" fails, while "0a 1b" gives
    // {0x0a, 0x1b}.
    if (digits.length() % 2 != 0) {
      throw new IllegalArgumentException("odd number of hex digits");
    }
    byte[] out = new byte[digits.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int hi = Character.digit(digits.charAt(2 * i), 16);
      int lo = Character.digit(digits.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new IllegalArgumentException("not a hex digit at " + (2 * i));
      }
      out[i] = (byte) ((hi << 4) | lo);
    }
    return out;
  }

  // ---- coded forms by mode (1 Base64, 6 MD5, 8 hex)

  public static byte[] encodeWithMode(int mode, byte[] data) {
    // Mode 1 uses the basic encoder, so there are no line breaks. Mode 6 always yields 16 bytes.
    // Mode 8 returns the hex text as bytes, so 3 input bytes become 6. Any other mode throws.
    switch (mode) {
      case 1:
        return Base64.getEncoder().encode(data);
      case 6:
        try {
          return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
          throw new IllegalStateException(e);
        }
      case 8:
        return getBytesDefault(decodeBytesToString(data));
      default:
        throw new IllegalArgumentException("unsupported encoding mode " + mode);
    }
  }

  /** Decodes {@code length} bytes of coded text from {@code offset}. */
  public static byte[] compressRange(int mode, byte[] text, int offset, int length) {
    // ISO-8859-1 maps each byte to one char, so offset and length carry over unchanged and no byte
    // can fail to decode.
    String s = new String(text, offset, length, StandardCharsets.ISO_8859_1);
    switch (mode) {
      case 1:
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks,
        // instead of rejecting them. Mode 6 has no decoding and throws like any unknown mode.
        return Base64.getMimeDecoder().decode(s);
      case 8:
        return encodeWrapped(s);
      default:
        throw new IllegalArgumentException("unsupported decoding mode " + mode);
    }
  }

  public static byte[] encodeBytesWithMode(int mode, byte[] text) {
    return compressRange(mode, text, 0, text.length);
  }

  /** The bytes of Base64 text (line breaks allowed). */
  public static byte[] encodeStringBytes(String base64) {
    return Base64.getMimeDecoder().decode(base64);
  }

  public static byte[] encodeStringBytes(byte[] base64) {
    return compressRange(1, base64, 0, base64.length);
  }

  // ---- PEM

  /** PEM text of {@code der} under {@code label}: Base64 in 64-character lines between markers. */
  public static byte[] wrapPemBlock(byte[] der, String label) {
    // The MIME encoder puts separators only between lines, so the final newline is added by hand.
    // An empty der gives just the two marker lines.
    String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
    String text = "-----BEGIN " + label + "-----\n" + body + (body.length() > 0 ? "\n" : "")
        + "-----END " + label + "-----\n";
    return getBytesDefault(text);
  }

  /** The decoded body of the first PEM block with {@code label}; empty when there is none. */
  public static byte[] extractPemBlock(byte[] text, String label) {
    String s = new String(text, StandardCharsets.ISO_8859_1);
    String begin = "-----BEGIN " + label + "-----";
    String end = "-----END " + label + "-----";
    int from = s.indexOf(begin);
    // END is searched for only after the BEGIN marker, so an END that comes before it is not used.
    // A missing marker of either kind gives the empty array.
    int to = from < 0 ? -1 : s.indexOf(end, from + begin.length());
    if (to < 0) {
      return new byte[0];
    }
    return Base64.getMimeDecoder().decode(s.substring(from + begin.length(), to).trim());
  }
}
