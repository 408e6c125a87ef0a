package app.text;

/**
 * Computes an Adler-32 checksum.
 */
public class Adler32Checksum implements Checksum {

    /**
     * The largest prime number smaller than 65536
     */
    public int MOD_ADLER = 65521;
    /**
     * The running checksum is composed of two sums; sum1 starts at 1 and adds
     * every byte, sum2 starts at 0 and adds every value of sum1, both modulo
     * MOD_ADLER.
     */
    public int sum1 = 1;
    public int sum2 = 0;

    /**
     * Returns the current checksum.
     *
     * @return The current checksum which is an array of bytes in network byte
     * order.
     */
    public byte[] toBytes() {
        // For example, the value 0x11E60398 becomes the bytes 11 E6 03 98, most significant first.
        long value = getValue();
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) ((value >> (24 - i * 8)) & 0xFF);
        }
        return bytes;
    }

    /**
     * Returns the current checksum in a long value.
     *
     * @return The current checksum.
     */
    @Override
    public long getValue() {
        // sum2 fills the high 16 bits and sum1 the low 16. For the ASCII input "Wikipedia", sum1
        // is 0x0398 and sum2 is 0x11E6, giving 0x11E60398.
        return ((long) sum2 << 16) + sum1;
    }

    /**
     * Updates the running checksum with count bytes starting at pos.
     *
     * @param tlvElements The byte array to compute the checksum on.
     */
    @Override
    public void update(byte[] tlvElements, int pos, int count) {
        for (int i = pos; i < (pos + count); i++) {
            // Taking the modulus on every byte keeps both sums below 65521, so int arithmetic
            // never overflows. Masking with 0xFF turns a signed byte into its 0–255 value.
            sum1 = (sum1 + ((int) tlvElements[i] & 0xFF)) % MOD_ADLER;
            sum2 = (sum2 + sum1) % MOD_ADLER;
        }
    }
}
