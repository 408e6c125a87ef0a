package app.text;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.*;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.KeyAgreement;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.junit.Test;

/** ECDSA, Ed25519/Ed448, ECDH, X25519/X448, DSA verify, DH key shares; RFC 8032/7748 vectors and JDK oracles. */
public class PublicKeyJobsTest {

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    static byte[] sha256(byte[] m) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(m);
    }

    static byte[] unsigned(BigInteger v, int len) {
        return Payload.resizeBytes(v.toByteArray(), len);
    }

    /** A P-256 key from the JDK as a type 0 Payload: scalar in publicKey, point in encodedA/B. */
    static Payload p256(KeyPair kp) {
        ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
        Payload k = new Payload();
        k.type = 0;
        k.encodedA = unsigned(w.getAffineX(), 32);
        k.encodedB = unsigned(w.getAffineY(), 32);
        k.publicKey = unsigned(((ECPrivateKey) kp.getPrivate()).getS(), 32);
        return k;
    }

    static KeyPair jdkP256() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(EcCurveCodec.buildSpec(0));
        return g.generateKeyPair();
    }

    @Test
    public void ed25519SignAndVerifyBehindTheHiddenHashLookup() throws Exception {
        Payload k = new Payload();
        k.type = 3;
        k.secondKey = hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
        k.firstKey = hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
        EdSigner s = new EdSigner();
        s.hasPrivateKey = true;
        // Ed25519 looks its SHA-512 engine up by a hidden name (IntUtil.lookupKeyParams), so the key
        // check ends in the code's own error; the test then starts behind that lookup with a
        // provider that answers it with the SHA-512 engine LongStateDigest2.
        assertThrows(CryptoException2.class, () -> s.checkAndSetKey(k));
        CryptoProvider.setProvider(new DefaultProvider() {
            @Override
            public Digest getDigest(String name) {
                return new LongStateDigest2();
            }
        });
        try {
            s.checkAndSetKey(k);
            byte[] sig = s.signRaw(new byte[0]);
            assertArrayEquals(hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e06522490155"
                    + "5fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"), sig);
            Payload pub = new Payload();
            pub.type = 3;
            pub.firstKey = k.firstKey;
            EdSigner v = new EdSigner();
            v.checkAndSetKey(pub);
            assertTrue(v.verifyPrehashed(new byte[0], sig));
            assertFalse(v.verifyPrehashed(new byte[] {1}, sig));
        } finally {
            CryptoProvider.setProvider(new DefaultProvider());
        }
    }

    @Test
    public void ed448SignAndVerify() throws Exception {
        Payload k = new Payload();
        k.type = 4;
        k.secondKey = hex("6c82a562cb808d10d632be89c8513ebf6c929f34ddfa8c9f63c9960ef6e348a3"
                + "528c8a3fcc2f044e39a3fc5b94492f8f032e7549a20098f95b");
        k.computeKeys();
        assertArrayEquals(hex("5fd7449b59b461fd2ce787ec616ad46a1da1342485a70e1f8a0ea75d80e96778"
                + "edf124769b46c7061bd6783df1e50f6cd1fa1abeafe8256180"), k.firstKey);
        EdSigner s = new EdSigner();
        s.hasPrivateKey = true;
        s.checkAndSetKey(k);
        byte[] sig = s.signRaw(new byte[0]);
        assertArrayEquals(hex("533a37f6bbe457251f023c0d88f976ae2dfb504a843e34d2074fd823d41a591f"
                + "2b233f034f628281f2fd7a22ddd47d7828c59bd0a21bfd3980ff0d2028d4b18a9df63e"
                + "006c5d1c2d345b925d8dc00b4104852db99ac5c7cdda8530a113a0f4dbb61149f05a73"
                + "63268c71d95808ff2e652600"), sig);

        Payload pub = new Payload();
        pub.type = 4;
        pub.firstKey = k.firstKey;
        EdSigner v = new EdSigner();
        v.checkAndSetKey(pub);
        assertTrue(v.verifyPrehashed(new byte[0], sig));
        assertFalse(v.verifyPrehashed(new byte[] {1}, sig));
        // a signature of the wrong length is refused, not thrown on
        assertFalse(v.verifyPrehashed(new byte[0], Arrays.copyOf(sig, 64)));
    }

    @Test
    public void x25519AndX448SharedSecrets() throws Exception {
        Payload alice = new Payload();
        alice.type = 5;
        alice.secondKey = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a");
        alice.computeKeys();
        assertArrayEquals(hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a"), alice.firstKey);
        Payload bob = new Payload();
        bob.type = 5;
        bob.firstKey = hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f");
        assertArrayEquals(hex("4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742"),
                EdSigner.deriveKeyBytes(alice.secondKey, bob, false));

        Payload bob448 = new Payload();
        bob448.type = 6;
        bob448.firstKey = hex("3eb7a829b0cd20f5bcfc0b599b6feccf6da4627107bdb0d4f345b43027d8b972"
                + "fc3e34fb4232a13ca706dcb57aec3dae07bdc1c67bf33609");
        assertArrayEquals(hex("07fff4181ac6cc95ec1c16a94a0f74d12da232ce40a77552281d282bb60c0b56"
                        + "fd2464c335543936521c24403085d59a449a5037514a879d"),
                EdSigner.deriveKeyBytes(hex("9a8f4925d1519f5775cf46b04b5800d4ee9ee8bae8bc5565d498c28d"
                        + "d9c9baf574a9419744897391006382a6f127ab1d9ac2d8c0a598726b"), bob448, false));
    }

    @Test
    public void x25519AndX448AgreementThroughTheEngineWrapperEqualsTheJdk() throws Exception {
        String[] names = {"X25519", "X448"};
        for (int i = 0; i < 2; i++) {
            KeyPairGenerator g = KeyPairGenerator.getInstance(names[i]);
            KeyPair a = g.generateKeyPair(), b = g.generateKeyPair();
            int size = i == 0 ? 32 : 56;
            Payload mine = new Payload(), peer = new Payload();
            mine.type = peer.type = 5 + i;
            mine.secondKey = ((XECPrivateKey) a.getPrivate()).getScalar().get();
            mine.computeKeys();
            byte[] encoded = b.getPublic().getEncoded();
            peer.firstKey = Arrays.copyOfRange(encoded, encoded.length - size, encoded.length);
            EdSigner s = new EdSigner();
            s.hasPrivateKey = true;
            s.checkAndSetKey(mine);
            KeyAgreement ka = KeyAgreement.getInstance(names[i]);
            ka.init(a.getPrivate());
            ka.doPhase(b.getPublic(), true);
            assertArrayEquals(ka.generateSecret(), new EngineWrapper(s).transform(peer, 99, null, null, null));
        }
    }

    @Test
    public void ecdsaP256VerifiesJdkSignaturesBehindTheHiddenRandomSource() throws Exception {
        byte[] msg = "message to sign".getBytes();
        KeyPair kp = jdkP256();
        Payload key = p256(kp);
        assertTrue(key.isValid(true));
        key.publicKey[0] ^= 1;
        assertFalse(key.isValid(true));
        key.publicKey[0] ^= 1;
        EdSigner s = new EdSigner();
        s.hasPrivateKey = true;
        s.encodingMode = 1;
        s.checkAndSetKey(key);
        // the nonce comes from a random source looked up by a hidden name (IntUtil.getRandomSource),
        // so sign ends in the code's own error; the signatures below are made by the JDK
        assertThrows(NullPointerException.class, () -> s.sign(sha256(msg)));

        Signature js = Signature.getInstance("SHA256withECDSA");
        js.initSign(kp.getPrivate());
        js.update(msg);
        byte[] der = js.sign();
        Payload pub = new Payload();
        pub.copyFrom(key, false);
        EdSigner v = new EdSigner();
        v.checkAndSetKey(pub);
        assertTrue(v.verify(sha256(msg), der));
        assertTrue(v.verify(sha256(msg), EdSigner.withPadding(der, 0)));
        assertFalse(v.verify(sha256("other message".getBytes()), der));
        assertFalse(v.verify(sha256(msg), new byte[0]));
        // DER signatures that end right after an INTEGER's tag byte are refused, not thrown on
        assertFalse(v.verify(sha256(msg), hex("300402010502")));
    }

    @Test
    public void ecdsaWithContextReducesALongHashForADerSignature() throws Exception {
        KeyPair kp = jdkP256();
        Payload pub = new Payload();
        pub.copyFrom(p256(kp), false);
        byte[] hash = MessageDigest.getInstance("SHA-512").digest("message to sign".getBytes());
        // with the context flag, sign reduces a hash longer than the order for the DER form it
        // writes; the JDK signs that reduced value
        BigInteger n = ((ECPublicKey) kp.getPublic()).getParams().getOrder();
        Signature js = Signature.getInstance("NONEwithECDSA");
        js.initSign(kp.getPrivate());
        js.update(unsigned(new BigInteger(1, hash).mod(n), 32));
        EdSigner v = new EdSigner();
        v.useContext = true;
        v.checkAndSetKey(pub);
        assertTrue(v.verify(hash, js.sign()));
    }

    @Test
    public void ecdhKeyShareAgreesOnBothSidesAndWithTheJdk() throws Exception {
        KeyPair a = jdkP256(), b = jdkP256();
        Payload pa = p256(a), pb = p256(b);
        PrivateKeyParams share = (PrivateKeyParams) ExtensionEntry.newPeerC();
        share.setEncodingType(23, true);
        // prepare() makes its key pair through an engine looked up by a hidden name; the share
        // starts behind it with a JDK key
        share.keyParams = pa;
        assertEquals(((ECPublicKey) a.getPublic()).getW().getAffineX(),
                new BigInteger(1, Arrays.copyOfRange(share.getPublicValueBytes(), 1, 33)));
        share.setPeerPublicBytes(pb.encodeKey(true));
        byte[] ab = share.getSharedSecretBytes();
        assertArrayEquals(ab, EdSigner.deriveKeyBytes(pb.publicKey, pa, false));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        assertEquals(new BigInteger(1, ka.generateSecret()), new BigInteger(1, ab));
        assertEquals(0, EcCurveCodec.idFromSpec(((ECPublicKey) a.getPublic()).getParams()));
    }

    @Test
    public void p521SharedSecretBelow2To512KeepsTheFieldLength() throws Exception {
        // About one pair in 512 gives a shared x below 2^512. Stepping a by one adds b*G to the
        // shared point, so BouncyCastle finds such a pair with point additions; the JDK agrees on it.
        X9ECParameters c = ECNamedCurveTable.getByName("secp521r1");
        SecureRandom rnd = new SecureRandom();
        BigInteger a = new BigInteger(500, rnd), b = new BigInteger(500, rnd);
        org.bouncycastle.math.ec.ECPoint bG = c.getG().multiply(b).normalize(), s = bG.multiply(a).normalize();
        while (s.getAffineXCoord().toBigInteger().bitLength() > 512) {
            a = a.add(BigInteger.ONE);
            s = s.add(bG).normalize();
        }
        BigInteger bx = bG.getAffineXCoord().toBigInteger(), by = bG.getAffineYCoord().toBigInteger();
        ECParameterSpec spec = EcCurveCodec.buildSpec(2);
        KeyFactory kf = KeyFactory.getInstance("EC");
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(kf.generatePrivate(new ECPrivateKeySpec(a, spec)));
        ka.doPhase(kf.generatePublic(new ECPublicKeySpec(new ECPoint(bx, by), spec)), true);
        byte[] want = ka.generateSecret();
        assertEquals(66, want.length);
        assertEquals(0, want[0] | want[1]);
        Payload pb = new Payload();
        pb.type = 2;
        pb.encodedA = unsigned(bx, 66);
        pb.encodedB = unsigned(by, 66);
        assertArrayEquals(want, EdSigner.deriveKeyBytes(unsigned(a, 66), pb, false));
    }

    /** The JDK DSA key pair's public parts as the project's DsaKey. */
    static DsaKey dsaKey(KeyPair kp) {
        DSAParams p = ((DSAPublicKey) kp.getPublic()).getParams();
        DsaKey k = new DsaKey();
        k.modulus = p.getP().toByteArray();
        k.prime = p.getQ().toByteArray();
        k.base = p.getG().toByteArray();
        k.secondBase = ((DSAPublicKey) kp.getPublic()).getY().toByteArray();
        return k;
    }

    @Test
    public void dsaVerifiesAJdkSignatureWithALongerHash() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        byte[] msg = "dsa message".getBytes();
        Signature js = Signature.getInstance("SHA256withDSA");
        js.initSign(kp.getPrivate());
        js.update(msg);
        byte[] der = js.sign();
        // the raw r‖s form of a signature on a 160-bit q is 40 bytes, split at its half
        Signature jr = Signature.getInstance("SHA256withDSAinP1363Format");
        jr.initSign(kp.getPrivate());
        jr.update(msg);
        byte[] raw = jr.sign();
        assertEquals(40, raw.length);

        RsaSignatureVerifier v = new RsaSignatureVerifier();
        v.setKeyParameters(dsaKey(kp));
        // the accepted hash names are hidden: the test hands in the same decoder call the list uses
        String name = StringDecoder.decodeString(368, 6, 67);
        for (byte[] sig : new byte[][] {der, raw}) {
            assertTrue(v.verifySignature(sha256(msg), name, sig));
            assertFalse(v.verifySignature(sha256("other".getBytes()), name, sig));
        }
        // a key given by x alone verifies too, and a DER signature that ends right after the
        // second INTEGER's tag byte is refused, not thrown on
        DsaKey priv = dsaKey(kp);
        priv.secondBase = null;
        priv.extraValue = ((DSAPrivateKey) kp.getPrivate()).getX().toByteArray();
        RsaSignatureVerifier w = new RsaSignatureVerifier();
        w.setKeyParameters(priv);
        assertTrue(w.verifySignature(sha256(msg), name, der));
        assertFalse(w.verifySignature(sha256(msg), name, hex("301e021b" + "00".repeat(27) + "02")));
    }

    @Test
    public void dsaSignatureOfASha256HashWithA160BitQVerifiesWithTheJdk() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        DsaKey k = dsaKey(kp);
        k.extraValue = ((DSAPrivateKey) kp.getPrivate()).getX().toByteArray();
        byte[] msg = "dsa message".getBytes();
        // the engine and the random source are looked up by hidden names: the provider serves them
        CryptoProvider.setProvider(new DefaultProvider() {
            @Override public Delegate getParameters(String name) { return new RsaSignatureVerifier(); }
            @Override public ByteSink getKeyFactory(String name) { return new SecureRandomSource2(); }
        });
        try {
            // the accepted hash names are hidden: the test hands in the same decoder call the list uses
            String name = StringDecoder.decodeStringAlt(149, 6, 73);
            byte[] der = IntUtil.signOrEncrypt(k, sha256(msg), name, false, name, -1, true, true);
            Signature js = Signature.getInstance("SHA256withDSA");
            js.initVerify(kp.getPublic());
            js.update(msg);
            assertTrue(js.verify(der));
        } finally {
            CryptoProvider.setProvider(new DefaultProvider());
        }
    }

    @Test
    public void dhKeyShareBehindTheHiddenPrimes() {
        ExtensionEntry a = ExtensionEntry.newPeerA(), b = ExtensionEntry.newPeerB();
        // initGroup reads its primes from hidden hex text, and the exponent comes from a random
        // source looked up by a hidden name: both end in the code's own error, so the shares start
        // behind them with the RFC 3526 2048-bit group and exponents set directly.
        assertThrows(NumberFormatException.class, () -> a.initGroup(false, 2048, false));
        SecureRandom rnd = new SecureRandom();
        for (ExtensionEntry e : new ExtensionEntry[] {a, b}) {
            e.modulus = DHStandardGroups.rfc3526_2048.getP();
            e.generator = BigInteger.TWO;
            e.keySize = 2048;
            assertThrows(NullPointerException.class, e::generateDefaultKeyPair);
            e.privateExponent = new BigInteger(256, rnd);
            e.setLocalPublicValue(e.generator.modPow(e.privateExponent, e.modulus));
        }
        a.setPeerPublicBytes(b.getPaddedPublicValue());
        b.setPeerPublicBytes(a.getPaddedPublicValue());
        assertEquals(256, a.getPaddedSharedSecret().length);
        assertArrayEquals(a.getPaddedSharedSecret(), b.getPaddedSharedSecret());
        ExtensionEntry c = ExtensionEntry.newPeerA();
        c.modulus = a.modulus;
        c.setPeerPublicBytes(new byte[] {1});
        assertThrows(RuntimeException.class, c::computeSharedSecret);
    }

    @Test
    public void progressionSieveCoversSmallAndHugeRanges() throws Exception {
        ProgressionSieve small = new ProgressionSieve(BigInteger.valueOf(1001), BigInteger.valueOf(2001),
                BigInteger.valueOf(2));
        int n = 0;
        BigInteger first = null;
        for (BigInteger c = small.nextValue(); c != null; c = small.nextValue()) {
            assertTrue(c.isProbablePrime(30));
            first = (first == null) ? c : first;
            n++;
        }
        assertEquals(135, n);
        assertEquals(BigInteger.valueOf(1009), first);
        // A step of 6: the prime 3 divides it, so 3 has no inverse and sieves nothing.
        ProgressionSieve bySix = new ProgressionSieve(BigInteger.valueOf(1001), BigInteger.valueOf(2001),
                BigInteger.valueOf(6));
        n = 0;
        for (BigInteger c = bySix.nextValue(); c != null; c = bySix.nextValue()) {
            assertTrue(c.isProbablePrime(30));
            n++;
        }
        assertEquals(67, n);

        BigInteger start = BigInteger.ONE.shiftLeft(1023).add(BigInteger.ONE);
        ProgressionSieve huge = new ProgressionSieve(start, BigInteger.ONE.shiftLeft(1024), BigInteger.TWO);
        BigInteger c = huge.nextValue();
        while (!c.isProbablePrime(30)) {
            c = huge.nextValue();
        }
        assertEquals(start.subtract(BigInteger.ONE).nextProbablePrime(), c);
    }
}
