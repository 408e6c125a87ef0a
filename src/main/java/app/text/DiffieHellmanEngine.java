/*
 * Holds the four Diffie-Hellman numbers as public fields, null until set; the key size defaults to
 * 1024 bits.
 */
package app.text;

import java.math.BigInteger;

/** Diffie-Hellman key material; IntUtil.generateKey fills it in. */
public class DiffieHellmanEngine extends Delegate {
    public BigInteger prime;
    public BigInteger base;
    public BigInteger privateValue;
    public BigInteger publicValue;

    public DiffieHellmanEngine() {
        keySize = 1024;
    }
}
