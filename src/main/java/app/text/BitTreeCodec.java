/*
 * Maps each of the 95 printable ASCII characters, from space to tilde, to a codeword of bits and
 * packs those bits into bytes, most significant bit first. A static initializer runs initialize
 * once when the class loads. It fills the parallel codewords and symbols vectors, where entry i of
 * one belongs to entry i of the other, and then creates the DecodeTree. encode finds each
 * character's position in symbols and emits the codeword at that position. decode walks
 * decodeTree.root left on a 0 bit and right on a 1 bit until it reaches a node with no children,
 * then emits that node's symbol.
 */
package app.text;

import java.util.Vector;

/**
 * Encodes and decodes printable ASCII text as variable-length bit codes.
 */
public class BitTreeCodec {

  /**
   * Fills the codeword and symbol tables and builds the decode tree.
   *
   * @return the initialized flag.
   */
  public static boolean initialize() {
    // The guard makes repeated calls return true without rebuilding the tables; the static
    // initializer normally makes the first call when the class loads.
    if (initialized)
      return initialized;
    // The flag is set before the tables are filled, so a nested call made during filling returns
    // at once instead of recursing.
    initialized = true;
    // Raw Vectors hold byte[] codewords and boxed Character symbols, so readers must cast what
    // they get, as encode does.
    codewords = new Vector();
    symbols = new Vector();
    // Codewords are added in the same order as the symbols below, so codewords.get(i) is the code
    // for symbols.get(i); each list ends with 95 entries.
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    codewords.add(new byte[]{});
    // Symbols run in ASCII order from space (32) to tilde (126); autoboxing stores each one as a
    // Character, which is what encode's indexOf compares against.
    symbols.add(' ');
    symbols.add('!');
    symbols.add('"');
    symbols.add('#');
    symbols.add('$');
    symbols.add('%');
    symbols.add('&');
    symbols.add('\'');
    symbols.add('(');
    symbols.add(')');
    symbols.add('*');
    symbols.add('+');
    symbols.add(',');
    symbols.add('-');
    symbols.add('.');
    symbols.add('/');
    symbols.add('0');
    symbols.add('1');
    symbols.add('2');
    symbols.add('3');
    symbols.add('4');
    symbols.add('5');
    symbols.add('6');
    symbols.add('7');
    symbols.add('8');
    symbols.add('9');
    symbols.add(':');
    symbols.add(';');
    symbols.add('<');
    symbols.add('=');
    symbols.add('>');
    symbols.add('?');
    symbols.add('@');
    symbols.add('A');
    symbols.add('B');
    symbols.add('C');
    symbols.add('D');
    symbols.add('E');
    symbols.add('F');
    symbols.add('G');
    symbols.add('H');
    symbols.add('I');
    symbols.add('J');
    symbols.add('K');
    symbols.add('L');
    symbols.add('M');
    symbols.add('N');
    symbols.add('O');
    symbols.add('P');
    symbols.add('Q');
    symbols.add('R');
    symbols.add('S');
    symbols.add('T');
    symbols.add('U');
    symbols.add('V');
    symbols.add('W');
    symbols.add('X');
    symbols.add('Y');
    symbols.add('Z');
    symbols.add('[');
    symbols.add('\\');
    symbols.add(']');
    symbols.add('^');
    symbols.add('_');
    symbols.add('`');
    symbols.add('a');
    symbols.add('b');
    symbols.add('c');
    symbols.add('d');
    symbols.add('e');
    symbols.add('f');
    symbols.add('g');
    symbols.add('h');
    symbols.add('i');
    symbols.add('j');
    symbols.add('k');
    symbols.add('l');
    symbols.add('m');
    symbols.add('n');
    symbols.add('o');
    symbols.add('p');
    symbols.add('q');
    symbols.add('r');
    symbols.add('s');
    symbols.add('t');
    symbols.add('u');
    symbols.add('v');
    symbols.add('w');
    symbols.add('x');
    symbols.add('y');
    symbols.add('z');
    symbols.add('{');
    symbols.add('|');
    symbols.add('}');
    symbols.add('~');
    // Created only after both tables are complete, as the last step of initialization.
    decodeTree = new DecodeTree();

    return initialized;
  }

  /**
   * Runs initialize at class load; the fields declared at the bottom have no initializers, so the
   * values assigned during this call are not reset afterwards.
   */
  public static boolean initialized = initialize();

  /**
   * Encodes a string into a compressed array of byte/bits. Characters that
   * are not in the symbol table are ignored; the last byte is padded with
   * one bits.
   *
   * @param s the string to encode.
   *
   * @return an array of byte/bits representing the string.
   */
  public static byte[] encode(String s) {
    // location is the next free bit in currentByte, counting from 0 at the most significant bit.
    int location = 0;
    byte currentByte = 0;
    ByteBuffer bb = new ByteBuffer();

    for (int i = 0; i < s.length(); i++) {
      // indexOf boxes the char and searches with equals; a result of -1 means the character is not
      // a symbol, and it is skipped without output.
      int index = symbols.indexOf(s.charAt(i));
      if (index >= 0) {
        byte[] current = (byte[])(codewords.get(index));
        for (int j = 0; j < current.length; j++) {
          // Any element other than 1 counts as a 0 bit, which is already clear in currentByte.
          if (current[j] == 1)
            currentByte |= (1 << (7 - location));
          location++;
          // A full byte is flushed and the accumulator is reset, so a codeword may straddle a byte
          // boundary.
          if (location == 8) {
            bb.writeByte(currentByte);
            location = 0;
            currentByte = 0;
          }
        }
      }
    }
    // Pads the final partial byte with 1 bits. For example, bits 1,0,1 leave currentByte as 1010
    // 0000 with location 3; padding sets the remaining five bits, giving 1011 1111 (0xBF). A
    // string with no known symbols yields an empty array.
    if (location != 0) {
      while (location < 8) {
        currentByte |= 1 << (7 - location);
        location++;
      }
      bb.writeByte(currentByte);
    }

    return bb.toByteArray();
  }

  /**
   * Decodes data produced by {@link #encode(String)} by walking the decode
   * tree bit by bit.
   *
   * @param data the array of byte/bits representing the string. This array
   *     cannot contain any extra information other than the compressed data
   *
   * @return the decoded string.
   */
  public static String decode(byte[] data) {
    byte[] bits;
    int next = 0;
    StringBuffer output = new StringBuffer();
    // bb collects the bits of the codeword being read, one byte per bit.
    ByteBuffer bb = new ByteBuffer();
    while (next < data.length) {
      // Bits are read most significant first, the same order encode writes them.
      for (int i = 0; i < 8; i++) {
        if ((data[next] & (1 << (7 - i))) > 0)
          bb.writeByte(1);
        else
          bb.writeByte(0);
        // After each bit the whole prefix is walked again from the root, so an n-bit codeword
        // costs about n²/2 node steps.
        bits = bb.toByteArray();
        TreeNode tn = decodeTree.root;
        for (int j = 0; j < bits.length; j++) {
          if (bits[j] == 1)
            tn = tn.right;
          else
            tn = tn.left;
        }
        // A node with no children is a leaf: its symbol is emitted and the prefix buffer starts
        // over. Bits still pending when the data runs out, without having reached a leaf, are
        // dropped.
        if (tn.left == null && tn.right == null) {
          char c = tn.symbol;
          output.append(c);
          bb = new ByteBuffer();
        }
      }
      next++;
    }

    return output.toString();
  }

  /**
   * Parallel tables filled by initialize: position i in codewords holds the bits for the character
   * at position i in symbols.
   */
  public static Vector codewords, symbols;
  /**
   * Root holder for the tree that decode walks; it is assigned at the end of initialize.
   */
  public static DecodeTree decodeTree;
}
