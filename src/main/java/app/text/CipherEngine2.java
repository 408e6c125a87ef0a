/*
 * Maps the subclass hooks setKey and initMac onto the Digest life cycle, so reset restarts the MAC
 * and the byte-array helpers feed and finish in one call.
 */
package app.text;

/**
 * A keyed digest (MAC): set the key, feed data, finish. reset() starts a new MAC under the same
 * key.
 */
public abstract class CipherEngine2 extends Digest {

    public abstract void setKey(byte[] key);

    public abstract void initMac();

    @Override
    public void reset() {
        initMac();
    }

    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    public byte[] doFinal(byte[] data) {
        update(data);
        return doFinal();
    }

    /** One MAC over data alone. */
    public byte[] encryptBlock(byte[] data) {
        // Resetting first keeps any data fed earlier out of this MAC.
        reset();
        return doFinal(data);
    }
}
