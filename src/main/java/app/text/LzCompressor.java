/*
 * Runs greedy LZ77 matching over window and feeds each literal or match to a SymbolCoder.
 * compressBlock scans from position toward windowEnd. It uses insertHash to link each coded
 * position into the hash chains and to fetch the latest earlier position with the same three
 * bytes. It stops early when the coder reports a full buffer.
 */
package app.text;

/**
 * The LZ77 side of the deflate engine: finds matches in a 64 KiB window through hash chains and
 * hands literals and matches to the block coder. DeflaterOutput fills and slides the window; the
 * pending compressed bytes are the stream's source, and its block count is the flush state
 * (0 none, 1 finish requested, 2 finished, 3 sync flush).
 */
public class LzCompressor extends BaseStream {
    public byte[] window = new byte[65536];
    public int windowEnd = 0;
    public int position = 0;
    /** Latest position for each 3-byte hash; -1 (65535) when none. */
    public short[] hashHead = new short[16384];
    /** Earlier position with the same hash, by position; -1 (65535) ends the chain. */
    public short[] prevChain = new short[65536];
    public SymbolCoder huffman = new SymbolCoder();

    public LzCompressor() {
        source = new InputSource();
        java.util.Arrays.fill(hashHead, (short) -1);
    }

    /**
     * Codes the window from position on: with needLookahead while 257 bytes lie ahead, else up to
     * the window's end. Returns true when the block coder's buffer is full.
     */
    public boolean compressBlock(boolean needLookahead) {
        int end = windowEnd;
        // With lookahead, at least 257 bytes stay ahead of every search; a later call without it
        // codes the tail.
        while (needLookahead ? position + 257 <= end : position < end) {
            int avail = end - position;
            int bestLen = 0;
            int bestDist = 0;
            if (avail >= 3) {
                int cand = insertHash(position);
                int maxLen = Math.min(258, avail);
                // At most 128 candidates are tried; a candidate at or past position, or more than
                // 32768 back, ends the search.
                for (int chain = 0; cand != 0xffff && chain < 128; chain++) {
                    int dist = position - cand;
                    if (dist <= 0 || dist > 32768)
                        break;
                    int len = 0;
                    while (len < maxLen && window[cand + len] == window[position + len])
                        len++;
                    if (len > bestLen) {
                        bestLen = len;
                        bestDist = dist;
                        // A match of maxLen can't be beaten, so the chain walk stops there.
                        if (len == maxLen)
                            break;
                    }
                    cand = prevChain[cand] & 0xffff;
                }
            }
            boolean full;
            if (bestLen >= 3) {
                full = huffman.addMatch(bestLen, bestDist);
                // Positions inside the match are hashed too, but only while all three bytes from
                // each lie before end.
                for (int k = 1; k < bestLen; k++)
                    if (position + k + 2 < end)
                        insertHash(position + k);
                position += bestLen;
            } else {
                full = huffman.addLiteral(window[position] & 0xff);
                position++;
            }
            // position has already moved past the coded symbol, so a later call resumes without
            // losing it.
            if (full)
                return true;
        }
        return false;
    }

    /** Links pos into its hash chain and returns the previous head (0xffff when none). */
    public final int insertHash(int pos) {
        // A 14-bit hash: bytes 0x41 0x42 0x43 give (0x4100 ^ 0x420 ^ 0x43) & 16383 = 1379.
        int h = ((window[pos] & 0xff) << 8 ^ (window[pos + 1] & 0xff) << 4 ^ (window[pos + 2] & 0xff)) & 16383;
        short head = hashHead[h];
        prevChain[pos] = head;
        hashHead[h] = (short) pos;
        // The short is read unsigned, so the -1 sentinel comes back as 0xffff, which compressBlock
        // treats as the end of the chain.
        return head & 0xffff;
    }
}
