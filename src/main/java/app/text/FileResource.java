package app.text;

import java.security.MessageDigest;

public class FileResource extends Digest
{
    public MessageDigest digest = null;
    public String algorithm;
    public String provider;

    public FileResource(String paramString1, String paramString2)
    {
        this.provider = paramString2;
        // The key size is looked up from the name as given, before it is uppercased for the digest
        // lookup.
        this.bufferLength = IntUtil.keySizeOf(paramString1);
        this.algorithm = paramString1.toUpperCase();
        reset();
    }

    @Override
    public void reset()
    {
        try
        {
            // With no provider, the default lookup is used. Each reset replaces the digest and
            // discards any data fed so far.
            if (this.provider == null)
                this.digest = MessageDigest.getInstance(this.algorithm);
            else
                this.digest = MessageDigest.getInstance(this.algorithm, this.provider);
        }
        catch (Exception localException)
        {
            // Only the message is kept. The original exception is not attached, and the rethrow is
            // unchecked.
            throw sneakyThrow(new CryptoException2(localException.getMessage()));
        }
    }

    @Override
    public void update(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    {
        try
        {
            this.digest.update(paramArrayOfByte, paramInt1, paramInt2);
        }
        catch (Exception localException)
        {
            throw sneakyThrow(new CryptoException2(localException.getMessage()));
        }
    }

    @Override
    public byte[] doFinal()
    {
        // MessageDigest.digest also resets the digest, so the next update starts a new hash.
        return this.digest.digest();
    }

    // Throws the given exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
