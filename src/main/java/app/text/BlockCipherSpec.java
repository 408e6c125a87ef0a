/*
 * Allows 128 to 256 bits in 64-bit steps for key and block, defaults to a 256-bit key and 128-bit
 * block, and builds transforms and random keys and IVs from these.
 */
package app.text;

public class BlockCipherSpec extends CipherFactory
{
	public BlockCipherSpec()
	{
		this.keySizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
		this.blockSizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
		this.blockSize = 128;
		this.feedbackSize = 128;
		this.keySize = 256;
		this.mode = 1;
		this.padding = 1;
	}

	@Override
	public Transform createEncryptor(byte[] key, byte[] iv)
	{
		return new SalsaEngine(key, iv, mode, padding, (blockSize / 8), feedbackSize);
	}

	@Override
	public void generateKey()
	{
		// Sizes are in bits, so the default 256-bit key yields 32 random bytes here and the
		// 128-bit block gives a 16-byte IV below.
		setKey(IntUtil.randomBytes(keySize / 8));
	}
	@Override
	public void generateIv()
	{
		setIv(IntUtil.randomBytes(blockSize / 8));
	}

	@Override
	public Transform createDecryptor(byte[] key, byte[] iv)
	{
		return new BlockKeyTransform(key, iv, mode, padding, (blockSize / 8), feedbackSize);
	}
}
