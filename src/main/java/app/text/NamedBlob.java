/*
 * Holds a name, a byte array and an enabled flag. The no-argument constructor starts with an empty
 * name, an empty array and false.
 */
package app.text;

public class NamedBlob extends CryptoBase {

	// fields
	
	public String name;
	public byte[] data;
	public boolean enabled;

	// lifecycle
	
	public NamedBlob() {
		this.name = "";
		this.data = new byte[0];
		this.enabled = false;
	} // constructor
	
	public NamedBlob(
		String newName, byte[] serializePackage, boolean enableTag) {
		name = newName;
		// The array is stored as passed, so later changes by the caller show through data.
		data = serializePackage;
		enabled = enableTag;
	} // constructor
	
	// Object
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	} // clone
	
} // NamedBlob
