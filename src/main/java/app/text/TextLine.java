package app.text;

public class TextLine extends CryptoBase {

    public String prefix;
    public String text;

    public TextLine() {
        this("", "");
    }

    /**
     * Creates a {@code TextLine} with the given prefix and text.
     *
     * @param prefix the prefix
     * @param text   the content of the line
     */
    public TextLine(String prefix, String text) {
        this.prefix = prefix;
        this.text = text;
    }

    /**
     * Appends a word to this line, separated by a space.
     *
     * @param word the word to append
     */
    public void append(String word) {
        // A space is added only when the text is not empty, so the first word has no leading
        // space.
        if (text.length() > 0) {
            text = StringBuilderFactory.appendTwo(new StringBuilder(), text, " ");
        }
        text = StringBuilderFactory.appendTwo(new StringBuilder(), text, word);
    }
}
