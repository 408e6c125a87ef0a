/*
 * Plugs a key schedule into the shared feedback mode. The constructor expands the key into
 * roundKeys and iv4 and keeps the returned round count. Each stepFeedback call then hands
 * blockBuffer, with that state, to KeySchedule.refreshKey.
 */
package app.text;

public class BlockCipherModeEngine extends FeedbackMode {

	// key expansion
	public int[] roundKeys = new int [16];
	public int rounds = 16;
	
	public byte[] iv4 = new byte [16];

	// lifecycle
	
	public BlockCipherModeEngine(
		byte [] keyBytes, byte [] ivBytes,
		int newStyle, int feedSize, int columnSize) {
		super(
			ivBytes, 8, 8,
			newStyle, feedSize, columnSize );
		rounds = KeySchedule.expandKey(
			keyBytes, roundKeys, iv4);
		this.finished = true;
	} // constructor

	// operations
	
	@Override
	public void stepFeedback() {
	    KeySchedule.refreshKey(
			blockBuffer, roundKeys, iv4, rounds);
	} // stepFeedback

} // BlockCipherModeEngine
