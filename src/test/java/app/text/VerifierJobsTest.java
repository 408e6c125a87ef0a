/*
 * Checks three components against data made by the JDK: dot-separated base64url tokens under
 * HMAC-SHA256, ECDSA signatures, and RSA encryption and signatures. The components get their
 * engines through the static CryptoProvider. So serve installs a DefaultProvider subclass before a
 * component is built, and restoreProvider puts a plain one back after every test so the setting
 * does not leak. Keys go in either as raw coordinates, or as modulus and exponent appended to
 * buffers, or as a self-signed certificate wrapped in DnNode. Failures are told apart by the
 * numeric code on CryptoException.
 */
package app.text;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.ECPoint;
import java.util.Base64;
import java.util.function.Supplier;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.util.Date;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.After;
import org.junit.Test;

/** The verifier components TlsSession (signed tokens), StreamCodec2 (EC), CompressionPipeline (RSA). */
public class VerifierJobsTest {

    /**
     * US-ASCII bytes keep the signed and the verified bytes identical, whatever the default
     * charset is.
     */
    static final byte[] MSG = "buffer to verify".getBytes(StandardCharsets.US_ASCII);

    /**
     * Unpadded base64url is the form of each token part: "hello" becomes "aGVsbG8", with no
     * trailing "=".
     */
    static String b64u(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Uses the JDK's default provider. For ECDSA the JDK returns the signature as a DER sequence
     * of r and s.
     */
    static byte[] sign(String alg, PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance(alg);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /**
     * The components build their engine, digest and random source from hidden names. This
     * provider serves what those lookups stand for: the given engine, SHA-1 for every digest
     * name, and a random source.
     */
    static void serve(Supplier<Delegate> engine) {
        // The name argument is ignored in all three overrides, and each parameters lookup calls
        // the supplier, so every component gets its own engine object.
        CryptoProvider.setProvider(new DefaultProvider() {
            @Override public Delegate getParameters(String name) { return engine.get(); }
            @Override public Digest getDigest(String name) { return new Encoder(); }
            @Override public ByteSink getKeyFactory(String name) { return new SecureRandomSource2(); }
        });
    }

    @After
    public void restoreProvider() {
        // @After runs even when the test fails, so a served provider never carries into the next
        // test.
        CryptoProvider.setProvider(new DefaultProvider());
    }

    /** A self-signed certificate for the key pair, built with BouncyCastle and signed by the JDK. */
    static byte[] certificate(KeyPair kp, String alg, ASN1ObjectIdentifier oid) throws Exception {
        // The V1 generator builds a version-1 certificate with no extensions, which is enough to
        // carry the public key.
        V1TBSCertificateGenerator gen = new V1TBSCertificateGenerator();
        X500Name name = new X500Name("CN=Verifier Test");
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(oid);
        gen.setSerialNumber(new ASN1Integer(1));
        gen.setIssuer(name);
        gen.setSubject(name);
        // Validity runs from one minute ago to one day ahead, so the certificate is current when
        // the test runs.
        gen.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
        gen.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000)));
        gen.setSignature(sigAlg);
        // The JDK's getEncoded on a public key gives an X.509 SubjectPublicKeyInfo, which is
        // parsed back here.
        gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = gen.generateTBSCertificate();
        // An X.509 Certificate is a SEQUENCE of tbsCertificate, signatureAlgorithm and a BIT
        // STRING signature. The algorithm name given to sign must match the OID, or the
        // certificate would name the wrong algorithm.
        return new DERSequence(new ASN1Encodable[] {tbs, sigAlg,
                new DERBitString(sign(alg, kp.getPrivate(), tbs.getEncoded()))}).getEncoded();
    }

    static TlsSession session(byte[] key, String token) {
        TlsSession s = new TlsSession(null, new Object());
        // The key goes into fragments and the token into inputBuffer; process reads both.
        s.fragments.append(key);
        s.inputBuffer.append(token.getBytes(StandardCharsets.US_ASCII));
        return s;
    }

    @Test
    public void hmacTokenReleasesItsPayloadAndAChangedOneIsRefused() throws Exception {
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        // The header's entry paths and algorithm names are hidden strings, so no entry is read and
        // the header keeps type 0 from reset(): HMAC-SHA-256 over "header.payload".
        String input = b64u("{\"typ\":\"JWT\"}".getBytes()) + "." + b64u("hello".getBytes());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The MAC covers the ASCII bytes of "header.payload", and its base64url form becomes the
        // third part.
        String sig = b64u(mac.doFinal(input.getBytes(StandardCharsets.US_ASCII)));
        TlsSession s = session(key, input + "." + sig);
        s.process();
        assertEquals("hello", s.outputBuffer.asString());
        // A valid token must write only its decoded payload to outputBuffer and leave outputStream
        // null.
        assertNull(s.outputStream);

        // Cutting after the last dot keeps "header." and swaps the payload for "hellO" while the
        // old signature stays, so the MAC no longer matches: code 202.
        String changed = input.substring(0, input.lastIndexOf('.') + 1) + b64u("hellO".getBytes());
        CryptoException e = assertThrows(CryptoException.class, () -> session(key, changed + "." + sig).process());
        assertEquals(202, e.code);
        // The same valid token with an empty key must fail with code 203, not 202.
        e = assertThrows(CryptoException.class, () -> session(new byte[0], input + "." + sig).process());
        assertEquals(203, e.code);
        e = assertThrows(CryptoException.class, () -> session(key, "").process());
        assertEquals(201, e.code);
        // the document form looks its members up by hidden names: the code's own 206
        e = assertThrows(CryptoException.class, () -> session(key, "{\"a\":1}").process());
        assertEquals(206, e.code);
    }

    @Test
    public void ecComponentVerifiesAJdkEcdsaSignatureOverABuffer() throws Exception {
        // The coder engine is looked up by a hidden name: the component ends in the code's own error.
        assertThrows(CryptoException2.class, () -> new StreamCodec2(null, new Object()));
        // The provider must be served before construction; the assertThrows above shows
        // construction fails without it.
        serve(EdSigner::new);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // The test uses curve index 0 here and also sets payload.type to 0 below.
        g.initialize(EcCurveCodec.buildSpec(0));
        KeyPair kp = g.generateKeyPair();
        ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
        StreamCodec2 c = new StreamCodec2(null, new Object());
        c.outputQueue.payload.type = 0;
        // BigInteger.toByteArray can give 33 bytes (a leading sign zero) or fewer than 32, so both
        // coordinates go through resizeBytes to 32.
        c.outputQueue.payload.encodedA = Payload.resizeBytes(w.getAffineX().toByteArray(), 32);
        c.outputQueue.payload.encodedB = Payload.resizeBytes(w.getAffineY().toByteArray(), 32);
        c.inData.append(MSG);
        // The message is signed with SHA-1 because the served provider answers every digest name
        // with SHA-1.
        c.inputBuf.append(sign("SHA1withECDSA", kp.getPrivate(), MSG));
        assertTrue(c.execute());
        // After this append the input no longer matches the signed bytes, so the same signature
        // must now fail.
        c.inData.append("another buffer".getBytes());
        assertFalse(c.execute());
    }

    @Test
    public void rsaPipelineEncryptsForTheJdkAndVerifiesAJdkSignature() throws Exception {
        // The RSA engine is looked up by a hidden name: the component ends in the code's own error.
        assertThrows(CryptoException2.class, () -> new CompressionPipeline(null, new Object()));
        serve(LegacyDelegate::new);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key leaves room under PKCS#1 v1.5 padding for up to 128 - 11 = 117 bytes, and
        // MSG is 16.
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        CompressionPipeline p = new CompressionPipeline(null, new Object());
        // bufferB takes the modulus and bufferA the exponent; swapped, they would form a different
        // key.
        p.headerSection.bufferB.append(IntUtil.toUnsignedBytes(pub.getModulus()));
        p.headerSection.bufferA.append(IntUtil.toUnsignedBytes(pub.getPublicExponent()));
        p.setInputBytes(MSG);
        p.writeArchive();
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // The JDK decrypts with PKCS#1 v1.5 padding, so this passes only if writeArchive pads that
        // way with the given key.
        assertArrayEquals(MSG, jdk.doFinal(p.outputBytes.toBytes()));

        p.secondarySection.bufferB.append(IntUtil.toUnsignedBytes(pub.getModulus()));
        p.secondarySection.bufferA.append(IntUtil.toUnsignedBytes(pub.getPublicExponent()));
        p.setInputBytes(MSG);
        byte[] sig = sign("SHA1withRSA", kp.getPrivate(), MSG);
        // The JDK signature is handed to the verify run through outputBuffer.
        p.outputBuffer.append(sig);
        // The DigestInfo is picked by the hidden digest name (LegacyDelegate.getDigestPrefix): the
        // run ends in the code's own error after digesting the input and loading the key.
        assertThrows(CryptoException.class, p::execute);
        // Even though execute throws, processedBuffer must already hold the 20-byte SHA-1 digest
        // of MSG.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MSG), p.processedBuffer.toBytes());
        // behind it, the codec the pipeline keyed checks the digest (a null name selects SHA-1)
        assertTrue(p.codec.verifyTag(p.processedBuffer.toBytes(), null, sig, false, -1, true));
        // A digest of a different message must not verify against the same signature.
        byte[] other = MessageDigest.getInstance("SHA-1").digest("another buffer".getBytes());
        assertFalse(p.codec.verifyTag(other, null, sig, false, -1, true));
    }

    @Test
    public void ecComponentVerifiesWithTheKeyOfACertificate() throws Exception {
        serve(EdSigner::new);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(EcCurveCodec.buildSpec(0));
        KeyPair kp = g.generateKeyPair();
        StreamCodec2 c = new StreamCodec2(null, new Object());
        // The certificate is signed with SHA-256 while the message is signed with SHA-1; only the
        // certificate's key is used here.
        c.outFile = new DnNode(certificate(kp, "SHA256withECDSA", X9ObjectIdentifiers.ecdsa_with_SHA256));
        c.inData.append(MSG);
        c.inputBuf.append(sign("SHA1withECDSA", kp.getPrivate(), MSG));
        assertTrue(c.execute());
        c.inData.append("another buffer".getBytes());
        assertFalse(c.execute());
    }

    @Test
    public void rsaPipelineEncryptsForTheKeyOfACertificate() throws Exception {
        serve(LegacyDelegate::new);
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        CompressionPipeline p = new CompressionPipeline(null, new Object());
        // The certificate in firstSource replaces the headerSection buffers as the source of the
        // modulus and exponent.
        p.firstSource = new DnNode(certificate(kp, "SHA256withRSA", PKCSObjectIdentifiers.sha256WithRSAEncryption));
        p.setInputBytes(MSG);
        p.writeArchive();
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        jdk.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertArrayEquals(MSG, jdk.doFinal(p.outputBytes.toBytes()));
    }
}
