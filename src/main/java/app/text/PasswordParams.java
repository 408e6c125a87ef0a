package app.text;

/**
 * BlockCipher's password-based key: salt, the KDF hash name (password) and the passphrase
 * (key). deriveInto fills the key and then the IV from one derived run.
 */
public class PasswordParams {
    public byte[] salt;
    public String password;
    public String key;

    public void deriveInto(int iterations, byte[] keyOut, byte[] ivOut, boolean reserved) throws CryptoException2 {
        byte[] derived = IntUtil.deriveKeyFromString(iterations, password, key, salt, keyOut.length + ivOut.length);
        System.arraycopy(derived, 0, keyOut, 0, keyOut.length);
        System.arraycopy(derived, keyOut.length, ivOut, 0, ivOut.length);
    }
}
