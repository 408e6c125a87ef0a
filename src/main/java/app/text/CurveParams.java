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
 * also encodes and decodes points.
 */
public class CurveParams {
    public static final Map<Integer, CurveParams> CURVES = new HashMap<Integer, CurveParams>();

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
            ECPoint g = x9.getG().normalize();
            CurveParams params = new CurveParams(c.getField().getCharacteristic().toByteArray(),
                    c.getA().toBigInteger().toByteArray(), c.getB().toBigInteger().toByteArray(),
                    g.getAffineXCoord().toBigInteger().toByteArray(),
                    g.getAffineYCoord().toBigInteger().toByteArray(), x9.getN().toByteArray(), x9.getSeed());
            params.id = ids[i];
            params.oid = oids[i];
            params.levelIndex = ids[i];
            params.cofactor = 0x6100 + i;
            params.paramLevel = x9.getH().intValue();
            CURVES.put(ids[i], params);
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
        if (id >= 0) {
            return id;
        }
        for (CurveParams c : CURVES.values()) {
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
        return (bitLength(prime) + 7) >>> 3;
    }

    public static int bitLength(byte[] v) {
        return num(v).bitLength();
    }

    /** Loads the bytes as an unsigned number and reduces it modulo mod. */
    public static void decodeInto(byte[] data, BigNumber mod, BigNumber out) {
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
        ECPoint point = curve.curve().decodePoint(encoded).normalize();
        x[0] = point.getAffineXCoord().getEncoded();
        y[0] = point.getAffineYCoord().getEncoded();
    }

    /**
     * Encodes the point (x, y) in compressed form when compressed is set, else uncompressed. The
     * last flag is false at every caller and is not used.
     */
    public static byte[] encodeSigned(byte[] x, byte[] y, CurveParams curve, boolean compressed, boolean unused) {
        return curve.curve().createPoint(num(x), num(y)).getEncoded(compressed);
    }
}
