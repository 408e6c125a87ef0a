/*
 * Base for cipher specifications that hold a key in ivBytes, a byte array named iv that setAad
 * fills, an authentication tag, and allowed key-size ranges. The create methods pass keyBytes as
 * baseKey, ivBytes as key and the iv field as iv to the abstract build methods that subclasses
 * implement.
 */
package app.text;

public abstract class CipherSpecBase extends CipherFactory
{
    public byte[] tag = new byte[0];

    public byte[] iv = new byte[0];

    public int selectedLength;
    public KeySizeRange[] ranges = null;

    public abstract CipherTransform buildEncryptor(byte[] baseKey, byte[] key, byte[] iv);

    public abstract CipherTransform buildDecryptor(byte[] baseKey, byte[] key, byte[] iv, byte[] tag);

    @Override
    public Transform createEncryptor()
    {
        // make sure a base key exists
        if (keyBytes == null)
        {
            generateKey();
        }
        return buildEncryptor(keyBytes, ivBytes, iv);
    }


    @Override
    public Transform createEncryptor(byte[] seedKey, byte[] fullKey)
    {
        return buildEncryptor(seedKey, fullKey, iv);
    }

    @Override
    public Transform createDecryptor()
    {
        // Unlike createEncryptor, this does not generate a key, so the subclass receives whatever
        // keyBytes holds, possibly null.
        return buildDecryptor(keyBytes, ivBytes, iv, tag);
    }

    @Override
    public Transform createDecryptor(byte[] seedKey, byte[] fullKey)
    {
        return buildDecryptor(seedKey, fullKey, iv, tag);
    }

    @Override
    public void setIv(byte[] seed)
    {
        // Cloning keeps later changes to the caller's array from reaching this spec.
        this.ivBytes = (byte[]) seed.clone();
    }

    public boolean supportsLength(int length)
    {
        // Accepts every length here; trySetKey relies on an overriding subclass to narrow it.
        return true;
    }

    static
    {
        TextTable.composeFromInts(0, 7, 114);
        TextTable.composeFromInts(7, 17, 23);
        TextTable.composeFromInts(24, 7, 18);
    }

    /**
     * sets the selected key length; a non-zero length must lie in one of the ranges
     */
    public void setKeyLength(int length)
    {
        // Zero skips validation and is stored as is.
        if (length != 0)
        {

            boolean isValid = false;
            // A non-zero length needs ranges to be set, because it is iterated without a null
            // check.
            for (int i = 0; i < ranges.length; i++)
            {
                KeySizeRange range = ranges[i];
                // Each range is walked from min to max in step increments; e.g. min 128, max 256,
                // step 64 tests 128, 192 and 256. A zero step tests only min, because of the break
                // below, which prevents an endless loop.
                for (int size = range.min; size <= range.max; size += range.step)
                {
                    if (size == length)
                    {
                        isValid = true;
                        break;
                    }
                    if (range.step == 0)
                    {
                        break;
                    }
                }
                if (isValid)
                {
                    break;
                }
            }

            if (!isValid)
            {
                throw rethrow(new CryptoException2(TextTable.composeFromInts(31, 24, 68)));
            }
        }
        selectedLength = length;
    }

    public void setAad(byte[] value)
    {
        this.iv = (byte[]) value.clone();
    }

    public boolean trySetKey(byte[] value)
    {
        // the length is checked in bits
        if (supportsLength(value.length * 8))
        {
            ivBytes = (byte[]) value.clone();
            return true;
        }
        return false;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
