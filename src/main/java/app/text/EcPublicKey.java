/*
 * Wraps an elliptic-curve public point with its curve parameters and curve name as a java.security
 * ECPublicKey. getW and getParams return the stored objects, and equals and hashCode use the
 * affine coordinates and the curve name. getEncoded builds a Payload for the named curve from both
 * coordinates and wraps that encoding together with the curve name.
 */
package app.text;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class EcPublicKey implements ECPublicKey {
    public ECPoint point;
    public ECParameterSpec params;
    public String curveName;

    public EcPublicKey(BigInteger x, BigInteger y, ECParameterSpec ps,
                       String name) {
        point = new ECPoint(x, y);
        params = ps;
        curveName = name;
    }

    public String getFormat() {
        return "";
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public ECPoint getW() {
        return point;
    }

    /**
     * params is not compared, so keys with the same point and curve name are equal even if their
     * parameter specs differ.
     */
    public boolean equals(Object anObject) {
        if (!(anObject instanceof EcPublicKey)) return false;
        EcPublicKey key = (EcPublicKey)anObject;
        return point.getAffineX().equals(key.point.getAffineX())
                && point.getAffineY().equals(key.point.getAffineY())
                && curveName.equals(key.curveName);
    }

    public byte[] getEncoded() {
        Payload payload = new Payload();
        payload.setType(curveName);
        // Each coordinate is resized to the curve's byte size from getSizeBytes, so both halves of
        // the encoding have a fixed width.
        byte[] xBytes = point.getAffineX().toByteArray();
        int length = payload.getSizeBytes();
        xBytes = Payload.resizeBytes(xBytes, length);
        payload.encodedA = xBytes;
        xBytes = point.getAffineY().toByteArray();
        int yLength = payload.getSizeBytes();
        xBytes = Payload.resizeBytes(xBytes, yLength);
        payload.encodedB = xBytes;
        xBytes = payload.encodeKey(false);
        NamedDataEncoder encoder = new NamedDataEncoder();
        encoder.oid = curveName;
        encoder.txt = xBytes;
        return encoder.toByteArray();
    }

    public int hashCode() {
        // Hashes the same fields that equals compares, so equal keys give the same hash code.
        return (point.getAffineX().hashCode() * 31 + point.getAffineY().hashCode()) * 31
                + curveName.hashCode();
    }

    public String getAlgorithm() {
        return KeyAlgorithms.EC;
    }
}
