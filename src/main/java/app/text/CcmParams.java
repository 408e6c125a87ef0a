/*
 * Groups the nonce, key, associated data and tag buffer with its length for one CCM call.
 */
package app.text;

/** Parameters of one CcmCodec.processCcm call; mac receives (or holds) the macSize-byte tag. */
public class CcmParams {
    public byte[] nonce;
    public byte[] mac;
    public int macSize;
    public byte[] key;
    public byte[] associatedData;
}
