/*
 * Declares no members of its own and inherits everything from AlgorithmIdentifier.
 */
package app.text;

public class TaggedValue extends AlgorithmIdentifier {
}
