package app.text;

import org.bouncycastle.crypto.digests.MD4Digest;

/** MD4 over BouncyCastle's lightweight digest; the JDK lacks it. */
public class Md4Digest extends BcDigest {
    public Md4Digest() {
        super(new MD4Digest(), 128);
    }
}
