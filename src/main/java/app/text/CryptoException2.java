/*
 * Carries only a message and, being checked, must be caught or declared.
 */
package app.text;

/**
 * Checked error of the cipher, digest and key code; callers wrap it as
 * {@code new CryptoException(e)}.
 */
public class CryptoException2 extends Exception
{
  public CryptoException2(String message) {
    super(message);
  }
}
