/*
 * Groups three 16-int arrays (state, workState and keyWords), allocated at construction and with
 * no behavior of their own.
 */
package app.text;

public class StateBlock {

	public int[] state = new int[16];
	public int[] workState = new int[16];
	public int[] keyWords = new int[16];
	
	// lifecycle
	
	public StateBlock() {
	} // constructor
	
} // StateBlock
