/*
 * Gathers static helpers used across the SDK: one group forwards offset, length and key unchanged
 * to StringDecoder.decode, and the rest convert between hex, base64url and raw bytes, fill random
 * bytes, copy files and streams, feed digests and parse colours. Most results go into a
 * ByteAccumulator the caller supplies.
 */
package app.text;

import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;

// Stand-in: hides a string table this project does not have; decodes nothing.
/**
 * The hidden-string members here return placeholders (see {@link StringDecoder}). The others do
 * real work: hex and base64url text, random fill, files and streams, digest chunks, colours.
 */
public final class Decoder
{
  /**
   * One generator shared by every writeEncodedInt call.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private Decoder() {}

  // ---- hidden strings

  public static String xorDecode(String source, int offset, int length, int key) {
    // The only lookup here that passes a source string.
    return StringDecoder.decode(source, offset, length, key);
  }

  public static String xorDecodeAlt(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeChunk(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeCommand(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeLiteral(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeMessage(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeSegment(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeTag(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String decodeUnit(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String formatThreeInts(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String intsToText(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String intsToTextThird(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  public static String stringAt(int offset, int length, int key) {
    return StringDecoder.decode(offset, length, key);
  }

  /** The digest name of digest type {@code type} (0 to 9; "" otherwise), a hidden string. */
  public static String typeName(int type) {
    // Types outside 0 to 9 return "" without any lookup.
    return type >= 0 && type <= 9 ? StringDecoder.decode(type, 8, 116) : "";
  }

  // ---- hex: sendDecodedBytes / writeEncodedBytes / isHexString

  /** Appends the bytes of the hex text to {@code out}. */
  public static void sendDecodedBytes(String hex, ByteAccumulator out) {
    // The hex text is turned into bytes by ByteUtil.encodeWrapped, then appended with write.
    out.write(ByteUtil.encodeWrapped(hex));
  }

  /** Replaces the content of {@code out} with the hex text of the first {@code length} bytes. */
  public static void writeEncodedBytes(byte[] data, int length, ByteAccumulator out) {
    // Only bytes 0 to length - 1 are converted, through the ByteUtil text helpers.
    out.append(ByteUtil.getBytesDefault(ByteUtil.decodeBytesToString(ByteUtil.subArray(data, 0, length))));
  }

  public static boolean isHexString(String s) {
    for (int i = 0; i < s.length(); i++) {
      // Character.digit accepts upper and lower case and some non-ASCII digit forms; an empty
      // string and odd lengths both pass.
      if (Character.digit(s.charAt(i), 16) < 0) {
        return false;
      }
    }
    return true;
  }

  public static boolean isAlphanumeric(char c) {
    // ASCII letters and digits only.
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  // ---- base64url (no padding)

  /** Appends the base64url text (no padding) of {@code length} bytes from {@code offset}. */
  public static void encodeBytesFlat(byte[] data, int offset, int length, ByteAccumulator out) {
    // Without padding, 3 bytes give 4 characters and 1 byte gives 2, where padded output would be
    // 4.
    out.write(ByteUtil.getBytesDefault(
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteUtil.subArray(data, offset, length))));
  }

  /** Appends the bytes of base64url text (padding optional) to {@code out}. */
  public static void writeStringBytes(String text, ByteAccumulator out) {
    // The JDK decoder throws IllegalArgumentException for characters outside the URL-safe
    // alphabet.
    out.write(Base64.getUrlDecoder().decode(text));
  }

  /** The certificate's EC public key in a key holder (CryptoException when it has none). */
  public static ByteQueue wrapInput(DnNode certificate) {
    ByteQueue queue = new ByteQueue();
    // Only payload is set on the new queue.
    queue.payload = CertificateUtil.toEcKeyData(certificate);
    return queue;
  }

  /** Splits a compact token at each '.' into {@code parts}. */
  public static void tokenizeString(String text, ObjectList parts) {
    for (String part : ByteUtil.split(text, ".")) {
      parts.add(part);
    }
  }

  /**
   * The key bytes held in {@code source}, copied as they are for level 0, else decoded as text
   * of that {@link ByteUtil} mode (1 Base64, 8 hex); they replace the content of {@code out}.
   */
  public static void compressStream(ByteAccumulator source, int level, ByteAccumulator out) {
    byte[] bytes = source.toBytes();
    out.append(level == 0 ? bytes : ByteUtil.compressRange(level, bytes, 0, bytes.length));
  }

  // ---- random

  /** Replaces the content of {@code out} with {@code count} random bytes. */
  public static void writeEncodedInt(ByteAccumulator out, int count) {
    // A negative count throws NegativeArraySizeException; zero gives an empty result.
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    out.append(bytes);
  }

  // ---- files and streams

  public static boolean fileExists(String path) {
    return new File(path).exists();
  }

  public static long getFileLength(String path) {
    // File.length returns 0 for a missing file.
    return new File(path).length();
  }

  public static String joinPath(String directory, String name) {
    // A null directory yields name on its own.
    return new File(directory, name).getPath();
  }

  /** Appends everything {@code in} delivers to {@code out}; a read error is code 104. */
  public static void copyStream(InputStream in, ByteAccumulator out) {
    byte[] chunk = new byte[8192];
    int count;
    try {
      // Stops when read returns 0 or -1, so a stream that reports 0 bytes ends the copy.
      while ((count = in.read(chunk)) > 0) {
        out.writePartial(chunk, count);
      }
    } catch (IOException e) {
      // The IOException is kept as the cause.
      throw new CryptoException(e, 104, CryptoException.messageOf(e));
    }
  }

  // ---- digests

  /**
   * Feeds {@code count} bytes of {@code chunk} to {@code digest}; with {@code last} the digest is
   * finished and its value replaces the content of {@code out}.
   */
  public static void processChunk(Digest digest, byte[] chunk, int count, boolean last, ByteAccumulator out)
      throws CryptoException2 {
    // A count of 0 lets the last call finish without feeding data.
    if (count > 0) {
      digest.update(chunk, 0, count);
    }
    if (last) {
      // The final value also stays on the digest as lastDigest.
      digest.lastDigest = digest.doFinal();
      out.append(digest.lastDigest);
    }
  }

  // ---- ciphers

  /** RC4 of {@code data} under {@code key} (decrypting and encrypting are the same). */
  public static byte[] decryptAes(byte[] data, byte[] key) {
    // A fresh cipher per call, so no cipher state carries over between calls.
    RC4Cipher keystream = new RC4Cipher();
    keystream.setKey(key);
    byte[] out = new byte[data.length];
    keystream.write(out);
    for (int i = 0; i < out.length; i++) {
      out[i] ^= data[i];
    }
    return out;
  }

  // ---- misc

  public static IteratorCursor keyIterator(Hashtable table) {
    // The Hashtable's key iterator is fail-fast: changing the table while iterating throws
    // ConcurrentModificationException.
    return new IteratorCursor(table.keySet().iterator());
  }

  /** The colour of a colour text ("#RRGGBB", a colour name ...), or null when there is none. */
  public static Integer parseColorOrNull(String text) {
    if (text == null || text.length() == 0) {
      return null;
    }
    try {
      // Color.parseColor throws IllegalArgumentException for text it cannot parse.
      return Color.parseColor(text);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
