/*
 * Wraps BouncyCastle's GOST R 34.11-94 digest as a BcDigest with 256 as its size in bits.
 */
package app.text;

import org.bouncycastle.crypto.digests.GOST3411Digest;

/** GOST R 34.11-94 over BouncyCastle's lightweight digest; the JDK lacks it. */
public class GostDigest extends BcDigest {
    public GostDigest() {
        super(new GOST3411Digest(), 256);
    }
}
