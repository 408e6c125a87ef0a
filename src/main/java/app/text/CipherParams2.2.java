package app.text;

public class CipherParams2 {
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

    public CipherParams2() {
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
        index = -1;
    }
}
