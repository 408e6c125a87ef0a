/*
 * Keeps its place in step, index and repeatSymbol between calls. A caller therefore hands over
 * more bits and calls read again until it returns true, then takes literalLengths and
 * distanceLengths. Step 0 reads the counts and step 1 the code length code. The remaining lengths
 * are then decoded with that code and split in two.
 */
package app.text;

/**
 * Reads the header of a dynamic DEFLATE block (RFC 1951, 3.2.7): the code counts, the code length
 * code, then the literal/length and distance code lengths. Resumable: read returns false when the
 * input runs out and goes on from there on the next call.
 */
public class CodeInput {
    /**
     * The i-th 3-bit value read belongs to symbol ORDER[i].
     */
    public static final byte[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    public byte[] literalLengths;
    public byte[] distanceLengths;

    public int step = 0;
    public int literalCount;
    public int codeLengthCount;
    public byte[] codeLengthLengths = new byte[19];
    public HuffmanDecoder2 codeLengthDecoder;
    public byte[] lengths;
    public int index = 0;
    /** A repeat symbol (16, 17, 18) whose extra bits have not arrived yet, else -1. */
    public int repeatSymbol = -1;

    public boolean read(BitInputBuffer input) {
        if (step == 0) {
            // Reads all three counts at once: 5 bits HLIT, 5 bits HDIST and 4 bits HCLEN. A
            // negative value means too few bits are buffered.
            int header = input.readBits(14);
            if (header < 0)
                return false;
            literalCount = (header & 31) + 257;
            // One array holds both tables, so a repeat may run from the literal lengths into the
            // distance lengths. A header whose low 5 bits are 29 gives 286 literal lengths.
            lengths = new byte[literalCount + (header >> 5 & 31) + 1];
            codeLengthCount = (header >> 10) + 4;
            step = 1;
        }
        if (step == 1) {
            while (index < codeLengthCount) {
                int length = input.readBits(3);
                if (length < 0)
                    return false;
                codeLengthLengths[ORDER[index++]] = (byte) length;
            }
            codeLengthDecoder = new HuffmanDecoder2(codeLengthLengths);
            index = 0;
            step = 2;
        }
        while (index < lengths.length) {
            if (repeatSymbol < 0) {
                int symbol = codeLengthDecoder.decodeSymbol(input);
                if (symbol < 0)
                    return false;
                if (symbol < 16) {
                    lengths[index++] = (byte) symbol;
                    continue;
                }
                // The symbol is saved before its extra bits, so a call that runs short resumes at
                // those bits rather than decoding a new symbol.
                repeatSymbol = symbol;
            }
            int extra = input.readBits(repeatSymbol == 16 ? 2 : repeatSymbol == 17 ? 3 : 7);
            if (extra < 0)
                return false;
            // A repeat with no previous length, or past the end, fails on the array bounds; the
            // inflater reports it as a bad stream.
            byte value = repeatSymbol == 16 ? lengths[index - 1] : 0;
            // Symbols 16 and 17 repeat 3 plus extra times and 18 repeats 11 plus extra; symbol 18
            // with extra 127 writes 138 zeros.
            int end = index + (repeatSymbol == 18 ? 11 : 3) + extra;
            if (end > lengths.length)
                throw new ArrayIndexOutOfBoundsException(end);
            while (index < end)
                lengths[index++] = value;
            repeatSymbol = -1;
        }
        literalLengths = java.util.Arrays.copyOf(lengths, literalCount);
        distanceLengths = java.util.Arrays.copyOfRange(lengths, literalCount, lengths.length);
        return true;
    }
}
