/*
 * Holds the numeric parts of an asymmetric key, all null until assigned; getKeyType derives its
 * value from the modulus.
 */
package app.text;

import java.math.BigInteger;

public class KeyData extends AsymmetricKeyBase {
    public BigInteger publicExponent = null;
    public BigInteger modulus = null;
    public BigInteger primeP = null;
    public BigInteger primeQ = null;
    public BigInteger coefficient = null;

    public KeyData() {
        super();
        keyBits = 2;
    }

    @Override
    public int getKeyType() {
        // Returns the modulus bit length, so a 2048-bit modulus gives 2048, and 0 while the
        // modulus is unset.
        if (modulus != null)
            return modulus.bitLength();

        return 0;
    }
}
