/*
 * Adds no members; SequenceCodec uses it for its number element.
 */
package app.text;

public class NumberCodec extends AlgorithmIdentifier {
}
