/*
 * Holds two shared constants; the private constructor keeps the class from being instantiated.
 */
package app.text;

/** Shared constants: an empty byte array and the default authenticator handed to store handles. */
public final class BaseAuthenticator {
    private BaseAuthenticator() {}

    public static final byte[] EMPTY = new byte[0];
    public static final Object DEFAULT_AUTHENTICATOR = new Object();
}
