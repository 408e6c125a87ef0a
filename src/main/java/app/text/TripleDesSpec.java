package app.text;

/**
 * Field values are set as shown: bufferLength 256, blockBytes 168.
 */
public class TripleDesSpec extends SpecBase {
	public TripleDesSpec() {
		bufferLength = 256;
		blockBytes = 168;
	}
}
