/*
 * Provides one constant string computed once by StringDecoder when the class loads.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
/** The hidden JWE compression ("zip") value that CcmCipher compares with. */
public class Algorithm {
    public static final String tag = StringDecoder.decode(1, 3, 7);
}
