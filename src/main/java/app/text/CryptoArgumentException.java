/*
 * Builds an IllegalArgumentException message by placing the operation name between two strings
 * from Decoder.xorDecode.
 */
package app.text;

public class CryptoArgumentException extends IllegalArgumentException {

	// lifecycle
	
	public CryptoArgumentException(String operation) {
		super(
			Decoder.xorDecode("", 0, 10, 29) + 
			operation + 
			Decoder.xorDecode("", 10, 16, 46) );
	} // constructor
	
} // CryptoArgumentException
