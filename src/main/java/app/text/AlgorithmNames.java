/*
 * Provides two name constants computed once by StringDecoder at class load; only their first
 * argument differs.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
/** Key factory algorithm names for key types 3 and 4. */
public final class AlgorithmNames
{
  private AlgorithmNames() {}

  public static final String TYPE3_ALGORITHM = StringDecoder.decode(3, 16, 40);
  public static final String TYPE4_ALGORITHM = StringDecoder.decode(4, 16, 40);
}
