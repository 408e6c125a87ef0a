/*
 * Lets the block-mode base drive a Salsa20Engine. The engine is set up once with key, IV, counter,
 * rounds and mode, and each processBlock XORs keystream into blockBuffer in place.
 */
package app.text;

public class Salsa20CipherStream extends CipherModeBase
{
	public Salsa20Engine engine;

	public Salsa20CipherStream(byte[] keyBytes, byte[] iv, int nonce, int blockSize, long counter, int rounds, int encryptMode)
	{
		super(iv, 64, 64, nonce, blockSize, 64);
		Salsa20Engine engine_ = new Salsa20Engine();

		engine = engine_;
		engine_.init(keyBytes, iv, counter, rounds, encryptMode);
		passThrough = true;
		passThrough = true;
	}
	@Override
	public void processBlock()
	{
		engine.processBytes(blockBuffer);
	}
}
