/*
 * Fills byte arrays with random bytes; failing to get the named algorithm is rethrown as
 * CryptoException with its message.
 */
package app.text;

import java.security.SecureRandom;

/** Random bytes from the named SecureRandom algorithm of the platform's default provider. */
public class BasicKeyFactory extends ByteSink {
    public SecureRandom random;

    public BasicKeyFactory(String algorithm) {
        try {
            random = SecureRandom.getInstance(algorithm);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    @Override
    public void write(byte[] output) {
        // Fills every byte of output, whatever its length.
        random.nextBytes(output);
    }
}
