package app.text;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Key pair generation parameters holding a key size code.
 */

public class PublicParams implements AlgorithmParameterSpec, Serializable {
	/**
	 * Creates an instance of <code>PublicParams</code>.
	 * @param keyLength the key size code; must be 3, 4, 5 or 6.
	 * @throws CryptoException if the code is not one of the accepted values.
	 */
	public PublicParams(int keyLength) {
		// Only the codes 3 to 6 are accepted; any other value throws, so size always holds one of
		// them.
		if (keyLength != 3 && keyLength != 4 && keyLength != 5 && keyLength != 6)
			throw new CryptoException(280, TextFormatter.formatTriple2(19751, 24, 72));
		else
			size = keyLength;
	}

	/**
	 * The key size code.
	 */
	public int size;
}
