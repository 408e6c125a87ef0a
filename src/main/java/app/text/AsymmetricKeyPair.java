/*
 * Turns encoded public and/or private key bytes into key objects held by the base class. With no
 * provider name the bytes are wrapped in the local PublicKeyImpl and PrivateKeyImpl classes.
 * Otherwise a KeyFactory from the named provider decodes them through X509KeySpec and
 * Pkcs8KeySpec. getKeyType returns the length of the stored key bytes, not keyInt.
 */
package app.text;

import java.security.KeyFactory;

/**
 * Asymmetric key pair built from encoded public and/or private key bytes.
 */
public class AsymmetricKeyPair extends AsymmetricKeyBase
{
	public int keyType;
	public String keyAlgorithm;
	public byte[] publicKeyBytes;
	public byte[] privateKeyBytes;

	public AsymmetricKeyPair ()
	{
	}
	public AsymmetricKeyPair (int keyInt, byte[] publicKey, byte[] privateKey, String keyAlgorithm,
							  String providerName)
	{
		keyType = keyInt;
		publicKeyBytes = publicKey;
		privateKeyBytes = privateKey;
		this.keyAlgorithm = keyAlgorithm;
		// Either array may be null, which leaves that key unset, but not both.
		if (privateKey == null && publicKey == null) {
			throw new CryptoException(IntFormats.formatTriple2(19775, 53, 109));
		}
		this.keyBits = 4;
		PublicParams keySpec = new PublicParams(keyInt);

		try {
			if (ByteUtil.isNullOrEmpty(providerName)) {
				if (publicKeyBytes != null) {
					this.publicKey = new PublicKeyImpl(publicKeyBytes, keySpec);
				}
				if (privateKeyBytes != null) {
					this.privateKey = new PrivateKeyImpl(privateKeyBytes, publicKeyBytes,
													this.keyAlgorithm, keySpec);
				}
			} else {
				KeyFactory keyFactory = AsymmetricKeyBase.getKeyFactory(IntFormats.formatTriple2(19828, 5, 6),
																		providerName);
				if (publicKeyBytes != null) {
					this.publicKey = keyFactory.generatePublic(new X509KeySpec(publicKeyBytes, keySpec));
				}
				if (privateKeyBytes != null) {
					this.privateKey = keyFactory.generatePrivate(new Pkcs8KeySpec(privateKeyBytes, keySpec));
				}
			}
		} catch (Exception e) {
			// A failure in either path is rethrown as CryptoException code 280, and the caught
			// exception is not passed on.
			throw new CryptoException(280, IntFormats.formatTriple2(19833, 34, 91));
		}
	}
	@Override
	public int getKeyType()
	{
		// The public key wins when both are set; a null encoded array gives 0, as does having
		// neither key.
		if (publicKey != null) {
			byte[] encoded = ((PublicKeyImpl) publicKey).encoded;
			return encoded != null ? encoded.length : 0;
		}
		if (privateKey != null) {
			byte[] secret = ((PrivateKeyImpl) privateKey).secret;
			if (secret != null) {
				return secret.length;
			}
		}
		return 0;
	}

	public static String algorithmName (int keyType)
	{
		// Only types 4 and 3 have names; any other value yields an empty string.
		return (keyType == 4) ? AlgorithmNames.TYPE4_ALGORITHM :
			   (keyType == 3) ? AlgorithmNames.TYPE3_ALGORITHM :
			   "";
	}
}
