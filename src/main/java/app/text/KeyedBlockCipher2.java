/*
 * Feedback mode over 8-byte blocks whose per-block step runs TeaCipher.process on the block
 * buffer, using a four-word key and the round count and counter given at construction.
 */
package app.text;

public class KeyedBlockCipher2 extends FeedbackMode {
	public int[] subkeys;
	public int rounds;
	public int counter;

	public KeyedBlockCipher2(byte[] rawKey, byte[] iv, int mode, int direction,
			int rounds, int counter, int delta) {
		super(iv, 8, 8, mode, direction, delta);
		subkeys = new int[4];
		this.rounds = 32;
		this.counter = 0;
		TeaCipher.loadWords(rawKey, subkeys);
		this.rounds = rounds;
		this.counter = counter;
		finished = true;
	}

	@Override
	public void stepFeedback() {
		TeaCipher.process(blockBuffer, subkeys, rounds, counter);
	}
}
