/*
 * Turns a raw curve key into the DER bytes of a PrivateKeyInfo. algorithmOf maps the label to an
 * algorithm identifier. toByteArray wraps the private key in an OCTET STRING and passes it, the
 * identifier and the optional public key to BouncyCastle's PrivateKeyInfo for encoding. All three
 * public fields must be set before toByteArray is called.
 */
package app.text;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * RFC 5958 OneAsymmetricKey of a raw 25519/448 key: label is the key type name (Payload.typeNameOf
 * of types 3..6; RFC 8410 identifiers), checksum the private key and extra the optional public key. Built by
 * BouncyCastle.
 */
public class KeyEncoding {
    public String label;
    public byte[] checksum;
    public byte[] extra;

    /** The algorithm identifier of a type name of Payload types 3..6, or null for any other. */
    public static AlgorithmIdentifier algorithmOf(String label) {
        // Any label other than the four type names leaves oid null, so the method returns null.
        ASN1ObjectIdentifier oid = null;
        if (Payload.TYPE_NAME_3.equals(label)) {
            oid = new ASN1ObjectIdentifier("1.3.101.112");
        } else if (Payload.TYPE_NAME_4.equals(label)) {
            oid = new ASN1ObjectIdentifier("1.3.101.113");
        } else if (Payload.TYPE_NAME_5.equals(label)) {
            oid = new ASN1ObjectIdentifier("1.3.101.110");
        } else if (Payload.TYPE_NAME_6.equals(label)) {
            oid = new ASN1ObjectIdentifier("1.3.101.111");
        }
        return (oid == null) ? null : new AlgorithmIdentifier(oid);
    }

    public byte[] toByteArray() {
        try {
            // Attributes are passed as null, and extra may be null, in which case no public key is
            // encoded.
            return new PrivateKeyInfo(algorithmOf(label), new DEROctetString(checksum), null, extra).getEncoded();
        } catch (IOException e) {
            // An IOException from encoding is rethrown as the unchecked CryptoException, so
            // callers need no throws clause.
            throw new CryptoException(e);
        }
    }
}
