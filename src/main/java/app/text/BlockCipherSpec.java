package app.text;

public class BlockCipherSpec extends CipherSpecBase2
{
	public BlockCipherSpec()
	{
		this.keySizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
		this.ivSizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
		this.blockSize = 128;
		this.ivSize = 128;
		this.keySize = 256;
		this.rounds = 1;
		this.variant = 1;
	}

	@Override
	public Transform createEncryptor(byte[] key, byte[] iv)
	{
		return new SalsaEngine(key, iv, rounds, variant, (blockSize / 8), ivSize);
	}

	@Override
	public void setRandomKey()
	{
		setKey(IntUtil.randomBytes(keySize / 8));
	}
	@Override
	public void setRandomIv()
	{
		setIv(IntUtil.randomBytes(blockSize / 8));
	}

	@Override
	public Transform createDecryptor(byte[] key, byte[] iv)
	{
		return new BlockKeyTransform(key, iv, rounds, variant, (blockSize / 8), ivSize);
	}
}
