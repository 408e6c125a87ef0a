package app.text;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J11 component: BlockCipher looks its cipher up by a hidden name in its constructor, so the
 * component (and CcmCipher, which builds one) ends in the code's own error 101 there.
 */
public class BlockCipherComponentTest {
    @Test
    public void constructorEndsInHiddenCipherLookup() {
        try {
            new BlockCipher(null, new Object());
            fail();
        } catch (CryptoException e) {
            assertEquals(101, e.code);
        }
        // CcmCipher's JWE encrypt (default header: CBC-HMAC, 32-byte key) builds one and ends there.
        try {
            new CcmCipher().encrypt(new byte[32], new byte[1], new CipherParams2());
            fail();
        } catch (CryptoException e) {
            assertEquals(101, e.code);
        }
    }
}
