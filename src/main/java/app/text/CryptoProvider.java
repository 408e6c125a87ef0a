/*
 * Holds one process-wide provider in a static field, starting as DefaultProvider, along with
 * helpers to test, create and replace it. Subclasses supply digests, ciphers, key factories,
 * parameters and signers by algorithm name, and report their own name.
 */
package app.text;

abstract public class CryptoProvider {
	
	// class

	public static CryptoProvider provider =
		new DefaultProvider();
	
	public static boolean isNativeProvider() {
		return (provider instanceof NativeProvider);
	} // isNativeProvider

	/**
	 * Identifier 2 yields NativeProvider and 3 yields AlternateProvider; every other value,
	 * including 0 and negatives, yields DefaultProvider.
	 */
	public static CryptoProvider createProvider(int identifier) {
		if (2 == identifier) {
			return new NativeProvider();
		}
		else
		if (3 == identifier) {
			return new AlternateProvider();
		}
		else {
			return new DefaultProvider();
		} // switch
	} // createProvider
	
	/**
	 * A CryptoProvider argument is installed as given. Any argument that is neither a
	 * CryptoProvider nor a String, null included, is ignored. An empty name, or one equal to
	 * DefaultProvider.defaultName ignoring case, installs a new DefaultProvider. Any other name is
	 * loaded through ReflectiveLoader, and if loading fails it throws code 202 and leaves the
	 * current provider in place.
	 */
	public static void setProvider(Object information) {
		if (information instanceof CryptoProvider) {
			provider = (CryptoProvider)information;
		} // if
		else
		if (!(information instanceof String)) {
			return;
		} // if
		else {
			CryptoProvider newProvider;
			String newProviderName = (String)information;
			if ( (newProviderName == null) ||
			     (newProviderName.length() == 0) ||
			     ByteUtil.equalsNoCase(newProviderName,
			     	DefaultProvider.defaultName) ) {
				newProvider = new DefaultProvider();
			}
			else {
				try {
					newProvider = new ReflectiveLoader(newProviderName);
				} // try
				catch(Exception error) {
					throw new CryptoException(
						error, 202,
						StringDecoder.decodeAlt(1064,39,85) +
						CryptoException.messageOf(error) );
				} // catch
			} // if
			provider = newProvider;
		} // if
	} // setProvider

	// creation

	public abstract Digest getDigest(String algorithm);
	
	public abstract Digest getDigestById(String algorithm);
	
	public abstract CipherFactory getCipher(String algorithm)
		throws CryptoException2;
	
	public abstract ByteSink getKeyFactory(String algorithm)
		throws CryptoException2;
	
	public abstract Delegate getParameters(
		String algorithm);
	
	public abstract CipherEngine2 getSigner(String algorithm);
	
	public abstract String getName();
	
} // CryptoProvider
