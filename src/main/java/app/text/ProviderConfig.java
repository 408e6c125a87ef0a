package app.text;

/** Global cipher and trust switches. */
public class ProviderConfig {
    public static boolean exportRestricted = false;
    public static boolean enabled = true;
    public static boolean useDefaultTrust = true;
    public static boolean debug = false;
}
