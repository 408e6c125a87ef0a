/*
 * Passes the encoded bytes to X509EncodedKeySpec; params is accepted but not stored.
 */
package app.text;

import java.security.spec.X509EncodedKeySpec;

/** An encoded public key; the key size code is not needed by the key factory. */
public class X509KeySpec extends X509EncodedKeySpec {
    public X509KeySpec(byte[] encoded, PublicParams params) {
        super(encoded);
    }
}
