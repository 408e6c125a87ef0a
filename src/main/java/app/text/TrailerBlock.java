/*
 * A primitive element with tag 4; a container may change tagNumber, as TrailerEntry does with
 * 0x80.
 */
package app.text;

/** OCTET STRING kept as raw content. */
public class TrailerBlock extends AbstractElement {
	/** Key size in bits, set by the subclasses that name one. */
	public int keySize = 0;

	public TrailerBlock() {
		tagNumber = 4;
	}
}
