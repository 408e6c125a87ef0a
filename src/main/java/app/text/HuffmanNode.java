/*
 * Builds Huffman trees bottom-up: leaves carry a symbol and its weight, and the two-child
 * constructor joins two subtrees into one that weighs their sum. fillLengths then walks the
 * finished tree and writes each symbol's depth as its code length.
 */
package app.text;

/** A Huffman tree node: a leaf for one symbol, or an inner node weighing as its two children. */
public class HuffmanNode {
    public int weight;
    public int symbol = -1;
    public HuffmanNode left;
    public HuffmanNode right;

    public HuffmanNode(int symbol, int weight) {
        this.symbol = symbol;
        this.weight = weight;
    }

    public HuffmanNode(HuffmanNode left, HuffmanNode right) {
        this.left = left;
        this.right = right;
        this.weight = left.weight + right.weight;
    }

    /** Stores each leaf's depth below this node, plus depth, as its code length. */
    public void fillLengths(byte[] lengths, int depth) {
        // A node counts as a leaf when left is null, and lengths must have room for every symbol.
        // Leaves A(5), B(3) and C(2) joined as (A,(B,C)) and filled from depth 0 give A=1, B=2 and
        // C=2.
        if (left == null) {
            lengths[symbol] = (byte) depth;
            return;
        }
        left.fillLengths(lengths, depth + 1);
        right.fillLengths(lengths, depth + 1);
    }
}
