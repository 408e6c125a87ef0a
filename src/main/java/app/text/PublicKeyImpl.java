package app.text;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/** Public counterpart of PrivateKeyImpl: a raw 25519/448 public key with its key size code. */
public class PublicKeyImpl implements PublicKey {

    public PublicParams params;
    public byte[] encoded;

    public PublicKeyImpl(byte[] encoded, PublicParams params) {
        this.encoded = encoded;
        this.params = params;
    }

    @Override
    public String getAlgorithm() {
        return DnNode.KIND_NAME_FOUR;
    }

    /** SubjectPublicKeyInfo of the key. */
    @Override
    public byte[] getEncoded() {
        try {
            return new SubjectPublicKeyInfo(KeyEncoding.algorithmOf(Payload.typeNameOf(params.size)), encoded)
                    .getEncoded();
        } catch (IOException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public String getFormat() {
        return "X.509";
    }
}
