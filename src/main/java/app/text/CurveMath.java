/*
 * Performs Ed25519 and Ed448 point and scalar arithmetic with plain BigInteger formulas, moving
 * values in and out of the callers' limb holders on every call. Each public method unpacks its
 * inputs to affine coordinates or integers, computes on the Edwards instance for its curve, and
 * packs the result back. Results are always written with z = 1, so holders can be passed between
 * methods freely. X25519 and X448 go straight to the library.
 */
package app.text;

import java.math.BigInteger;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc7748.X448;

/**
 * RFC 8032 and RFC 7748 primitives. Edwards points are affine (x, y) pairs computed with
 * java.math.BigInteger and kept in the engines' holders: a DigestSet or PointHolder holds
 * edwards25519 coordinates as ten 26-bit limbs per SuiteParams; a HashState, ProjectivePoint or
 * PrecomputedPoint holds edwards448 coordinates as sixteen 28-bit limbs (x, y, z with z = 1).
 * Ed448 scalars are int[14] little-endian words. X25519 and X448 are BouncyCastle's.
 */
public class CurveMath {

    /**
     * One twisted Edwards curve a*x^2 + y^2 = 1 + d*x^2*y^2 over the prime p, with its base point
     * (bx, by), its group order and its encoded length in bytes.
     */
    private static final class Edwards {
        final BigInteger p, d, a, order, bx, by;
        final int bytes;

        Edwards(BigInteger p, BigInteger d, BigInteger a, BigInteger order, BigInteger by, int bytes, BigInteger bx) {
            // d is reduced here because it is passed in negative. The argument order puts by
            // before bytes and bx last.
            this.p = p; this.d = d.mod(p); this.a = a; this.order = order; this.by = by; this.bytes = bytes;
            this.bx = bx;
        }

        BigInteger[] add(BigInteger[] s, BigInteger[] t) {
            BigInteger xx = s[0].multiply(t[0]), yy = s[1].multiply(t[1]);
            BigInteger e = d.multiply(xx).multiply(yy).mod(p);
            // Unified affine addition: x3 = (x1*y2 + y1*x2) / (1 + d*x1*x2*y1*y2) and y3 = (y1*y2
            // - a*x1*x2) / (1 - d*x1*x2*y1*y2). The same formula doubles a point, at the cost of
            // two modular inverses per call.
            BigInteger x = s[0].multiply(t[1]).add(s[1].multiply(t[0])).multiply(BigInteger.ONE.add(e).modInverse(p));
            BigInteger y = yy.subtract(a.multiply(xx)).multiply(BigInteger.ONE.subtract(e).modInverse(p));
            return new BigInteger[] {x.mod(p), y.mod(p)};
        }

        BigInteger[] mul(BigInteger k, BigInteger[] q) {
            BigInteger[][] r = {{BigInteger.ZERO, BigInteger.ONE}, q};
            // Montgomery ladder that keeps r[1] = r[0] + q, starting from the neutral point (0,
            // 1), and runs at least 8*bytes steps whatever the scalar. For k = 3 the leading zero
            // bits leave r = (O, q). Bit 1 then gives (q, 2q) and bit 0 gives (3q, 4q), so 3q is
            // returned.
            for (int i = Math.max(8 * bytes, k.bitLength()) - 1; i >= 0; i--) {
                int b = k.shiftRight(i).intValue() & 1;
                r[1 - b] = add(r[0], r[1]);
                r[b] = add(r[b], r[b]);
            }
            return r[0];
        }

        BigInteger[] base() {
            return new BigInteger[] {bx, by};
        }

        byte[] encode(BigInteger[] q) {
            byte[] out = littleEndian(q[1], bytes);
            // y fills the low bits and the top bit of the last byte carries x's parity. y is below
            // p, which leaves that bit free in both encodings.
            out[bytes - 1] |= (byte) (q[0].testBit(0) ? 0x80 : 0);
            return out;
        }

        BigInteger[] decode(byte[] data) {
            byte[] t = new byte[bytes];
            System.arraycopy(data, 0, t, 0, bytes);
            boolean sign = (t[bytes - 1] & 0x80) != 0;
            t[bytes - 1] &= 0x7F;
            BigInteger y = fromLittleEndian(t, bytes);
            // A y value at or above p is rejected rather than reduced.
            if (y.compareTo(p) >= 0) {
                return null;
            }
            BigInteger yy = y.multiply(y);
            BigInteger den = d.multiply(yy).subtract(a).mod(p);
            // Solves the curve equation for x^2 = (y^2 - 1) / (d*y^2 - a).
            BigInteger u = yy.subtract(BigInteger.ONE).multiply(den.modInverse(p)).mod(p);
            BigInteger x = sqrt(u);
            // Also rejects x = 0 with the sign bit set, since 0 has no odd root to choose.
            if (x == null || (x.signum() == 0 && sign)) {
                return null;
            }
            // Because p is odd, p - x has the opposite parity to x.
            if (x.testBit(0) != sign) {
                x = p.subtract(x);
            }
            return new BigInteger[] {x, y};
        }

        BigInteger sqrt(BigInteger u) {
            // When p = 3 mod 4, as for P448, the root is u^((p+1)/4).
            if (p.testBit(1)) {
                BigInteger x = u.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
                return x.multiply(x).mod(p).equals(u) ? x : null;
            }
            // Otherwise, as for P25519 where p = 5 mod 8, u^((p+3)/8) is a root of u or of -u. In
            // the second case, multiplying by 2^((p-1)/4), a square root of -1, corrects it; null
            // means u has no root.
            BigInteger x = u.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p);
            if (x.multiply(x).mod(p).equals(u)) {
                return x;
            }
            x = x.multiply(BigInteger.TWO.modPow(p.subtract(BigInteger.ONE).shiftRight(2), p)).mod(p);
            return x.multiply(x).mod(p).equals(u) ? x : null;
        }
    }

    private static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224))
            .subtract(BigInteger.ONE);

    private static final Edwards ED25519;
    private static final Edwards ED448 = new Edwards(P448, BigInteger.valueOf(-39081), BigInteger.ONE,
            BigInteger.ONE.shiftLeft(446).subtract(new BigInteger(
                    "13818066809895115352007386748515426880336692474882178609894547503885")),
            new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876"
                    + "003536878655418784733982303233503462500531545062832660"), 57,
            new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032"
                    + "909029192869357953282578032075146446173674602635247710"));

    static {
        // Sets d = -121665/121666 and base y = 4/5, both modulo p.
        BigInteger d = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519));
        BigInteger by = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25519)).mod(P25519);
        // A temporary curve with bx = 0, used only to decode by's encoding. That encoding's sign
        // bit is clear, so decode returns the even root, which becomes the base x.
        Edwards e = new Edwards(P25519, d, BigInteger.ONE.negate(),
                BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493")), by, 32,
                BigInteger.ZERO);
        byte[] enc = littleEndian(by, 32);
        ED25519 = new Edwards(P25519, d, BigInteger.ONE.negate(), e.order, by, 32, e.decode(enc)[0]);
    }

    static byte[] littleEndian(BigInteger v, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            // byteValue keeps the low 8 bits, so any bits beyond len bytes are dropped.
            out[i] = v.shiftRight(8 * i).byteValue();
        }
        return out;
    }

    static BigInteger fromLittleEndian(byte[] b, int len) {
        byte[] t = new byte[len];
        for (int i = 0; i < len; i++) {
            // Reverses the bytes into big-endian order and reads them unsigned; only b[0..len) is
            // used.
            t[len - 1 - i] = b[i];
        }
        return new BigInteger(1, t);
    }

    // limb storage

    private static void put(SuiteParams s, BigInteger v) {
        int[] l = new int[10];
        for (int i = 0; i < 10; i++) {
            // Ten 26-bit limbs cover 260 bits, enough for values below 2^255. Limb 0 goes to id
            // and limb 9 to rank.
            l[i] = v.shiftRight(26 * i).intValue() & 0x3FFFFFF;
        }
        s.id = l[0]; s.code = l[1]; s.keyLength = l[2]; s.macLength = l[3]; s.ivLength = l[4];
        s.blockLength = l[5]; s.hashLength = l[6]; s.flags = l[7]; s.mode = l[8]; s.rank = l[9];
    }

    private static BigInteger get(SuiteParams s) {
        int[] l = {s.id, s.code, s.keyLength, s.macLength, s.ivLength, s.blockLength, s.hashLength, s.flags,
                s.mode, s.rank};
        BigInteger v = BigInteger.ZERO;
        for (int i = 9; i >= 0; i--) {
            v = v.shiftLeft(26).or(BigInteger.valueOf(l[i]));
        }
        return v;
    }

    private static void put(int[] limbs, BigInteger v) {
        for (int i = 0; i < limbs.length; i++) {
            // Stores 28-bit limbs, lowest first; sixteen of them give the 448 bits an edwards448
            // coordinate needs.
            limbs[i] = v.shiftRight(28 * i).intValue() & 0xFFFFFFF;
        }
    }

    private static BigInteger get(int[] limbs) {
        BigInteger v = BigInteger.ZERO;
        for (int i = limbs.length - 1; i >= 0; i--) {
            v = v.shiftLeft(28).or(BigInteger.valueOf(limbs[i]));
        }
        return v;
    }

    private static void put(DigestSet h, BigInteger[] q) {
        put(h.hashA, q[0]);
        put(h.hashB, q[1]);
        put(h.hashC, BigInteger.ONE);
        // The fourth coordinate is x*y, the extended coordinate when z = 1.
        put(h.hashD, q[0].multiply(q[1]).mod(P25519));
    }

    private static BigInteger[] get(DigestSet h) {
        // Reads only x and y, so it relies on hashC being 1, as put leaves it.
        return new BigInteger[] {get(h.hashA), get(h.hashB)};
    }

    private static void put(HashState h, BigInteger[] q) {
        put(h.buffer0, q[0]);
        put(h.buffer1, q[1]);
        put(h.buffer2, BigInteger.ONE);
    }

    private static BigInteger[] get(HashState h) {
        // Likewise relies on buffer2 being 1.
        return new BigInteger[] {get(h.buffer0), get(h.buffer1)};
    }

    private static void put(ProjectivePoint h, BigInteger[] q) {
        put(h.x, q[0]);
        put(h.y, q[1]);
        put(h.z, BigInteger.ONE);
    }

    private static BigInteger[] get(ProjectivePoint h) {
        // Divides by z, so any projective form is accepted.
        BigInteger zi = get(h.z).modInverse(P448);
        return new BigInteger[] {get(h.x).multiply(zi).mod(P448), get(h.y).multiply(zi).mod(P448)};
    }

    private static BigInteger words(int[] w) {
        BigInteger v = BigInteger.ZERO;
        for (int i = w.length - 1; i >= 0; i--) {
            // Words are unsigned and least significant first; words(w, v) stores only the low 32 *
            // w.length bits.
            v = v.shiftLeft(32).or(BigInteger.valueOf(w[i] & 0xFFFFFFFFL));
        }
        return v;
    }

    private static void words(int[] w, BigInteger v) {
        for (int i = 0; i < w.length; i++) {
            w[i] = v.shiftRight(32 * i).intValue();
        }
    }

    // Ed25519

    /** Decodes an encoded edwards25519 point; false when it is not a point. */
    public static boolean decodePoint(DigestSet out, byte[] encoded) {
        BigInteger[] q = ED25519.decode(encoded);
        if (q == null) {
            return false;
        }
        put(out, q);
        return true;
    }

    /** out = [s]B - [k]A, with k and s read as 32-byte little-endian scalars. */
    public static void scalarMulAdd(PointHolder out, byte[] k, DigestSet a, byte[] s) {
        BigInteger[] ka = ED25519.mul(fromLittleEndian(k, 32), get(a));
        BigInteger[] r = ED25519.add(ED25519.mul(fromLittleEndian(s, 32), ED25519.base()),
                new BigInteger[] {P25519.subtract(ka[0]).mod(P25519), ka[1]});
        put(out.codeTree, r[0]);
        put(out.distanceTree, r[1]);
        put(out.lengthTree, BigInteger.ONE);
    }

    public static void encodePoint(byte[] out, PointHolder q) {
        // Divides by the z held in lengthTree, so holders with any z encode correctly.
        BigInteger zi = get(q.lengthTree).modInverse(P25519);
        byte[] enc = ED25519.encode(new BigInteger[] {get(q.codeTree).multiply(zi).mod(P25519),
                get(q.distanceTree).multiply(zi).mod(P25519)});
        System.arraycopy(enc, 0, out, 0, 32);
    }

    /** out = [k]B, with k read as a 32-byte little-endian scalar. */
    public static void scalarMultBase(DigestSet out, byte[] k) {
        put(out, ED25519.mul(fromLittleEndian(k, 32), ED25519.base()));
    }

    /** Writes the 32-byte encoding of the point to out[0..32). */
    public static void encodeSetPoint(byte[] out, DigestSet q) {
        System.arraycopy(ED25519.encode(get(q)), 0, out, 0, 32);
    }

    /** Reduces a 64-byte little-endian value modulo the group order into bytes 0..31. */
    public static void reduceScalar(byte[] s) {
        byte[] r = littleEndian(fromLittleEndian(s, 64).mod(ED25519.order), 32);
        // s must hold at least 64 bytes; after the call, bytes 32 onward are zero.
        java.util.Arrays.fill(s, (byte) 0);
        System.arraycopy(r, 0, s, 0, 32);
    }

    /** out[off..off+32) = (a * b + c) mod L, each input read as 32 little-endian bytes. */
    public static void mulAddScalars(byte[] out, int off, byte[] a, byte[] b, byte[] c) {
        BigInteger r = fromLittleEndian(a, 32).multiply(fromLittleEndian(b, 32)).add(fromLittleEndian(c, 32))
                .mod(ED25519.order);
        System.arraycopy(littleEndian(r, 32), 0, out, off, 32);
    }

    // Ed448

    /** Decodes the edwards448 point encoded in data[0..57); false when it is not a point. */
    public static boolean decodeFieldEl(HashState out, byte[] data) {
        BigInteger[] q = ED448.decode(data);
        if (q == null) {
            return false;
        }
        put(out, q);
        return true;
    }

    /**
     * Reads 56 little-endian bytes into 14 words; returns 0 when the value is not below the group
     * order, 1 otherwise.
     */
    public static int decodeLimbs(int[] out, byte[] data) {
        BigInteger v = fromLittleEndian(data, 56);
        // out receives the value even when it is too large, and only the result reports that. 56
        // bytes fill the 14 words exactly.
        words(out, v);
        return v.compareTo(ED448.order) < 0 ? 1 : 0;
    }

    /** out = data[0..len) as a little-endian value, reduced modulo the group order. */
    public static void loadLimbs(int[] out, byte[] data, int len) {
        // The reduced value is below the order, so it fits in 14 words whatever len is.
        words(out, fromLittleEndian(data, len).mod(ED448.order));
    }

    /** out = [s]B, using the low bits of s. */
    public static void setScalar(ProjectivePoint out, int[] s, int bits) {
        // With bits = 446, for example, only the low 446 bits of s are multiplied.
        put(out, ED448.mul(words(s).mod(BigInteger.ONE.shiftLeft(bits)), ED448.base()));
    }

    public static void loadPoint(ProjectivePoint out, HashState q) {
        // HashState is read as affine, so this copies x and y and sets z = 1.
        put(out, get(q));
    }

    /** q = [k]q. */
    public static void scalarMultPoint(ProjectivePoint q, int[] k) {
        put(q, ED448.mul(words(k), get(q)));
    }

    public static void precompute(PrecomputedPoint out, ProjectivePoint q) {
        // The point is brought to affine first because only x and y are stored.
        BigInteger[] v = get(q);
        put(out.x, v[0]);
        put(out.y, v[1]);
    }

    /** q = q + t. */
    public static void addPrecomputed(ProjectivePoint q, PrecomputedPoint t) {
        put(q, ED448.add(get(q), new BigInteger[] {get(t.x), get(t.y)}));
    }

    /** Brings the point to z = 1. */
    public static void normalizeWork(ProjectivePoint q) {
        // get divides by z and put writes z = 1.
        put(q, get(q));
    }

    public static boolean equalLimbs(ProjectivePoint q, ProjectivePoint t) {
        // The points are compared after division by z, so two forms of the same point compare
        // equal.
        BigInteger[] a = get(q), b = get(t);
        return a[0].equals(b[0]) && a[1].equals(b[1]);
    }

    /** out = [k]B. */
    public static void storeHashLimbs(HashState out, int[] k) {
        put(out, ED448.mul(words(k), ED448.base()));
    }

    /** Writes the 57-byte encoding of the point to out[0..57). */
    public static void storeHash(byte[] out, HashState q) {
        System.arraycopy(ED448.encode(get(q)), 0, out, 0, 57);
    }

    /** r = (r + k * s) mod L; the lengths are word counts and the last argument is not used. */
    public static void mulLimbs(int[] r, int rLen, int[] k, int kLen, int[] s, int sLen, int unused) {
        // r's old value is the addend; the result is below the order, so 14 words hold it.
        words(r, words(r).add(words(k).multiply(words(s))).mod(ED448.order));
    }

    /** Writes the words of v as len little-endian bytes. */
    public static void storeBytes(byte[] out, int[] v, int len) {
        // For example, 14 words with len 57 give 56 value bytes and a zero top byte; a shorter len
        // drops the high bytes.
        System.arraycopy(littleEndian(words(v), len), 0, out, 0, len);
    }

    // X25519 / X448

    public static void scalarMult25519(byte[] k, byte[] u, byte[] out) {
        // Scalar, u-coordinate and output are each used from offset 0 and are 32 bytes each under
        // RFC 7748.
        X25519.scalarMult(k, 0, u, 0, out, 0);
    }

    public static void scalarMult448(byte[] k, byte[] u, byte[] out) {
        // Same as above, with 56-byte values for X448.
        X448.scalarMult(k, 0, u, 0, out, 0);
    }
}
