package app.text;

/**
 * A {@link CipherModeBase} with 8-byte blocks whose blocks are combined with
 * a keyed {@link RC4Cipher} stream.
 */
public class KeyedBlockEngine extends CipherModeBase
{
	public RC4Cipher keySchedule;
	
	/**
	 * Creates an engine keyed with the given key.
	 * @param key Initializing key.
	 * @param iv IV value.
	 * @param padding Padding.
	 * @param mode Mode.
	 */
	public KeyedBlockEngine(byte[] key, byte[] iv, int padding, int mode)
	{
            super(iv, 8 , 8, padding, mode, 8);
            keySchedule = new RC4Cipher();
            keySchedule.setKey(key);
            passThrough = true;
            finished = true;
	}

	/** {@inheritDoc} */
	@Override
	public void processBlock()
	{
            StreamCipherSpec.xorInPlace(blockBuffer, keySchedule);
	}
}
