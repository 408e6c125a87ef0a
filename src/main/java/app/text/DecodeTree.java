/*
 * Builds, at construction, a binary trie from BitTreeCodec's parallel lists, walking each codeword
 * from the root and creating missing nodes with their parent set. The lists must already be filled
 * and aligned by index.
 */
package app.text;

/**
 * The decode tree of BitTreeCodec: from the root, a 0 bit goes left and a 1 bit goes right; the
 * node a symbol's codeword ends on holds that symbol.
 */
public class DecodeTree {
    public TreeNode root = new TreeNode(null, null, null);

    public DecodeTree() {
        for (int i = 0; i < BitTreeCodec.symbols.size(); i++) {
            byte[] code = (byte[]) BitTreeCodec.codewords.get(i);
            TreeNode node = root;
            for (int j = 0; j < code.length; j++) {
                // Any byte other than 1 counts as a 0 bit.
                if (code[j] == 1) {
                    if (node.right == null) {
                        node.right = new TreeNode(node, null, null);
                    }
                    node = node.right;
                } else {
                    if (node.left == null) {
                        node.left = new TreeNode(node, null, null);
                    }
                    node = node.left;
                }
            }
            node.symbol = (Character) BitTreeCodec.symbols.get(i);
        }
    }
}
