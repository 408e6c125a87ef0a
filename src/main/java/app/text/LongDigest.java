/*
 * Absorbs input bytes into a 25-lane Keccak state and squeezes output after padding. update XORs
 * each byte in at the cursor position and permutes whenever a full rate block is absorbed. doFinal
 * pads, permutes, reads output across as many blocks as needed and then resets.
 */
package app.text;

/**
 * Keccak sponge with the FIPS 202 SHA-3 padding: lengthOffset is the rate in bytes and
 * bufferLength the output in bits. Subclasses set both, then call initialize().
 */
public class LongDigest extends Digest {

    /**
     * One constant per round, xored into lane 0 as the last step of that round.
     */
    private static final long[] RC = {
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL, 0x8000000080008000L,
        0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
        0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL,
        0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L,
        0x8000000000008002L, 0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL,
        0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L};
    /**
     * Rotation amounts of the rho step, indexed by x + 5 * y.
     */
    private static final int[] ROT = {0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39, 41, 45, 15, 21, 8, 18, 2, 61, 56, 14};

    public int lengthOffset;
    public long[] lanes = new long[25];
    public int position;

    public void initialize() {
        lanes = new long[25];
        position = 0;
    }

    /** The domain and first padding bits appended after the message. */
    public int paddingByte() {
        return 0x06;
    }

    /** The rate in bytes. */
    public int rateBytes() {
        return lengthOffset;
    }

    @Override
    public void reset() {
        initialize();
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        int rate = rateBytes();
        for (int i = 0; i < length; i++) {
            // State byte p lives in lane p / 8 at bit 8 * (p % 8), so byte 9 lands in lane 1, bits
            // 8 to 15.
            lanes[position / 8] ^= (input[offset + i] & 0xffL) << (8 * (position % 8));
            if (++position == rate) {
                permute();
                position = 0;
            }
        }
    }

    @Override
    public byte[] doFinal() {
        int rate = rateBytes();
        // Both padding bytes are xored, so when position is rate - 1 they meet in one byte as
        // 0x86.
        lanes[position / 8] ^= (long) paddingByte() << (8 * (position % 8));
        lanes[(rate - 1) / 8] ^= 0x80L << (8 * ((rate - 1) % 8));
        permute();
        // With a rate of 136 and 256 bits, all 32 bytes come from one block; output longer than
        // the rate triggers further permutations.
        byte[] out = new byte[bufferLength / 8];
        for (int i = 0, p = 0; i < out.length; i++, p++) {
            if (p == rate) {
                permute();
                p = 0;
            }
            out[i] = (byte) (lanes[p / 8] >>> (8 * (p % 8)));
        }
        initialize();
        return out;
    }

    private void permute() {
        long[] a = lanes;
        long[] b = new long[25];
        long[] c = new long[5];
        for (int round = 0; round < 24; round++) {
            for (int x = 0; x < 5; x++) {
                c[x] = a[x] ^ a[x + 5] ^ a[x + 10] ^ a[x + 15] ^ a[x + 20];
            }
            for (int x = 0; x < 5; x++) {
                // Theta: each column's parity mixes in its neighbours' parities, one of them
                // rotated by 1.
                long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
                for (int y = 0; y < 25; y += 5) {
                    a[x + y] ^= d;
                }
            }
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {
                    // Rho and pi together: lane (x, y) is rotated, then moved to (y, 2x + 3y mod
                    // 5).
                    b[y + 5 * ((2 * x + 3 * y) % 5)] = Long.rotateLeft(a[x + 5 * y], ROT[x + 5 * y]);
                }
            }
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 25; y += 5) {
                    // Chi reads only from b, so the updates within a row don't see each other.
                    a[x + y] = b[x + y] ^ (~b[(x + 1) % 5 + y] & b[(x + 2) % 5 + y]);
                }
            }
            a[0] ^= RC[round];
        }
    }

    public void copyTo(LongDigest target) {
        target.lanes = lanes.clone();
        target.position = position;
        target.lengthOffset = lengthOffset;
        target.bufferLength = bufferLength;
    }

    @Override
    public Object clone() {
        // The copy is a plain LongDigest, so it uses this class's paddingByte and rateBytes, with
        // the rate and length copied over.
        LongDigest clone = new LongDigest();
        copyTo(clone);
        return clone;
    }
}
