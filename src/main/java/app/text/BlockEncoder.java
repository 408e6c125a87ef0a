/*
 * Turns the tree's code lengths into run-length symbols; the same pass either counts them into
 * bl's frequencies or writes them with bl's codes, so the symbols counted always match those
 * written.
 */
package app.text;

/**
 * The literal/length or distance tree of one dynamic block: besides the codes it builds, it sends
 * its own code lengths, run-length coded with the symbols 16, 17 and 18 of the bit-length tree.
 */
public class BlockEncoder extends HuffmanDecoder {

    public BlockEncoder(int symbolCount, int maxCodeLength) {
        super(symbolCount, maxCodeLength);
    }

    /** Lengths and codes are complete once built; nothing is left to settle. */
    public void finish() {
    }

    /** Counts the run-length symbols that writeTree will send into bl's frequencies. */
    public void buildTree(HuffmanDecoder bl) {
        encodeRuns(bl, null);
    }

    /** Sends the code lengths through out with bl's codes. */
    public void writeTree(InputSource out, HuffmanDecoder bl) {
        encodeRuns(bl, out);
    }

    public final void encodeRuns(HuffmanDecoder bl, InputSource out) {
        int n = usedCount();
        int i = 0;
        while (i < n) {
            int len = lengths[i];
            int run = 1;
            while (i + run < n && lengths[i + run] == len)
                run++;
            i += run;
            if (len == 0) {
                // Zeros use 18 for runs of 11 to 138 (7 extra bits) and 17 for 3 to 10 (3 extra
                // bits); 150 zeros give 18 with 127, then 18 with 1.
                while (run >= 11) {
                    int r = Math.min(run, 138);
                    emit(bl, out, 18, 7, r - 11);
                    run -= r;
                }
                if (run >= 3) {
                    emit(bl, out, 17, 3, run - 3);
                    run = 0;
                }
            } else {
                // A nonzero length is sent once, then 16 repeats it 3 to 6 times; eight 8s give 8,
                // then 16 with 3, then one more 8.
                emit(bl, out, len, 0, 0);
                run--;
                while (run >= 3) {
                    int r = Math.min(run, 6);
                    emit(bl, out, 16, 2, r - 3);
                    run -= r;
                }
            }
            // Runs too short for a repeat symbol are sent literally.
            for (; run > 0; run--)
                emit(bl, out, len, 0, 0);
        }
    }

    public static void emit(HuffmanDecoder bl, InputSource out, int symbol, int extraBits, int extra) {
        if (out == null) {
            bl.frequencies[symbol]++;
            return;
        }
        out.writeBits(bl.codes[symbol], bl.lengths[symbol]);
        if (extraBits > 0)
            out.writeBits(extra, extraBits);
    }
}
