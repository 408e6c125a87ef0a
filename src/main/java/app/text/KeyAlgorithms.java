/*
 * Holds one constant, the EC key algorithm name, fixed once when the class is initialised.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
/** The key algorithm name of EC keys. */
public final class KeyAlgorithms
{
  private KeyAlgorithms() {}

  public static final String EC = StringDecoder.decode(1, 16, 41);
}
