package app.text;

/**
 * Field values are set as shown: bufferLength 512, blockBytes 136.
 */
public class Keccak512Spec extends SpecBase {
	public Keccak512Spec() {
		bufferLength = 512;
		blockBytes = 136;
	}
}
