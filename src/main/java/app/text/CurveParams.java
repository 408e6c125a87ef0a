/*
 * Builds, once at class load, a table of curve domain parameters keyed by small ids, then serves
 * point encoding, point decoding and field reduction from it. Byte arrays are kept in shortest
 * unsigned big-endian form and compared as BigInteger values. Each encode or decode call rebuilds
 * a BouncyCastle prime-field curve from the stored numbers, with paramLevel as its cofactor.
 */
package app.text;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Domain parameters of one short-Weierstrass curve over a prime field, as unsigned big-endian
 * bytes: prime is the field modulus p and order the group order n. The table CURVES is keyed by
 * the curve id that Payload.getCurveId gives: 0, 1 and 2 are the 32-, 48- and 66-byte curves, and
 * 7, 10, 12 and 14 the 20-, 24-, 28- and 32-byte ones. The values come from BouncyCastle, which
 * also encodes and decodes points. 3 and 4 are the RFC 7748 Montgomery curves of key types 3-6
 * (25519 and 448; a is A, b is B and gx, gy the base u, v); their arithmetic runs in CurveMath.
 */
public class CurveParams {
    /**
     * Filled only by the static block, with keys 0 to 4, 7, 10, 12 and 14; each entry's id equals
     * its key.
     */
    public static final Map<Integer, CurveParams> CURVES = new HashMap<Integer, CurveParams>();

    /**
     * Like the other number fields, kept without leading zero bytes, so it can be shorter than
     * getByteSize when its top byte is zero.
     */
    public byte[] prime;
    public byte[] order;
    public byte[] a;
    public byte[] b;
    public byte[] gx;
    public byte[] gy;
    public byte[] seed;
    /** 0x6001: prime field. 0x6002 marks a binary field, whose degree is paramE. */
    public int kind = 0x6001;
    /** Arithmetic selector handed to the field routines, 0x6100..0x610A. */
    public int cofactor;
    /** The curve cofactor h. */
    public int paramLevel = 1;
    public int paramE;
    public int levelIndex;
    /**
     * -1 marks an object that is not a table entry; getCurveId then searches the table.
     */
    public int id = -1;
    public ASN1ObjectIdentifier oid;

    static {
        ASN1ObjectIdentifier[] oids = {SECObjectIdentifiers.secp256r1, SECObjectIdentifiers.secp384r1,
                SECObjectIdentifiers.secp521r1, SECObjectIdentifiers.secp160k1, SECObjectIdentifiers.secp192k1,
                SECObjectIdentifiers.secp224k1, SECObjectIdentifiers.secp256k1};
        int[] ids = {0, 1, 2, 7, 10, 12, 14};
        for (int i = 0; i < ids.length; i++) {
            X9ECParameters x9 = SECNamedCurves.getByOID(oids[i]);
            ECCurve c = x9.getCurve();
            // Affine coordinates are read from the normalized generator.
            ECPoint g = x9.getG().normalize();
            CurveParams params = new CurveParams(c.getField().getCharacteristic().toByteArray(),
                    c.getA().toBigInteger().toByteArray(), c.getB().toBigInteger().toByteArray(),
                    g.getAffineXCoord().toBigInteger().toByteArray(),
                    g.getAffineYCoord().toBigInteger().toByteArray(), x9.getN().toByteArray(), x9.getSeed());
            params.id = ids[i];
            params.oid = oids[i];
            params.levelIndex = ids[i];
            // The seven SEC entries get 0x6100 to 0x6106 in array order.
            params.cofactor = 0x6100 + i;
            params.paramLevel = x9.getH().intValue();
            CURVES.put(ids[i], params);
        }
        String[][] montgomery = {
                {"7fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffed", "76d06", "1", "9",
                        "20ae19a1b8a086b4e01edd2c7748d14c923d4d7e6d7c61b229e9c5a27eced3d9",
                        "1000000000000000000000000000000014def9dea2f79cd65812631a5cf5d3ed", "8"},
                {"fffffffffffffffffffffffffffffffffffffffffffffffffffffffe"
                        + "ffffffffffffffffffffffffffffffffffffffffffffffffffffffff", "262a6", "1", "5",
                        "7d235d1295f5b1f66c98ab6e58326fcecbae5d34f55545d060f75dc28df3f6edb8027e2346430d2113"
                        + "12c4b150677af76fd7223d457b5b1a",
                        "3fffffffffffffffffffffffffffffffffffffffffffffffffffffff7cca23e9c44edb49aed636902"
                        + "16cc2728dc58f552378c292ab5844f3", "4"}};
        for (int i = 0; i < montgomery.length; i++) {
            byte[][] v = new byte[7][];
            for (int j = 0; j < 7; j++) {
                // Each hex string parses as a positive number; v[6] is the cofactor, one byte
                // while it stays below 128.
                v[j] = new BigInteger(montgomery[i][j], 16).toByteArray();
            }
            CurveParams params = new CurveParams(v[0], v[1], v[2], v[3], v[4], v[5], null);
            params.id = 3 + i;
            params.levelIndex = 3 + i;
            // Continues after the SEC selectors: 0x6107 for id 3 and 0x6108 for id 4.
            params.cofactor = 0x6100 + ids.length + i;
            // Taken from the last column: 8 for id 3 and 4 for id 4.
            params.paramLevel = v[6][0];
            CURVES.put(params.id, params);
        }
    }

    public CurveParams(byte[] p, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] n, byte[] seed) {
        this.prime = unsigned(p);
        this.a = unsigned(a);
        this.b = unsigned(b);
        this.gx = unsigned(gx);
        this.gy = unsigned(gy);
        this.order = unsigned(n);
        this.seed = seed;
    }

    private static byte[] unsigned(byte[] v) {
        if (v == null) {
            return null;
        }
        // BigInteger(1, v) reads v as unsigned, and toByteArray may add a zero sign byte that the
        // next step removes: {0xFF} becomes {0x00, 0xFF}, trimmed back to {0xFF}. An empty array
        // reads as zero and yields {0x00}.
        byte[] t = new BigInteger(1, v).toByteArray();
        if (t.length > 1 && t[0] == 0) {
            byte[] s = new byte[t.length - 1];
            System.arraycopy(t, 1, s, 0, s.length);
            return s;
        }
        return t;
    }

    private static BigInteger num(byte[] v) {
        return new BigInteger(1, v);
    }

    /** The table id of the curve with these values, or -1. */
    public int getCurveId() {
        // Table entries answer at once; objects built elsewhere fall through to the search.
        if (id >= 0) {
            return id;
        }
        for (CurveParams c : CURVES.values()) {
            // Compared by value, so leading zero bytes do not matter; seed and the selector fields
            // are ignored.
            if (num(c.prime).equals(num(prime)) && num(c.a).equals(num(a)) && num(c.b).equals(num(b))
                    && num(c.gx).equals(num(gx)) && num(c.gy).equals(num(gy))
                    && num(c.order).equals(num(order))) {
                return c.id;
            }
        }
        return -1;
    }

    /** Byte length of one coordinate. */
    public int getByteSize() {
        // Rounds the bit length up to whole bytes: a 521-bit prime gives (521 + 7) >>> 3 = 66.
        return (bitLength(prime) + 7) >>> 3;
    }

    public static int bitLength(byte[] v) {
        return num(v).bitLength();
    }

    /** Loads the bytes as an unsigned number and reduces it modulo mod. */
    public static void decodeInto(byte[] data, BigNumber mod, BigNumber out) {
        // The bytes are read as unsigned and BigInteger.mod is never negative, so the result lies
        // in 0 to mod - 1; {0x01, 0x00} (256) modulo 255 stores 1.
        out.set(num(data).mod(mod.toBigInteger()));
    }

    private ECCurve curve() {
        return new ECCurve.Fp(num(prime), num(a), num(b), num(order), BigInteger.valueOf(paramLevel));
    }

    /**
     * Decodes an encoded point (uncompressed or compressed form) at data[off..off+len) into its
     * coordinates, each curve.getByteSize() bytes long.
     */
    public static void splitSigned(byte[] data, int off, int len, CurveParams curve, byte[][] x, byte[][] y) {
        byte[] encoded = new byte[len];
        System.arraycopy(data, off, encoded, 0, len);
        // decodePoint reads the leading format byte and throws IllegalArgumentException for an
        // invalid encoding or a point off the curve.
        ECPoint point = curve.curve().decodePoint(encoded).normalize();
        // Results go out through the first slot of each array, so callers pass arrays of length at
        // least one.
        x[0] = point.getAffineXCoord().getEncoded();
        y[0] = point.getAffineYCoord().getEncoded();
    }

    /**
     * Encodes the point (x, y) in compressed form when compressed is set, else uncompressed. The
     * last flag is false at every caller and is not used.
     */
    public static byte[] encodeSigned(byte[] x, byte[] y, CurveParams curve, boolean compressed, boolean unused) {
        // For a 32-byte curve the compressed form is 33 bytes (prefix 0x02 or 0x03) and the
        // uncompressed form 65 bytes (prefix 0x04).
        return curve.curve().createPoint(num(x), num(y)).getEncoded(compressed);
    }
}
