/*
 * Declares the RSA operations as abstract methods: the padding choice travels with each call
 * (usesOaep with its label, digest and mask generator; usesPss with its salt), while the key is
 * set separately through setKeyData.
 */
package app.text;

/** An RSA engine: PKCS#1 v1.5 or OAEP blocks, and PKCS#1 or PSS signature checks. */
public abstract class AsymmetricCipher extends Delegate {

    public abstract byte[] decodeBlock(byte[] input, boolean usesOaep, byte[] label, Object oaepDigest, String maskGenName) throws CryptoException2;

    public abstract byte[] encodeBlock(byte[] input, boolean usesOaep, byte[] label, Object oaepDigest, String maskGenName) throws CryptoException2;

    public abstract void setKeyData(CipherParams params);

    public abstract boolean verifyPkcs1Block(byte[] input, String digestAlg, byte[] hash, boolean usesPss, String maskGenName, int pssSalt, boolean legacy) throws CryptoException2;
}
