/*
 * Checks whether a thumbprint equals the digest of an encoded certificate. The digest is MD5,
 * SHA-1 or SHA-256, chosen by a thumbprint length of 16, 20 or 32 bytes.
 */
package app.text;

import java.security.MessageDigest;

/** Matches a thumbprint against an encoded certificate: the digest of the thumbprint's length. */
public final class ByteMatcher {
    private ByteMatcher() {}

    public static boolean matches(byte[] encoded, byte[] thumb) {
        if (thumb == null) return false;
        String digest = thumb.length == 16 ? "MD5" : thumb.length == 20 ? "SHA-1" : thumb.length == 32 ? "SHA-256" : null;
        if (digest == null) return false;
        try {
            return MessageDigest.isEqual(MessageDigest.getInstance(digest).digest(encoded), thumb);
        } catch (Exception e) {
            // Any failure, such as null encoded bytes, counts as no match.
            return false;
        }
    }
}
