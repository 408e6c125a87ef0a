package app.text;

import java.security.spec.PKCS8EncodedKeySpec;

/** An encoded private key; the key size code is not needed by the key factory. */
public class Pkcs8KeySpec extends PKCS8EncodedKeySpec {
    public Pkcs8KeySpec(byte[] encoded, PublicParams params) {
        super(encoded);
    }
}
