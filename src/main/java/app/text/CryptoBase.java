/*
 * Makes Object.clone public for subclasses; the copy is shallow, so array and object fields are
 * shared with the original.
 */
package app.text;

/**
 * Base of the cloneable records: gives them a public field-by-field {@link #clone()}.
 */
public abstract class CryptoBase implements Cloneable
{
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
