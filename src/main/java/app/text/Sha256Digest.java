/*
 * Computes SHA-256 by buffering input in 64-byte blocks through BlockBufferDigest and folding each
 * block into the eight-word state in processBlock. doFinal lets the base pad the message, writes
 * the first bufferLength/8 bytes of the state big-endian, then resets so the object can be reused.
 * copyTo and clone duplicate both the state and the base buffer, so a running hash can be forked.
 */
package app.text;

/**
 * SHA-256 (FIPS 180-4). Subclasses replace the initial state in reset() and shorten the output
 * through bufferLength (in bits).
 */
public class Sha256Digest extends BlockBufferDigest {

    /**
     * Per-round additive constants, indexed by the round number t in processBlock; they must stay
     * in this order.
     */
    private static final int[] K = {
        0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
        0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
        0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
        0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
        0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
        0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

    /**
     * Chaining value of eight 32-bit words, updated after every block and read by doFinal.
     */
    public int[] state = new int[8];

    public Sha256Digest() {
        super(64);
        // 256 bits gives a 32-byte result from doFinal; a smaller value truncates the output.
        bufferLength = 256;
        reset();
    }

    @Override
    public void reset() {
        state[0] = 0x6a09e667;
        state[1] = 0xbb67ae85;
        state[2] = 0x3c6ef372;
        state[3] = 0xa54ff53a;
        state[4] = 0x510e527f;
        state[5] = 0x9b05688c;
        state[6] = 0x1f83d9ab;
        state[7] = 0x5be0cd19;
        // Clearing these discards any buffered partial block and the running length, so the next
        // input starts a new message.
        blockOffset = 0;
        byteCount = 0;
    }

    @Override
    public byte[] doFinal() {
        // The message must be padded before the state is read, or the buffered tail would be
        // missing from the result.
        pad(8);
        byte[] out = new byte[bufferLength / 8];
        // Each state word is written big-endian: byte i comes from word i/4, shifted by 24, 16, 8
        // or 0. Example: i = 5 takes state[1] >>> 16. A bufferLength of 224 stops after 28 bytes
        // and drops state[7].
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (state[i / 4] >>> (24 - 8 * (i % 4)));
        }
        // The finished state is not kept; the same object starts over for the next message.
        reset();
        return out;
    }

    @Override
    protected void processBlock() {
        int[] w = new int[64];
        // Words are read big-endian: bytes 01 02 03 04 give w[t] = 0x01020304.
        for (int t = 0; t < 16; t++) {
            w[t] = ((block[4 * t] & 0xff) << 24) | ((block[4 * t + 1] & 0xff) << 16)
                    | ((block[4 * t + 2] & 0xff) << 8) | (block[4 * t + 3] & 0xff);
        }
        // Message schedule: each later word mixes four earlier ones, and the additions wrap modulo
        // 2^32 through int overflow, which the algorithm relies on.
        for (int t = 16; t < 64; t++) {
            int s0 = Integer.rotateRight(w[t - 15], 7) ^ Integer.rotateRight(w[t - 15], 18) ^ (w[t - 15] >>> 3);
            int s1 = Integer.rotateRight(w[t - 2], 17) ^ Integer.rotateRight(w[t - 2], 19) ^ (w[t - 2] >>> 10);
            w[t] = w[t - 16] + s0 + w[t - 7] + s1;
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        int e = state[4], f = state[5], g = state[6], h = state[7];
        // Sixty-four compression rounds; the working variables shift one place each round, and e
        // and a take the newly computed values.
        for (int t = 0; t < 64; t++) {
            int t1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25))
                    + ((e & f) ^ (~e & g)) + K[t] + w[t];
            int t2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22))
                    + ((a & b) ^ (a & c) ^ (b & c));
            h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
        }
        // The block's result is added word by word into the chaining value, again wrapping modulo
        // 2^32.
        state[0] += a; state[1] += b; state[2] += c; state[3] += d;
        state[4] += e; state[5] += f; state[6] += g; state[7] += h;
        // Marks the block buffer empty so filling resumes from offset zero.
        blockOffset = 0;
    }

    public void copyTo(Sha256Digest target) {
        // The array is cloned rather than shared, so later updates to one digest never affect the
        // other.
        target.state = state.clone();
        copyBufferTo(target);
    }

    @Override
    public Object clone() {
        Sha256Digest clone = new Sha256Digest();
        copyTo(clone);
        return clone;
    }
}
