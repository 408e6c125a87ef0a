package app.text;

/**
 * Base of the plain data nodes (SessionParameters); it adds no members of its own.
 */
public abstract class AbstractNode {
}
