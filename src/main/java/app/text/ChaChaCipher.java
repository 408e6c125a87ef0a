/*
 * Feeds FeedbackMode's 64-byte blockBuffer through a ChaChaCore, which the constructor initializes
 * from the key, the IV and a starting block number. passThrough and finished are set only after
 * that setup.
 */
package app.text;

public class ChaChaCipher extends FeedbackMode {

	// implementation
	
	public ChaChaCore core;

	// lifecycle
	
	public ChaChaCipher(byte[] key, byte[] iv,
	                    int padStyle, int feedSize, long blockNumber) {
		super(
			iv,
			64, 64,
			padStyle, feedSize,
			64 );
		core = new ChaChaCore();
		core.init(key, iv, blockNumber);
		this.passThrough = true;
		this.finished = true;
	} // constructor

	// FeedbackMode
	
	@Override
	public void stepFeedback() throws CryptoException2 {
		core.process(blockBuffer);
	} // stepFeedback
	
} // ChaChaCipher
