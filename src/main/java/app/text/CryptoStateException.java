/*
 * Passes a fixed decoded message and a null second argument to the HmacBase constructor.
 */
package app.text;

public class CryptoStateException extends HmacBase {

	// lifecycle
	
	public CryptoStateException() {
		super(
			Decoder.xorDecode("", 0, 6, 90), null );
	} // constructor
	
} // CryptoStateException
