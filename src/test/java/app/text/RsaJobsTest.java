/*
 * Tests LegacyDelegate's RSA: PKCS#1 v1.5 signing and encryption, OAEP both ways, PSS
 * verification, key export and key checks, with the JDK's RSA as the reference. Keys come from the
 * JDK and are copied into CipherParams by params(). Where the code needs random bytes or digests
 * found by name, a test installs DigestJobsTest.HarnessProvider. restoreProvider runs after every
 * test so one test's provider never carries over to the next.
 */
package app.text;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.junit.After;
import org.junit.Test;

/** RSA in pure Java (LegacyDelegate), through the CipherWrapper facade. */
public class RsaJobsTest {

    static final byte[] MSG = "message to sign".getBytes(StandardCharsets.US_ASCII);

    static KeyPair keyPair(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    /** The key as the record LegacyDelegate reads; with crt false only n, e and d. */
    static CipherParams params(KeyPair kp, boolean crt) {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
        CipherParams p = new CipherParams();
        // LegacyDelegate reads n from iv, e from key and d from signature. The CRT branch adds p,
        // q, dP, dQ and qInv in salt, nonce, tag, payload and aad.
        p.iv = IntUtil.toUnsignedBytes(k.getModulus());
        p.key = IntUtil.toUnsignedBytes(k.getPublicExponent());
        p.signature = IntUtil.toUnsignedBytes(k.getPrivateExponent());
        if (crt) {
            p.salt = IntUtil.toUnsignedBytes(k.getPrimeP());
            p.nonce = IntUtil.toUnsignedBytes(k.getPrimeQ());
            p.tag = IntUtil.toUnsignedBytes(k.getPrimeExponentP());
            p.payload = IntUtil.toUnsignedBytes(k.getPrimeExponentQ());
            p.aad = IntUtil.toUnsignedBytes(k.getCrtCoefficient());
        }
        return p;
    }

    @After
    public void restoreProvider() {
        CryptoProvider.setProvider(new DefaultProvider());
    }

    @Test
    public void pkcs1SignatureMatchesJdkAndVerifiesThroughWrapper() throws Exception {
        KeyPair kp = keyPair(1024);
        LegacyDelegate rsa = new LegacyDelegate();
        rsa.setKeyData(params(kp, true));
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(MSG);
        // encodePkcs1Block wraps the hash in the given DigestInfo, pads it and applies the private
        // key. PKCS#1 v1.5 signature padding has no random part, so the result must equal the
        // JDK's SHA1withRSA signature byte for byte.
        byte[] sig = rsa.encodePkcs1Block(hash, LegacyDelegate.sha1DigestInfo);
        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initSign(kp.getPrivate());
        jdk.update(MSG);
        assertArrayEquals(jdk.sign(), sig);

        CipherWrapper w = new CipherWrapper(new LegacyDelegate(), 0);
        // The wrapper gets only n, e and d, and verification needs only n and e.
        w.setParams(params(kp, false));
        // getBlockSize reports the modulus size in bits.
        assertEquals(1024, w.getBlockSize());
        // a null digest name selects the SHA-1 DigestInfo
        assertTrue(w.verifyTag(hash, null, sig, false, -1, true));
        // Flipping one bit in the middle of the signature must make verification fail.
        sig[sig.length / 2] ^= 1;
        assertFalse(w.verifyTag(hash, null, sig, false, -1, true));
    }

    @Test
    public void pkcs1EncryptDecryptBothWaysWithJdk() throws Exception {
        KeyPair kp = keyPair(1024);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        byte[] c = jdk.doFinal(MSG);
        LegacyDelegate rsa = new LegacyDelegate();
        rsa.setKeyData(params(kp, true));
        // A JDK PKCS#1 ciphertext must decrypt to MSG using the delegate's CRT key.
        assertArrayEquals(MSG, rsa.decodeBlock(c, false, null, null, null));

        // Padding needs random bytes, looked up by a hidden name: the harness provider serves them.
        CryptoProvider.setProvider(new DigestJobsTest.HarnessProvider());
        // The padding is random, so the two ciphertexts cannot be compared. Instead, the JDK
        // decrypts ours back to MSG.
        byte[] ours = rsa.encodeBlock(MSG, false, null, null, null);
        jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertArrayEquals(MSG, jdk.doFinal(ours));
    }

    @Test
    public void oaepWithALabelAndTheDefaultDigestBothWaysWithJdk() throws Exception {
        KeyPair kp = keyPair(1024);
        byte[] label = "label".getBytes(StandardCharsets.US_ASCII);
        // SHA-1 with MGF1 over SHA-1 is the default digest pair. The label must be passed to
        // decodeBlock and encodeBlock as well, or the decoding would not match.
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
                new PSource.PSpecified(label));
        Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPPadding");
        jdk.init(Cipher.ENCRYPT_MODE, kp.getPublic(), spec);
        byte[] c = jdk.doFinal(MSG);
        // MGF1's digest and the random seed are looked up by hidden names: the harness provider
        // serves them.
        CryptoProvider.setProvider(new DigestJobsTest.HarnessProvider());
        LegacyDelegate rsa = new LegacyDelegate();
        rsa.setKeyData(params(kp, true));
        assertArrayEquals(MSG, rsa.decodeBlock(c, true, label, null, null));
        jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate(), spec);
        // This is the round trip in the other direction, with the same label and the JDK doing the
        // decrypting.
        assertArrayEquals(MSG, jdk.doFinal(rsa.encodeBlock(MSG, true, label, null, null)));
    }

    @Test
    public void reusedDelegateForgetsTheOldKeysCrtValues() throws Exception {
        KeyPair first = keyPair(1024), second = keyPair(1024);
        LegacyDelegate rsa = new LegacyDelegate();
        rsa.setKeyData(params(first, true));
        // The second record has no CRT values. Decryption with the second key works only if the
        // first key's p, q and CRT exponents were dropped rather than kept alongside the new
        // modulus.
        rsa.setKeyData(params(second, false));
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.ENCRYPT_MODE, second.getPublic());
        assertArrayEquals(MSG, rsa.decodeBlock(jdk.doFinal(MSG), false, null, null, null));
    }

    @Test
    public void keyGenerationExportsTheKeyRecord() throws Exception {
        // A fresh delegate draws primes after reading its public exponent from a hidden string,
        // which ends in the code's own error; the export that follows runs on a loaded key.
        try {
            IntUtil.generateKey(new LegacyDelegate(), true);
            fail();
        } catch (NumberFormatException expected) {
        }
        KeyPair kp = keyPair(1024);
        LegacyDelegate rsa = new LegacyDelegate();
        rsa.setKeyData(params(kp, true));
        // Exporting with false leaves signature, the d field, null.
        CipherParams pub = (CipherParams) IntUtil.generateKey(rsa, false);
        assertNull(pub.signature);
        CipherParams all = (CipherParams) IntUtil.generateKey(rsa, true);
        LegacyDelegate other = new LegacyDelegate();
        // A fresh delegate is loaded with the full export and must decrypt a JDK ciphertext, which
        // proves the exported record carries a working private key.
        other.setKeyData(all);
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        assertArrayEquals(MSG, other.decodeBlock(jdk.doFinal(MSG), false, null, null, null));
    }

    @Test
    public void pssSignatureOfAKeyWithBitLengthOneMod8Verifies() throws Exception {
        // A 1025-bit modulus is one bit past a byte boundary. The PSS encoded message then covers
        // 1024 bits, one byte fewer than the 129-byte signature.
        KeyPair kp = keyPair(1025);
        Signature jdk = Signature.getInstance("RSASSA-PSS");
        // Salt length 20 and trailer field 1 are the parameters the verification call below uses.
        jdk.setParameter(new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1));
        jdk.initSign(kp.getPrivate());
        jdk.update(MSG);
        byte[] sig = jdk.sign();
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(MSG);
        // The digest and MGF1 names are hidden: the harness provider maps them to SHA-1.
        CryptoProvider.setProvider(new DigestJobsTest.HarnessProvider());
        LegacyDelegate rsa = new LegacyDelegate();
        rsa.setKeyData(params(kp, false));
        assertTrue(rsa.verifyPkcs1Block(hash, "sha1", sig, true, "sha1", 20, false));
        // Changing one bit of the hash must make the same signature fail.
        hash[0] ^= 1;
        assertFalse(rsa.verifyPkcs1Block(hash, "sha1", sig, true, "sha1", 20, false));
    }

    @Test
    public void mistakesTheCodeRefuses() throws Exception {
        LegacyDelegate rsa = new LegacyDelegate();
        rsa.checkKeySize = true;
        CipherParams tiny = new CipherParams();
        // n = 2^255 + 1 has 256 bits, which is below the 384-bit minimum enforced while
        // checkKeySize is set.
        tiny.iv = IntUtil.toUnsignedBytes(BigInteger.ONE.shiftLeft(255).add(BigInteger.ONE));
        tiny.key = new byte[] {1, 0, 1};
        try {
            rsa.setKeyData(tiny);
            fail("a 256-bit modulus is below the 384-bit minimum");
        } catch (Exception e) {
            assertTrue(e instanceof CryptoException2);
        }
        // The size check is turned off so the 512-bit key below loads.
        rsa.checkKeySize = false;
        rsa.setKeyData(params(keyPair(512), false));
        try {
            // The SHA-512 DigestInfo with its hash takes 83 bytes. A 512-bit key's block is 64
            // bytes, too small for that plus the padding, so encoding throws.
            rsa.encodePkcs1Block(new byte[64], LegacyDelegate.sha512DigestInfo);
            fail("a SHA-512 DigestInfo does not fit a 512-bit key");
        } catch (CryptoException2 expected) {
        }
        try {
            // An empty CipherParams is refused with CryptoException2 when setKeyData is called,
            // not at a later operation.
            rsa.setKeyData(new CipherParams());
            fail("no modulus");
        } catch (Exception e) {
            assertTrue(e instanceof CryptoException2);
        }
    }
}
