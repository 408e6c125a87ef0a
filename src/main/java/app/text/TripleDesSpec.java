package app.text;

/**
 * Field values are set as shown: sizeBits 256, blockBytes 168.
 */
public class TripleDesSpec extends SpecBase {
	public TripleDesSpec() {
		sizeBits = 256;
		blockBytes = 168;
	}
}
