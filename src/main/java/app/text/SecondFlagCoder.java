/*
 * An element that turns strict tag checking off and skips its content instead of decoding it once
 * reading completes.
 */
package app.text;

public class SecondFlagCoder extends AbstractElement {

	// lifecycle

	public SecondFlagCoder() {
		strictTag = false;
	} // constructor

	@Override
	public void onComplete() {
		skipContent();
	} // onComplete

} // SecondFlagCoder
