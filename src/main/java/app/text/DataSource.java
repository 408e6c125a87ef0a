package app.text;

/** Marks a stream that delivers decoded data; it carries no members of its own. */
public interface DataSource {
}
