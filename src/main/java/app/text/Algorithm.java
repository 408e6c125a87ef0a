package app.text;

/** JWE compression ("zip") value that CcmCipher accepts: raw DEFLATE (RFC 7516). */
public class Algorithm {
    public static final String tag = "DEF";
}
