/*
 * Handles a SET (tag 49) of TrailerEntry blocks. createBlock supplies a new entry for each element
 * parsed. writeContent writes the stack in order and throws if any element is not a TrailerEntry.
 */
package app.text;

public class TrailerCoder extends BlockStack {
	public TrailerCoder() {
		tagNumber = 49; // SET
	}

	@Override
	public AbstractElement createBlock() {
		return new TrailerEntry();
	}

	@Override
	public void writeContent(DataWriter writer) {
		DataWriter innerWriter = new DataWriter();
		for (int i = 0; i < stack.size(); i++)
			if (stack.get(i) instanceof TrailerEntry)
				((TrailerEntry) stack.get(i)).writeContent(innerWriter);
			else
				throw new CryptoException(222, MessageTable.formatInts4(692,
						37, 69));
		innerWriter.wrapTag = tagNumber;
		writer.appendEncoded(innerWriter.toEncodedBlock());
	}
}
