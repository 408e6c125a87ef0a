/*
 * Declares an AlgorithmIdentifier subtype with no members of its own, so it behaves exactly like
 * its parent.
 */
package app.text;

public class SimpleHeaderParser extends AlgorithmIdentifier {
}
