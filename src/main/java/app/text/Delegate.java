/*
 * Fields only; subclasses set the accepted key-size ranges and chosen size.
 */
package app.text;

/**
 * Base of the asymmetric engines a provider hands out: the key sizes the engine accepts and the
 * size it works with.
 */
public abstract class Delegate {
    public KeySizeRange[] keySizes;
    public int keySize;
}
