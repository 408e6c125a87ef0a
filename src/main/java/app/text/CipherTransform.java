/*
 * Adds IV access to Transform so callers can read or replace a transform's IV.
 */
package app.text;

public interface CipherTransform extends Transform {
    byte[] getIv();

    void setIv(byte[] bArr);
}
