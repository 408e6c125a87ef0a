/*
 * Supplies random bytes from two lazily created, class-wide SecureRandom instances. write picks
 * one by the upper-cased type given to the constructor, and nextRandomBytes uses the default one.
 */
package app.text;

import java.security.SecureRandom;

/** Secure random number generator wrapper */
public class SecureRandomSource extends ByteSink {
    public String rngType;
    public static SecureRandom defaultRandom;
    public static SecureRandom strongRandom;

    public SecureRandomSource(String type) {
        // Upper-casing makes the type comparison in write ignore the caller's letter case.
        rngType = type.toUpperCase();
    }

    public static SecureRandom createRandom(String algorithm) {
        try {
            // Lookup failures are rethrown as CryptoException carrying only the original message.
            return SecureRandom.getInstance(algorithm, StringDecoder2.decodeFirst(44, 6, 97));
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public static byte[] nextRandomBytes(int length) {
        // This instance is shared with write; whichever of the two creates it first fixes its
        // algorithm for all later calls.
        if (defaultRandom == null) {
            defaultRandom = createRandom(StringDecoder2.decodeFirst(0, 10, 105));
        }
        byte[] result = new byte[length];
        defaultRandom.nextBytes(result);
        return result;
    }

    @Override
    public void write(byte[] output) {
        SecureRandom rng;
        // A type equal to the first name uses the default instance; every other type uses the
        // strong one.
        if (rngType.equals(StringDecoder2.decodeFirst(17, 10, 17))) {
            if (defaultRandom == null) {
                defaultRandom = createRandom(StringDecoder2.decodeFirst(27, 10, 10));
            }
            rng = defaultRandom;
        } else {
            if (strongRandom == null) {
                strongRandom = createRandom(StringDecoder2.decodeFirst(37, 7, 0));
            }
            rng = strongRandom;
        }
        rng.nextBytes(output);
    }
}
