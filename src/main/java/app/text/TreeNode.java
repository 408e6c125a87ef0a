/*
 * Binary tree node holding a char symbol with left and right children.
 */
package app.text;

public class TreeNode {
	public char symbol;
	public TreeNode left;
	public TreeNode right;
	
	public TreeNode(TreeNode parent, TreeNode leftChild, TreeNode rightChild) {
		left = leftChild;
		right = rightChild;
	}
}
