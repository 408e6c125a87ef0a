package app.text;

/** Variant with a 128-bit key. */
public class Aes128Cipher extends TrailerBlock 
{
        {
		keySize = 128;
	}
}
