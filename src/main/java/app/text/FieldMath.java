/*
 * Does elliptic-curve point checks and scalar multiplication, plus the field operations under
 * them. Each BigNumber is converted to BigInteger, the result is computed and then written back
 * with set. Prime-field results come back in [0, p) because BigInteger.mod is never negative, and
 * binary-field values are kept reduced through gfMod. Scalar multiplication runs left-to-right
 * double-and-add over affine points built by addP or addB, where null stands for the point at
 * infinity, and store turns the final point into the two outputs.
 */
package app.text;

import java.math.BigInteger;

/**
 * Affine curve arithmetic on BigNumber values, done with java.math.BigInteger. The mod* routines
 * and ladderStep work over GF(p) on y^2 = x^3 + ax + b; the field* routines and ladderStepWide
 * work over GF(2^m), whose elements are bit polynomials reduced by the polynomial mod, on
 * y^2 + xy = x^3 + ax^2 + b. The int selector the callers pass along does not change a result.
 * A result point at infinity has outX.length == 0.
 */
public class FieldMath {

    private static BigInteger v(BigNumber n) {
        return n.toBigInteger();
    }

    public static void modAdd(BigNumber a, BigNumber b, BigNumber mod, BigNumber out) {
        out.set(v(a).add(v(b)).mod(v(mod)));
    }

    public static void modSub(BigNumber a, BigNumber b, BigNumber mod, BigNumber out) {
        // A negative difference wraps: 2 - 5 mod 7 gives 4.
        out.set(v(a).subtract(v(b)).mod(v(mod)));
    }

    public static void modMul(BigNumber a, BigNumber b, BigNumber mod, BigNumber scratch, BigNumber carry,
                              int selector, BigNumber out) {
        out.set(v(a).multiply(v(b)).mod(v(mod)));
    }

    /** out = a / b mod p. */
    public static void modDivide(BigNumber a, BigNumber b, BigNumber mod, BigNumber out) {
        BigInteger p = v(mod);
        // modInverse throws ArithmeticException when b shares a factor with p, including when b is
        // 0.
        out.set(v(a).multiply(v(b).modInverse(p)).mod(p));
    }

    public static boolean isZeroMod(BigNumber a, BigNumber mod) {
        return v(a).mod(v(mod)).signum() == 0;
    }

    /** Plain comparison of a and b: -1, 0 or 1. */
    public static int compareMod(BigNumber a, BigNumber b, BigNumber mod) {
        return v(a).compareTo(v(b));
    }

    public static byte[] toBytes(BigNumber a, int len) {
        // Keeps the low len bytes of the two's-complement form and pads with zeros on the left.
        // 255 becomes {0x00, 0xFF}, so len 1 gives {0xFF} with the sign byte dropped, and len 3
        // gives {0, 0, 0xFF}.
        byte[] t = v(a).toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(len, t.length);
        System.arraycopy(t, t.length - n, out, len - n, n);
        return out;
    }

    /** True when (x, y) lies on y^2 = x^3 + ax + b over GF(p). */
    public static boolean verifyEd(BigNumber x, BigNumber y, BigNumber a, BigNumber b, BigNumber p, int selector) {
        BigInteger m = v(p), xx = v(x);
        // Reduction happens once at the end, which is enough because only the residue of the
        // difference matters.
        return v(y).pow(2).subtract(xx.pow(3)).subtract(v(a).multiply(xx)).subtract(v(b)).mod(m).signum() == 0;
    }

    /** True when (x, y) lies on y^2 + xy = x^3 + ax^2 + b over GF(2^m). */
    public static boolean verifyMont(BigNumber x, BigNumber y, BigNumber a, BigNumber b, BigNumber f, int selector) {
        BigInteger m = v(f), xx = v(x), yy = v(y);
        // In GF(2^m) addition is XOR, so both sides are built with xor from reduced terms and
        // compared directly.
        BigInteger left = gfMul(yy, yy, m).xor(gfMul(xx, yy, m));
        BigInteger x2 = gfMul(xx, xx, m);
        BigInteger right = gfMul(x2, xx, m).xor(gfMul(v(a), x2, m)).xor(gfMod(v(b), m));
        return left.equals(right);
    }

    /** (outX, outY) = k * (x, y) over GF(p). */
    public static void ladderStep(BigNumber x, BigNumber y, BigNumber mod, BigNumber a, BigNumber k,
                                  int selector, BigNumber outX, BigNumber outY) {
        BigInteger p = v(mod), ca = v(a);
        // The base coordinates are reduced first so that addP's equals checks see equal points as
        // equal.
        BigInteger[] r = null, q = {v(x).mod(p), v(y).mod(p)};
        BigInteger e = v(k);
        // Scans k from its top bit, doubling and then adding the base when the bit is set. For k =
        // 5 (binary 101), r goes null then P, 2P, 4P and 5P. For k = 0 the loop never runs and r
        // stays null.
        for (int i = e.bitLength() - 1; i >= 0; i--) {
            r = addP(r, r, ca, p);
            if (e.testBit(i)) {
                r = addP(r, q, ca, p);
            }
        }
        store(r, outX, outY);
    }

    /** (outX, outY) = k * (x, y) over GF(2^m). */
    public static void ladderStepWide(BigNumber x, BigNumber y, BigNumber a, BigNumber b, BigNumber mod,
                                      BigNumber k, int selector, BigNumber outX, BigNumber outY) {
        BigInteger f = v(mod), ca = v(a);
        // Reducing the base first lets addB compare coordinates with equals.
        BigInteger[] r = null, q = {gfMod(v(x), f), gfMod(v(y), f)};
        BigInteger e = v(k);
        for (int i = e.bitLength() - 1; i >= 0; i--) {
            r = addB(r, r, ca, f);
            if (e.testBit(i)) {
                r = addB(r, q, ca, f);
            }
        }
        store(r, outX, outY);
    }

    public static void fieldAdd(BigNumber a, BigNumber b, BigNumber mod, BigNumber out) {
        // Addition is XOR of the polynomials, and two reduced inputs give a reduced sum, so no
        // reduction by mod is needed.
        out.set(v(a).xor(v(b)));
    }

    public static void fieldSquare(BigNumber a, BigNumber mod, int selector, BigNumber out) {
        out.set(gfMul(v(a), v(a), v(mod)));
    }

    public static void fieldMultiply(BigNumber a, BigNumber b, BigNumber mod, int selector, BigNumber scratch,
                                     BigNumber out) {
        out.set(gfMul(v(a), v(b), v(mod)));
    }

    public static void fieldDivide(BigNumber a, BigNumber b, BigNumber mod, BigNumber out) {
        BigInteger f = v(mod);
        // gfInv throws ArithmeticException when b reduces to zero.
        out.set(gfMul(v(a), gfInv(v(b), f), f));
    }

    private static void store(BigInteger[] r, BigNumber outX, BigNumber outY) {
        // Infinity, for example from k = 0, is written out as (0, 0).
        if (r == null) {
            outX.set(BigInteger.ZERO);
            outY.set(BigInteger.ZERO);
        } else {
            outX.set(r[0]);
            outY.set(r[1]);
        }
    }

    // affine sum over GF(p); null is the point at infinity
    private static BigInteger[] addP(BigInteger[] s, BigInteger[] t, BigInteger a, BigInteger p) {
        if (s == null) {
            return t;
        }
        if (t == null) {
            return s;
        }
        BigInteger l;
        if (s[0].equals(t[0])) {
            // The same x with a different y means t = -s, and y = 0 means a point of order two;
            // both sums are infinity.
            if (!s[1].equals(t[1]) || s[1].signum() == 0) {
                return null;
            }
            // Doubling uses the tangent slope (3x^2 + a) / 2y.
            l = s[0].pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(s[1].shiftLeft(1).modInverse(p)).mod(p);
        } else {
            // Uses the chord slope (y2 - y1) / (x2 - x1); the x values differ here, so the inverse
            // exists when p is prime.
            l = t[1].subtract(s[1]).multiply(t[0].subtract(s[0]).modInverse(p)).mod(p);
        }
        // x3 = l^2 - x1 - x2, and y3 = l(x1 - x3) - y1.
        BigInteger x = l.pow(2).subtract(s[0]).subtract(t[0]).mod(p);
        return new BigInteger[] {x, l.multiply(s[0].subtract(x)).subtract(s[1]).mod(p)};
    }

    // affine sum over GF(2^m); null is the point at infinity
    private static BigInteger[] addB(BigInteger[] s, BigInteger[] t, BigInteger a, BigInteger f) {
        if (s == null) {
            return t;
        }
        if (t == null) {
            return s;
        }
        BigInteger l, x;
        if (s[0].equals(t[0])) {
            // On this curve the negative of (x, y) is (x, x + y). So the same x with a different y
            // sums to infinity, and a point with x = 0 doubles to infinity.
            if (!s[1].equals(t[1]) || s[0].signum() == 0) {
                return null;
            }
            // Doubling uses l = x + y/x and x3 = l^2 + l + a.
            l = s[0].xor(gfMul(s[1], gfInv(s[0], f), f));
            x = gfMul(l, l, f).xor(l).xor(a);
        } else {
            // Distinct points use l = (y1 + y2)/(x1 + x2) and x3 = l^2 + l + x1 + x2 + a; y3 =
            // l(x1 + x3) + x3 + y1 in both cases.
            l = gfMul(s[1].xor(t[1]), gfInv(s[0].xor(t[0]), f), f);
            x = gfMul(l, l, f).xor(l).xor(s[0]).xor(t[0]).xor(a);
        }
        return new BigInteger[] {x, gfMul(l, s[0].xor(x), f).xor(x).xor(s[1])};
    }

    private static BigInteger gfMod(BigInteger a, BigInteger f) {
        int d = f.bitLength() - 1;
        // XORs in a shifted copy of f to clear the top bit until the degree is below deg f. With f
        // = 1011 (x^3 + x + 1), a = 1000 becomes 0011.
        while (a.bitLength() - 1 >= d) {
            a = a.xor(f.shiftLeft(a.bitLength() - 1 - d));
        }
        return a;
    }

    private static BigInteger gfMul(BigInteger a, BigInteger b, BigInteger f) {
        BigInteger r = BigInteger.ZERO;
        // Carry-less shift-and-XOR product, reduced only once at the end.
        for (int i = b.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (b.testBit(i)) {
                r = r.xor(a);
            }
        }
        return gfMod(r, f);
    }

    // inverse by the extended Euclidean algorithm over GF(2)[x]
    private static BigInteger gfInv(BigInteger a, BigInteger f) {
        // Keeps g1*a = u and g2*a = w modulo f while u shrinks, so once u reaches 1, g1 is the
        // inverse. A zero input has no inverse and throws.
        BigInteger u = gfMod(a, f), w = f, g1 = BigInteger.ONE, g2 = BigInteger.ZERO;
        if (u.signum() == 0) {
            throw new ArithmeticException();
        }
        while (!u.equals(BigInteger.ONE)) {
            int j = u.bitLength() - w.bitLength();
            // Swapping makes u's degree at least w's, so the XOR with w shifted by j clears u's
            // top bit on each pass.
            if (j < 0) {
                BigInteger t = u; u = w; w = t;
                t = g1; g1 = g2; g2 = t;
                j = -j;
            }
            u = u.xor(w.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return gfMod(g1, f);
    }
}
