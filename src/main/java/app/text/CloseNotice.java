package app.text;

/**
 * Marks that a stream close is about to be sent; it carries nothing.
 */
public class CloseNotice {
}
