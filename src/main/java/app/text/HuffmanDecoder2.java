/*
 * Builds a two-level decoding table from per-symbol code lengths of 1 to 15 and decodes symbols
 * with it. The first 512 entries are indexed by the next 9 input bits; each holds symbol << 4 |
 * length, or, for longer codes, a negative subtable offset << 4 | the longest length under that
 * prefix. Subtables follow at index 512. Codes are built left-aligned in 16 bits and stored
 * reversed.
 */
package app.text;

/**
 * Huffman decoder that builds a lookup table from code lengths.
 */
public class HuffmanDecoder2 {
  public short[] table;

  public HuffmanDecoder2(byte[] codeLengths) {
    int[] codeCount = new int[16];
    int code;
    for (code = 0; code < 16; ++code) codeCount[code] = 0;

    int[] nextCode = new int[16];
    for ( code = 0; code < 16; ++code) nextCode[code] = 0;

    for (int i = 0; i < codeLengths.length; ++i) {
      byte codeLength = codeLengths[i];
      if (codeLength > 0) {
        // A length above 15 throws ArrayIndexOutOfBoundsException; zero lengths are skipped.
        codeCount[codeLength]++;
      }
    }

    code = 0;
    int size = 512;
    for (int bits = 1; bits <= 15; bits++) {
      nextCode[bits] = code;
      // A code of length n takes 1 << (16 - n) units of the 65536-unit code space.
      code += codeCount[bits] << 16 - bits;
      if (bits >= 10) {
        int current = nextCode[bits] & 0x1FF80;
        int limit = code & 0x1FF80;
        // Adds 1 << (bits - 9) subtable entries for each 9-bit prefix this length's range moves
        // past; ten-bit codes add 2 per prefix.
        size += limit - current >> 16 - bits;
      }
    }
    // Lengths {1, 2} sum to 0xC000 and are rejected; {1, 1} sum to 0x10000 and pass.
    if ((code & 0x7FFF) != 0) {
      throw new CryptoException(101, Decoder.xorDecode("Idll.cicewhr&ckk=o8xz{<hb3", 0, 26, 16));
    }
    this.table = new short[size];

    // Walking down from the longest length gives each shared prefix one subtable, sized for its
    // longest code.
    int index = 512;
    for (int bits = 15; bits >= 10; --bits) {
      int current = code & 0x1FF80;
      code -= codeCount[bits] << 16 - bits;
      int limit = code & 0x1FF80;

      for (int i = limit; i < current; i += 128) {
        int reversed = HuffmanDecoder.reverseBits(i);
        // A 15-bit prefix reserves 64 entries.
        this.table[reversed] = (short) ((-index << 4) | bits);
        index += 1 << (bits - 9);
      }
    }

    for (int symbol = 0; symbol < codeLengths.length; ++symbol) {
      byte codeLength = codeLengths[symbol];
      if (codeLength != 0) {
        code = nextCode[codeLength];
        int reversed = HuffmanDecoder.reverseBits(code);
        // A code of length 3 is copied into 512 / 8 = 64 first-level slots.
        if (codeLength <= 9) {
          do {
            this.table[reversed] = (short) ((symbol << 4) | codeLength);
            reversed += 1 << codeLength;
          } while (reversed < 512);
        } else {
          // The first-level pointer for the low 9 bits gives the subtable start and its longest
          // length.
          int jump = this.table[reversed & 0x1FF];
          int prefixMask = 1 << (jump & 15);
          int base = -(jump >> 4);

          do {
            this.table[base | (reversed >> 9)] = (short) ((symbol << 4) | codeLength);
            reversed += 1 << codeLength;
          } while (reversed < prefixMask);
        }

        // Canonical order: the next symbol of the same length gets the following code.
        nextCode[codeLength] += 1 << (16 - codeLength);
      }
    }
  }

  /**
   * Decodes a Huffman symbol from the given input buffer.
   *
   * @param input bit input buffer
   * @return decoded symbol or -1 if not enough bits or no valid code found
   */
  public int decodeSymbol(BitInputBuffer input) {
    int bits = input.peekBits(9);
    // A negative peek is treated as fewer than 9 bits buffered.
    if (bits >= 0) {
      short shortCode = this.table[bits];
      if (shortCode >= 0) {
        input.skipBits(shortCode & 0xF);
        return shortCode >> 4;
      } else {
        // A negative entry holds the subtable offset and the longest code length under this
        // prefix.
        int extra = -(shortCode >> 4);
        int longBits = input.peekBits(shortCode & 0xF);
        // With too few bits for the longest code, decodes from what remains and returns -1 if the
        // matched code needs more.
        if (longBits < 0) {
          int available = input.bitCount;
          longBits = input.peekBits(available);
          shortCode = this.table[longBits >> 9 | extra];
          if ((shortCode & 0xF) > available) {
            return -1;
          }
          input.skipBits(shortCode & 0xF);
          return shortCode >> 4;
        } else {
          shortCode = this.table[longBits >> 9 | extra];
          input.skipBits(shortCode & 0xF);
          return shortCode >> 4;
        }
      }
    } else {
      // Falls back to the bits present and returns -1 unless a direct entry fits within them.
      int available = input.bitCount;
      bits = input.peekBits(available);
      short shortCode = this.table[bits];
      if (shortCode >= 0 && (shortCode & 0xF) <= available) {
        input.skipBits(shortCode & 0xF);
        return shortCode >> 4;
      }
      return -1;
    }
  }
}
