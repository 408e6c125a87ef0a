/*
 * Wraps BouncyCastle's RIPEMD160Digest in BcDigest with a 160-bit output length.
 */
package app.text;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

/** RIPEMD-160 over BouncyCastle's lightweight digest; the JDK lacks it. */
public class Ripemd160Digest extends BcDigest {
    public Ripemd160Digest() {
        super(new RIPEMD160Digest(), 160);
    }
}
