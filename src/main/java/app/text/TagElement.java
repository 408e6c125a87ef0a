/*
 * An element with tag number 12 whose writeContent emits its raw content bytes under that tag
 * through DataWriter.putTagged.
 */
package app.text;

public class TagElement extends AbstractElement {
	
	// lifecycle
	
	public TagElement() {
		tagNumber = 12;
	} // constructor
	
	// operations

	@Override
	public void writeContent(DataWriter output) {
		output.putTagged(content, tagNumber);
	} // writeContent
	
} // TagElement
