package app.text;

/** Parse options handed to the content elements; none are read. */
public class Options {
}
