/*
 * Byte sink holding a 256-entry permutation keyed by setKey. write replaces each byte in place
 * with the next keystream byte. The two indices are saved after each call, so successive writes
 * continue one stream.
 */
package app.text;

public class RC4Cipher extends ByteSink {
    public int[] indexState;
    public int[] sbox = new int[256];

    public RC4Cipher() {
        indexState = new int[2];
        indexState[1] = indexState[0] = 0;
    }

    public void setKey(byte[] key) {
        indexState[0] = indexState[1] = 0;
        // A null or empty key leaves the permutation as it was; only the indices are reset.
        if (key != null && key.length != 0) {
            for (int i = 0; i < 256; i++) sbox[i] = i;
            int j = 0;
            for (int i = 0; i < 256; i++) {
                int temp = sbox[i];
                // Java bytes are signed, but the 0xFF mask gives the same j as unsigned bytes
                // would. For example, key byte -1 gives the same j as 255.
                j = (j + temp + key[i % key.length]) & 0xFF;
                sbox[i] = sbox[j];
                sbox[j] = temp;
            }
        }
    }

    @Override
    public void write(byte[] data) {
        if (data == null || data.length <= 0) return;
        int i = indexState[0];
        int j = indexState[1];
        for (int k = 0; k < data.length; k++) {
            i = i + 1 & 0xFF;
            int temp = sbox[i];
            j = j + temp & 0xFF;
            sbox[i] = sbox[j];
            sbox[j] = temp;
            int t = sbox[i] + temp & 0xFF;
            // The output is the keystream byte itself; the incoming value of data[k] is not used.
            data[k] = (byte)(sbox[t] & 0xFF);
        }
        indexState[0] = i;
        indexState[1] = j;
    }
}
