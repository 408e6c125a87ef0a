/*
 * Abstract holder for an asymmetric key pair with an optional bit length, plus a shared helper
 * that obtains a JCA KeyFactory while honouring a global switch that forces a fixed provider.
 */
package app.text;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class AsymmetricKeyBase
{
    public PrivateKey privateKey = null;
    public PublicKey publicKey = null;

    // length not always needed
    public int keyBits = 0;

    public abstract int getKeyType();

    public static KeyFactory getKeyFactory(String keyId, String provider) throws NoSuchAlgorithmException, NoSuchProviderException
    {
        if (Constants.forceProvider)
        {
            provider = NativeProvider.resourceSuffix;
        }

        // A null or empty provider falls back to the default JCA provider search; a named provider
        // that is not installed raises NoSuchProviderException.
        if (provider != null && provider.length() > 0)
        {
            return KeyFactory.getInstance(keyId, provider);
        }
        else
        {
            return KeyFactory.getInstance(keyId);
        }
    }

}
