/*
 * Forwards key loading, key clearing, block encryption and decryption, tag verification and
 * block-size queries to one of two delegate kinds, chosen on every call by
 * Constants.forceProvider. Each method casts the delegate to ModernDelegate or LegacyDelegate, so
 * a delegate that does not match the flag fails with a ClassCastException.
 */
package app.text;

public class CipherWrapper {

    public Delegate delegate;

    public CipherWrapper(Delegate delegate, int capacity) {
        this.delegate = delegate;
    }

    public void clearKeys() {
        if (Constants.forceProvider) {
            ((ModernDelegate) delegate).privateKey = null;
            ((ModernDelegate) delegate).publicKey = null;
        } else {
            // The legacy delegate keeps the modulus, the exponents, the primes and the CRT values
            // as separate fields, so each one is nulled.
            LegacyDelegate legacyDelegate = (LegacyDelegate) delegate;
            legacyDelegate.modulus = null;
            legacyDelegate.publicExponent = null;
            legacyDelegate.privateExponent = null;
            legacyDelegate.primeP = null;
            legacyDelegate.primeQ = null;
            legacyDelegate.crtCoefficient = null;
            legacyDelegate.exponentP = null;
            legacyDelegate.exponentQ = null;
        }
    }

    /**
     * paddingMode, sessionBlob, hashAlgo and ad pass unchanged to whichever delegate is active.
     */
    public byte[] encryptFinal(byte[] inputBuffer, boolean paddingMode, byte[] sessionBlob, Object hashAlgo, String ad) throws CryptoException2 {
        if (Constants.forceProvider) {
            return ((ModernDelegate) delegate).wrapKey(inputBuffer, paddingMode, sessionBlob, hashAlgo, ad);
        } else {
            return ((LegacyDelegate) delegate).encodeBlock(inputBuffer, paddingMode, sessionBlob, hashAlgo, ad);
        }
    }

    public int getBlockSize() {
        try {
            return IntUtil.getCapacity(delegate);
        } catch (Exception e) {
            // the checked exception can arrive here undeclared
            if (e instanceof CryptoException2) {
                // Only CryptoException2 becomes the unchecked CryptoException; any other exception
                // propagates as it is.
                throw new CryptoException((CryptoException2) e);
            }
            throw e;
        }
    }

    public void setParams(CipherParams cipherParams) throws CryptoException2 {
        if (Constants.forceProvider) {
            ((ModernDelegate) delegate).loadKey(cipherParams);
        } else {
            ((LegacyDelegate) delegate).setKeyData(cipherParams);
        }
    }

    public boolean verifyTag(byte[] tagData, String hashType, byte[] inputData, boolean base, int nonce, boolean ad) throws CryptoException2 {
        if (Constants.forceProvider) {
            // The modern path passes only the first four arguments and drops nonce and ad, while
            // the legacy path receives hashType twice.
            return ((ModernDelegate) delegate).verify(tagData, hashType, inputData, base);
        } else {
            return ((LegacyDelegate) delegate).verifyPkcs1Block(tagData, hashType, inputData, base,  hashType, nonce, ad);
        }
    }

    public byte[] decryptFinal(byte[] encryptedInput, boolean padding, byte[] empty, Object hashAlgo, String ad) throws CryptoException2 {
        if (Constants.forceProvider) {
            return ((ModernDelegate) delegate).unwrapKey(encryptedInput, padding, empty, hashAlgo, ad);
        } else {
            return ((LegacyDelegate) delegate).decodeBlock(encryptedInput, padding, empty, hashAlgo, ad);
        }
    }
}
