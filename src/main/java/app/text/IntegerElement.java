/*
 * Decodes the content of an element with tag number 2 into a signed int once reading completes,
 * and writes it back through putIntegerTagged.
 */
package app.text;

public class IntegerElement extends AbstractElement {
	
	// implementation
	
	public int value;
	
	// lifecycle
	
	public IntegerElement() {
		tagNumber = 2;
	} // constructor
	
	// operations

	@Override
	public void onComplete() {
		if (length > 4) {
			throw new CryptoException(
				446,
				IntFormatter.formatRange(147,15,62) );
		} // if
		// Content longer than 4 bytes is rejected because an int holds only 4. Seeding with -1
		// when the top bit is set sign-extends the value: FF 7F gives -1, then 0xFFFFFF7F, which
		// is -129.
		value = (content[0] & 0x80) != 0 ? -1 : 0;
		for (int index = 0; index < length; index++) {
			value = (value << 8) |
				((int)content[index] & 0xff);
		} // loop
	} // onComplete
	
	@Override
	public void writeContent(DataWriter output) {
		output.putIntegerTagged(value, tagNumber);
	} // writeContent
	
} // IntegerElement
