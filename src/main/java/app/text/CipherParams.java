/*
 * Holds the key parts as separate byte arrays with no checks or methods; any field stays null
 * until it is set.
 */
package app.text;

/**
 * An RSA key as unsigned big-endian parts: iv = modulus n, key = public exponent e,
 * signature = private exponent d, salt = p, nonce = q, tag = dP, payload = dQ, aad = qInv.
 */
public class CipherParams {
    public byte[] iv;
    public byte[] key;
    public byte[] signature;
    public byte[] salt;
    public byte[] nonce;
    public byte[] tag;
    public byte[] payload;
    public byte[] aad;
}
