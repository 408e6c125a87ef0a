package app.text;

public class MaskGenerator
{
	public String algorithm = MessageTable.formatInts15(0, 4, 82);

	/** Set hash algorithm to use
	 * @param value Hash algorithm to use. Must not be null. */
	public void setAlgorithm(String value)
	{
		if (value == null)
			throw new CryptoArgumentException(MessageTable.formatInts15(4, 5, 9));
		algorithm = value;
	}

	/**
	 * Creates a buffer of required length using the specified seed (hash).
	 * @param in Seed to use to generate the mask. Must not be null.
	 * @param length Length of the mask to generate. Must not be negative.
	 * @return Mask
	 */
	public byte[] generateMask(byte[] in, int length)
	{
		if (in == null)
			throw new CryptoArgumentException(MessageTable.formatInts15(9, 7, 53));
		if (length < 0)
			throw new IndexOutOfBoundsException(MessageTable.formatInts15(16, 39, 1));

		byte out[] = new byte[length];

		Digest digest = IntUtil.lookupKeyParams(algorithm);
		byte[] counter = new byte[4];
		int count = 0;

		int current = 0;
		int hashLen = digest.bufferLength / 8;
		while (current < length)
		{
			counter[0] = (byte)(count >> 24);
			counter[1] = (byte)(count >> 16);
			counter[2] = (byte)(count >> 8);
			counter[3] = (byte)count;

			byte hash[] = new byte[in.length];
			int n = in.length;
			digest.update(in, 0, n);
			System.arraycopy(in, 0, hash, 0, n);
			digest.processBytes(counter, 0, 4);
			hash = digest.lastDigest;

			int outstandingLength = length - current;
			int copied = outstandingLength <= hashLen ? outstandingLength : hashLen;
			System.arraycopy(hash, 0, out, current, copied);
			current += hashLen;
			digest.reset();
			count++;
		}

		return out;
	}
}
