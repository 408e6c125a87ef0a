/*
 * Computes an HMAC over data fed in pieces, keyed by the bytes collected in input. The Mac is
 * built on the first piece and dropped after the result, so each message and each mode change
 * starts fresh.
 */
package app.text;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC component: cipher mode 13, 14 or 15 selects HMAC-SHA-256, -384 or -512 over the key in
 * input. process(data, false) adds data; process(data, true) adds it and returns the MAC.
 */
public class CipherSetup {
    public ByteAccumulator input = new ByteAccumulator();
    public boolean usePadding = true;
    public int cipherMode = 13;
    public Mac mac;

    public CipherSetup(Object listener, Object parent) {
    }

    public void setCipherMode(int mode) {
        cipherMode = mode;
        // Dropping the Mac makes the next process call build a new one for the new mode.
        mac = null;
    }

    public byte[] process(byte[] data, boolean last) {
        try {
            if (mac == null) {
                // Any mode other than 14 or 15 falls back to SHA-256.
                String name = cipherMode == 14 ? "HmacSHA384" : cipherMode == 15 ? "HmacSHA512" : "HmacSHA256";
                mac = Mac.getInstance(name);
                // The key is read from input only here, so input must be filled before the first
                // piece of a message.
                mac.init(new SecretKeySpec(input.toBytes(), name));
            }
            mac.update(data);
            if (!last) {
                return Constants.EMPTY_BYTES;
            }
            byte[] result = mac.doFinal();
            mac = null;
            return result;
        } catch (java.security.GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }
}
