/*
 * Abstract base type that adds no members to Delegate.
 */
package app.text;

public abstract class AbstractCipherEngine extends Delegate
{
}
