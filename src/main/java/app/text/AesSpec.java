package app.text;

/**
 * Only one 256-bit key size and one 512-bit IV size are listed; encryption builds a ChaChaCipher
 * and decryption a StreamTransform, both given the current nonce.
 */
public class AesSpec extends CipherFactory
{
	/**
	 * Read only when a transform is created, so it must be set before createEncryptor or
	 * createDecryptor is called.
	 */
	public long nonce=0L;

	public AesSpec()
	{
		keySizes=new KeySizeRange[]
		{
			new KeySizeRange(256,256,0)
		};
		blockSizes=new KeySizeRange[] {
			new KeySizeRange(512 ,512 ,0)
		};

		blockSize=512;
		feedbackSize=512;
		keySize=256;
		padding=1;
	}

	@Override
	public Transform createEncryptor(byte[] key,byte[] iv)
	{
		return new ChaChaCipher(key,iv,mode,padding,nonce);
	}

	@Override
	public void generateKey()
	{
		// 256 / 8 = 32 random bytes.
		byte[] tempArray=IntUtil.randomBytes(keySize/8);
		setKey(tempArray);
	}

	@Override
	public void generateIv()
	{
		// 512 / 8 = 64 random bytes; these go through setIv, which replaces ivBytes.
		byte[] tempArray=IntUtil.randomBytes(blockSize/8);
		setIv(tempArray);
	}

	@Override
	public Transform createDecryptor(byte[] key,byte[] iv)
	{
		return new StreamTransform(key,iv,mode,padding,nonce);
	}

	@Override
	public void setIv(byte[] bytes)
	{
		// The array is cloned, so later changes by the caller do not reach ivBytes.
		ivBytes=bytes.clone();
	}
}
