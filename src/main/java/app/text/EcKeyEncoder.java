/*
 * Builds the DER bytes of a PKCS#8 EC private key from the payload, naming the curve by its OID
 * both in the outer algorithm identifier and inside the ECPrivateKey.
 */
package app.text;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Encodes the EC private key in payload (scalar in publicKey, point in encodedA/encodedB) as a
 * PKCS#8 PrivateKeyInfo around an RFC 5915 ECPrivateKey on the payload's named curve.
 */
public class EcKeyEncoder {
    public Payload payload;

    public byte[] encode() {
        CurveParams curve = payload.getCurveParams();
        try {
            // The scalar bytes are read as unsigned, and the order's bit length sets the fixed
            // width at which the private key octets are written.
            ECPrivateKey key = new ECPrivateKey(CurveParams.bitLength(curve.order),
                    new BigInteger(1, payload.publicKey), new DERBitString(payload.encodeKey(false)), curve.oid);
            return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, curve.oid), key)
                    .getEncoded();
        } catch (IOException e) {
            // The checked IOException from getEncoded becomes the unchecked CryptoException.
            throw new CryptoException(e);
        }
    }
}
