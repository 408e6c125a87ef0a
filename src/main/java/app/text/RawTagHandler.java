package app.text;

/** Content of a type with no structure of its own here: kept raw, under the tag it was read with. */
public class RawTagHandler extends AbstractElement {
	public RawTagHandler() {
		strictTag = false;
	}

	@Override
	public void onComplete() {
		saveTag();
	}
}
