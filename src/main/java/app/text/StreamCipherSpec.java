/*
 * Describes a cipher with variable key and IV sizes in 8-bit steps and creates encrypt and decrypt
 * transforms. Both creators throw when Constants.cipherAvailable is false, and checked exceptions
 * from them pass out through rethrowUnchecked.
 */
package app.text;

public class StreamCipherSpec extends CipherFactory
{
	public StreamCipherSpec()
	{
		// The smallest key is 8 bits when Constants.smallKeySupport is set and 112 bits otherwise;
		// the largest is 2048 bits either way.
		int minKeyBits=Constants.smallKeySupport ? 8 : 112;
		int maxKeyBits=2048;
		int minIvBits=8;
		int maxIvBits=2048;
		keySizes=new KeySizeRange[]
		{
			new KeySizeRange(minKeyBits,maxKeyBits,8)
		};
		blockSizes=new KeySizeRange[]
		{
			new KeySizeRange(minIvBits,maxIvBits,8)
		};

		// The 64-bit block makes generateIv produce 8 bytes, and the 128-bit key makes generateKey
		// produce 16 random bytes.
		blockSize=64;
		feedbackSize=64;
		keySize=128;
		padding=1;
	}

	/**
	 * cipher.write receives a zeroed array of data.length bytes, and each resulting byte is XORed
	 * into data at the same index.
	 */
	static public void xorInPlace(byte[] data,RC4Cipher cipher)
	{
		byte[] temp=new byte[data.length];
		cipher.write(temp);

		for(int index=0;index<data.length;index++)
		{
			data[index]^=temp[index];
		}
	}

	@Override
	public Transform createEncryptor(byte[] key,byte[] iv)
	{
		try
		{
			if(Constants.cipherAvailable==false)
			{
				throw new CryptoException2(MessageTable.formatInts19(18,18,0x17));
			}

			return new EncryptedBlockStream(key,iv,mode,padding);
		}
		catch(Throwable throwable)
		{
			throw rethrowUnchecked(throwable);
		}
	}

	@Override
	public void generateKey()
	{
		byte[] tempArray=IntUtil.randomBytes(keySize/8);
		setKey(tempArray);
	}

	@Override
	public void generateIv()
	{
		// 64 / 8 = 8 bytes, passed to setIv.
		byte[] tempArray=IntUtil.randomBytes(blockSize/8);
		setIv(tempArray);
	}

	@Override
	public Transform createDecryptor(byte[] key,byte[] iv)
	{
		try
		{
			if(Constants.cipherAvailable==false)
			{
				throw new CryptoException2(MessageTable.formatInts19(0,18,0x2d));
			}

			return new KeyedBlockEngine(key,iv,mode,padding);
		}
		catch(Throwable throwable)
		{
			throw rethrowUnchecked(throwable);
		}
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
