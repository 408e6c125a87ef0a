package app.text;

/**
 * AES block cipher with key sizes of 128 to 256 bits.
 */
public class AesCipher extends CipherFactory 
{
	/**
	 * Key sizes: {@code 128–256} bits (step 64). Block size: {@code 128} bits.
	 */
        {
		keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
		blockSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		blockSize = 128;
		feedbackSize = 128;
		keySize = 256;
		mode = 1;
		padding = 1;
	}

	@Override
	public Transform createEncryptor(byte[] key, byte[] initializationVector)
	{
		// mode 7 is built from the key alone
		if (mode == 7)
			return new CmacMode(key, true);
		else
			return new BlockModeEngine(key, initializationVector, mode, padding, feedbackSize);
	}

	@Override
	public void generateKey() {
            byte[] k = IntUtil.randomBytes(keySize / 8);
            this.setKey(k);
	}

	@Override
	public void generateIv()
	{
		byte[] iv = IntUtil.randomBytes(blockSize / 8);
		this.setIv(iv);
	}

	@Override
	public Transform createDecryptor(byte[] key, byte[] initializationVector)
	{
		// mode 7 is built from the key alone
		if (mode == 7)
			return new CmacMode(key, false);
		else
			return new SymmetricEngine(key, initializationVector, mode, padding, feedbackSize);
	}
}
