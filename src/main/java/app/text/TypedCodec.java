/*
 * Adds no members; it is TrailerBlock under another name.
 */
package app.text;

public class TypedCodec extends TrailerBlock {
}
