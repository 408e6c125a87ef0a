package app.text;

/**
 * Only one 256-bit key size and one 512-bit IV size are listed; encryption builds a ChaChaCipher
 * and decryption a StreamTransform, both given the current nonce.
 */
public class AesSpec extends BaseBlockCipher
{
	/**
	 * Read only when a transform is created, so it must be set before createEncryptor or
	 * createDecryptor is called.
	 */
	public long nonce=0L;

	public AesSpec()
	{
		supportedKeySizes=new KeySizeRange[]
		{
			new KeySizeRange(256,256,0)
		};
		supportedIvSizes=new KeySizeRange[] {
			new KeySizeRange(512 ,512 ,0)
		};

		ivBits=512;
		blockBits=512;
		keyBits=256;
		variant=1;
	}

	@Override
	public Transform createEncryptor(byte[] key,byte[] iv)
	{
		return new ChaChaCipher(key,iv,cipherMode,variant,nonce);
	}

	@Override
	public void generateKeyMaterial()
	{
		// 256 / 8 = 32 random bytes.
		byte[] tempArray=IntUtil.randomBytes(keyBits/8);
		setKeyBytes(tempArray);
	}

	@Override
	public void generateIvMaterial()
	{
		// 512 / 8 = 64 random bytes; these go through setKey, which replaces keyMaterial.
		byte[] tempArray=IntUtil.randomBytes(ivBits/8);
		setKey(tempArray);
	}

	@Override
	public Transform createDecryptor(byte[] key,byte[] iv)
	{
		return new StreamTransform(key,iv,cipherMode,variant,nonce);
	}

	@Override
	public void setKey(byte[] bytes)
	{
		// The array is cloned, so later changes by the caller do not reach keyMaterial.
		keyMaterial=bytes.clone();
	}
}
