/*
 * Presents a secret value and its public counterpart as a java.security.PrivateKey whose encoded
 * form is built by KeyEncoding and labelled from the size held in params.
 */
package app.text;

import java.security.PrivateKey;

public class PrivateKeyImpl implements PrivateKey {

    public PublicParams params;
    public byte[] secret, publicPart;

    public PrivateKeyImpl(byte[] secret, byte[] publicPart, String tag, PublicParams params) {
        this.params = params;
        this.secret = secret;
        this.publicPart = publicPart;
    }

    @Override
    public String getAlgorithm() {
        return DnNode.KIND_NAME_FOUR;
    }

    @Override
    public byte[] getEncoded() {
        KeyEncoding encoding = new KeyEncoding();
        // The label comes from params.size, so params must be non-null when getEncoded is called.
        encoding.label = Payload.typeNameOf(params.size);
        encoding.checksum = secret;
        encoding.extra = publicPart;
        return encoding.toByteArray();
    }

    @Override
    public String getFormat() {
        return "";
    }

}
