/*
 * Adapts a java.security.MessageDigest for a named algorithm, and optionally a named provider, to
 * the Digest interface. reset obtains a fresh instance, update feeds it bytes, and doFinal returns
 * the hash, which also resets that MessageDigest.
 */
package app.text;

import java.security.MessageDigest;

public class FileResource extends Digest
{
    public MessageDigest digest = null;
    public String algorithm;
    public String provider;

    public FileResource(String algorithm, String provider)
    {
        this.provider = provider;
        // The key size is looked up with the name as given, before it is upper-cased.
        this.bufferLength = IntUtil.keySizeOf(algorithm);
        this.algorithm = algorithm.toUpperCase();
        reset();
    }

    @Override
    public void reset()
    {
        try
        {
            // A null provider uses the default provider lookup; a lookup failure surfaces as an
            // unchecked CryptoException2 carrying the original message.
            if (this.provider == null)
                this.digest = MessageDigest.getInstance(this.algorithm);
            else
                this.digest = MessageDigest.getInstance(this.algorithm, this.provider);
        }
        catch (Exception e)
        {
            throw sneakyThrow(new CryptoException2(e.getMessage()));
        }
    }

    @Override
    public void update(byte[] input, int offset, int length)
    {
        try
        {
            this.digest.update(input, offset, length);
        }
        catch (Exception e)
        {
            throw sneakyThrow(new CryptoException2(e.getMessage()));
        }
    }

    @Override
    public byte[] doFinal()
    {
        return this.digest.digest();
    }

    // Throws the given exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
