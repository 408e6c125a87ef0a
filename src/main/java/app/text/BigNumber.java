/*
 * Stores values as word arrays but does every operation by converting to BigInteger and back
 * through set, so each static helper computes its whole result before writing and an output may be
 * the same object as an input. Values above 768 words throw.
 */
package app.text;

import java.math.BigInteger;

/**
 * Non-negative multiprecision integer held as little-endian 32-bit words: words[0..length) is the
 * value, and length 0 is zero (the engines also use it to mark the point at infinity). The
 * arithmetic is done by java.math.BigInteger. Some names do not say what they do; their jobs,
 * taken from the ECDSA formulas that call them, are: mulMod = modular inverse, subtractMod =
 * product, multiplyInto = sum, truncateBits = right shift.
 */
public class BigNumber {
    public static final int MAX_WORDS = 768;
    public static final String overflowMessage = "number exceeds 768 words";

    public int[] words = new int[MAX_WORDS];
    public int length = 0;

    public BigInteger toBigInteger() {
        // Word i fills the four bytes ending 4i bytes from the end, highest byte first; words {1,
        // 2} with length 2 give 00 00 00 02 00 00 00 01, which is 2 * 2^32 + 1.
        byte[] b = new byte[length * 4];
        for (int i = 0; i < length; i++) {
            int w = words[i];
            int o = b.length - 4 * i;
            b[o - 1] = (byte) w;
            b[o - 2] = (byte) (w >>> 8);
            b[o - 3] = (byte) (w >>> 16);
            b[o - 4] = (byte) (w >>> 24);
        }
        return new BigInteger(1, b);
    }

    public BigNumber set(BigInteger v) {
        // Negative values are refused, since only magnitudes are stored.
        if (v.signum() < 0) {
            throw new ArithmeticException();
        }
        // Rounds the bit length up to whole words: 33 bits need 2 words, and zero gives length 0.
        int n = (v.bitLength() + 31) >>> 5;
        if (n > MAX_WORDS) {
            throw new CryptoException(overflowMessage);
        }
        for (int i = 0; i < n; i++) {
            words[i] = v.shiftRight(32 * i).intValue();
        }
        // Clears words left from a longer previous value, so nothing stale sits beyond length.
        for (int i = n; i < length; i++) {
            words[i] = 0;
        }
        length = n;
        return this;
    }

    /** Loads len bytes at off as an unsigned big-endian number. */
    public static void loadBytes(byte[] data, int off, int len, BigNumber out) {
        byte[] b = new byte[len];
        System.arraycopy(data, off, b, 0, len);
        out.set(new BigInteger(1, b));
    }

    public static void assign(BigNumber dst, BigNumber src) {
        dst.set(src.toBigInteger());
    }

    public static int bitLength(BigNumber a) {
        return a.toBigInteger().bitLength();
    }

    public static boolean isZero(BigNumber a) {
        return a.toBigInteger().signum() == 0;
    }

    public static boolean isGreaterOrEqual(BigNumber a, BigNumber b) {
        return a.toBigInteger().compareTo(b.toBigInteger()) >= 0;
    }

    /** out = a mod m. */
    public static void reduceInto(BigNumber a, BigNumber m, BigNumber out) {
        out.set(a.toBigInteger().mod(m.toBigInteger()));
    }

    /** out = a^-1 mod m; scratch is not needed by this implementation. */
    public static void mulMod(BigNumber a, BigNumber m, BigNumber scratch, BigNumber out) {
        // BigInteger.modInverse throws ArithmeticException when a has no inverse mod m.
        out.set(a.toBigInteger().modInverse(m.toBigInteger()));
    }

    /** out = a * b. */
    public static void subtractMod(BigNumber a, BigNumber b, BigNumber out) {
        out.set(a.toBigInteger().multiply(b.toBigInteger()));
    }

    /** out = a + b. */
    public static void multiplyInto(BigNumber a, BigNumber b, BigNumber out) {
        out.set(a.toBigInteger().add(b.toBigInteger()));
    }

    /** Shifts a right by bits. */
    public static void truncateBits(BigNumber a, int bits) {
        a.set(a.toBigInteger().shiftRight(bits));
    }

    public static boolean equalsTo(BigNumber a, BigNumber b) {
        return a.toBigInteger().equals(b.toBigInteger());
    }

    /** True when scalar is a usable private value for the group order: 0 < scalar < order. */
    public static boolean equalsPoint(BigNumber order, BigNumber scalar) {
        BigInteger s = scalar.toBigInteger();
        // Both ends are excluded: zero and any value at or above order fail.
        return s.signum() > 0 && s.compareTo(order.toBigInteger()) < 0;
    }
}
