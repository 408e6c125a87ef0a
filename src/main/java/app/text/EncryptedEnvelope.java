/*
 * Reads and writes the DER SEQUENCE of a PKCS#8 private key with BouncyCastle, mapping its first
 * three elements onto version, header and body and keeping the [1] element whole. parse fills the
 * fields from bytes, and encode rebuilds the sequence from them. Any element that is neither one
 * of the first three nor tagged [1] is not kept and is not written back.
 */
package app.text;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * A PKCS#8 private key info: version, key algorithm, private key octets and the optional [1]
 * public key (kept as its whole encoded element in mac). PrivateKeyInfo names the same structure.
 */
public class EncryptedEnvelope {
    public IntegerElement version = new IntegerElement();
    public AlgorithmIdentifier header = new AlgorithmIdentifier();
    public OctetStringEncoder body = new OctetStringEncoder();
    public byte[] mac = null;

    public void parse(byte[] encoded) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(encoded);
            // intValueExact throws when the version does not fit an int, and that surfaces as the
            // CryptoException below.
            version.value = ASN1Integer.getInstance(seq.getObjectAt(0)).intValueExact();
            // The algorithm element is encoded on its own so that AlgorithmIdentifier can parse it
            // from offset 0.
            header.parse(seq.getObjectAt(1).toASN1Primitive().getEncoded(), 0);
            body.content = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
            for (int i = 3; i < seq.size(); i++) {
                ASN1Primitive item = seq.getObjectAt(i).toASN1Primitive();
                // Only context tag 1 is kept, and a later [1] overwrites an earlier one.
                if (item instanceof ASN1TaggedObject && ((ASN1TaggedObject) item).getTagNo() == 1) mac = item.getEncoded();
            }
        } catch (Exception e) {
            // Every failure, including a sequence shorter than three elements, is reported as the
            // same CryptoException.
            throw new CryptoException(e, 500, CryptoException.messageOf(e));
        }
    }

    public byte[] encode() {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(version.value));
            v.add(ASN1Primitive.fromByteArray(header.toByteArray()));
            v.add(new DEROctetString(body.content));
            // A null or empty mac leaves the optional field out, so the sequence then has three
            // elements.
            if (mac != null && mac.length > 0) v.add(ASN1Primitive.fromByteArray(mac));
            return new DERSequence(v).getEncoded();
        } catch (Exception e) {
            throw new CryptoException(e, 500, CryptoException.messageOf(e));
        }
    }
}
