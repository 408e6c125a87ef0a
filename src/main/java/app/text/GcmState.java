/*
 * Holds what GcmEngine reads and writes between the steps of one GCM operation. Fields start empty
 * here; indexes and count must be given the AES schedule, and GcmEngine.reset must then fill key,
 * hash, sizes, data and index before any other step.
 */
package app.text;


/**
 * Working state of one GCM operation (GcmEngine): indexes/count are the AES schedule and rounds,
 * hash is the hash subkey H, key the running GHASH value, nonce the pre-counter block J0, salt
 * the counter block, data the current keystream block (then the tag), index the position in it,
 * iterations the bytes pending in the GHASH block, sizes the AAD and text lengths, and
 * keyLength 2 once nonce and AAD are in.
 */
public class GcmState {
    public byte[] salt;
    public byte[] hash;
    public byte[] key;
    public byte[] nonce;
    public int iterations;
    public int keyLength;
    public boolean fixedLength;
    public long validFrom;
    public long validTo;
    public long[] timestamps;
    public long[] sizes;
    public byte[] data;
    public int[] indexes;
    public int count;
    public int index;

    public GcmState() {
        salt = null;
        hash = null;
        key = null;
        nonce = null;
        iterations = 0;
        keyLength = 0;
        fixedLength = true;
        validFrom = 0L;
        validTo = 0L;
        timestamps = null;
        sizes = null;
        data = null;
        indexes = null;
        count = 0;
        // index stays -1 until reset sets it to 16.
        index = -1;
    }
}
