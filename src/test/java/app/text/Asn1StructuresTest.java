package app.text;

import static app.text.DerJobsTest.hex;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** ASN.1 element trees parse (resumably) and re-encode. */
public class Asn1StructuresTest {
    /** An EC certificate made once by keytool (-genkeypair -keyalg EC -dname CN=t, -exportcert). */
    static final byte[] CERT = Base64.getDecoder().decode(
            "MIIBMDCB1qADAgECAgkA4h6ZuGbR2PMwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMBdDAeFw0yNjEyMTQxMzM5MTRaFw0z"
            + "NjEyMTExMzM5MTRaMAwxCjAIBgNVBAMTAXQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQFl7pR9H8yEYvCdO/uwZnJ"
            + "nVI1teUH2jdPaZBOwrTkgIGJUlwTsWW8+8EMImSkPvhcv6zT4lcLzq7T3Wxob3KEoyEwHzAdBgNVHQ4EFgQUR3TetyIv"
            + "jUWx2DYmalCHWlM6OAkwCgYIKoZIzj0EAwIDSQAwRgIhAJWcoapTBlwc8/rjsZnDsDto2BS6tYKbUTUW/2rKZnn8AiEA"
            + "4dx5rZvjii98CBdP9DoGwntdxllVZ+wDgGIG3I7pQUc=");

    /** SignedData: version, digest algorithms, data without content, one signer with [0] attributes. */
    static final byte[] SIGNED_DATA = hex("30 69 02 01 01 31 0F 30 0D 06 09 60 86 48 01 65 03 04 02 01 05 00"
            + "30 0B 06 09 2A 86 48 86 F7 0D 01 07 01 31 46 30 44 02 01 03 80 04 01 02 03 04"
            + "30 0D 06 09 60 86 48 01 65 03 04 02 01 05 00"
            + "A0 1A 30 18 06 09 2A 86 48 86 F7 0D 01 09 03 31 0B 06 09 2A 86 48 86 F7 0D 01 07 01"
            + "30 0A 06 08 2A 86 48 CE 3D 04 03 02 04 02 AA BB");

    static int code(Runnable r) {
        return DerJobsTest.code(r);
    }

    @Test
    public void elementTreeParsesResumesAndReencodes() {
        byte[] der = hex("30 09 02 01 01 02 01 02 02 01 03");
        StackedCodec s = new StackedCodec();
        int off = s.parse(Arrays.copyOf(der, 6), 0);
        assertFalse(s.complete);
        assertEquals(der.length, s.parse(der, off));
        assertTrue(s.complete);
        assertEquals(3, s.thirdStage.value);
        assertArrayEquals(der, s.toByteArray());

        StackedCodec built = new StackedCodec();
        built.firstStage.value = 1;
        built.secondStage.value = 2;
        built.thirdStage.value = 3;
        assertArrayEquals(der, built.toByteArray());

        // BER input with indefinite lengths is read up to its end markers and written as DER.
        StackedCodec ber = new StackedCodec();
        assertEquals(13, ber.parse(hex("30 80 02 01 01 02 01 02 02 01 03 00 00"), 0));
        assertArrayEquals(der, ber.toByteArray());
        Asn1Sequence set = new Asn1Sequence();
        set.parse(hex("31 80 A0 80 04 01 05 00 00 00 00"), 0);
        assertArrayEquals(hex("31 05 A0 03 04 01 05"), set.toByteArray());
        assertEquals(446, code(() -> new StackedCodec().parse(hex("31 03 02 01 01"), 0)));

        byte[] list = hex("30 16 30 09 02 01 01 02 01 02 02 01 03 30 09 02 01 04 02 01 05 02 01 06");
        CompositeBlock composite = new CompositeBlock();
        composite.parse(list, 0);
        assertEquals(2, composite.depth());
        assertArrayEquals(list, composite.toByteArray());
        byte[] pbe = hex("30 0E 04 08 01 02 03 04 05 06 07 08 02 02 08 00");
        TaggedPair pbeParams = new TaggedPair();
        pbeParams.parse(pbe, 0);
        assertEquals(2048, pbeParams.second.value);
        assertArrayEquals(pbe, pbeParams.toByteArray());
    }

    @Test
    public void keyBlockWritesSubjectPublicKeyInfo() {
        KeyBlock k = new KeyBlock();
        k.label = "1.2.840.10045.2.1";
        k.bitData = hex("04 01 02");
        assertArrayEquals(hex("30 11 30 09 06 07 2A 86 48 CE 3D 02 01 03 04 00 04 01 02"), k.toByteArray());
    }

    @Test
    public void generalNames() {
        String[][] cases = {{"82 05 61 2E 63 6F 6D", "a.com"}, {"87 04 0A 00 00 01", "10.0.0.1"},
                {"87 10 20 01 0D B8 00 00 00 00 00 00 00 00 00 00 00 01", "2001:db8:0:0:0:0:0:1"}};
        for (String[] c : cases) {
            GeneralName n = new GeneralName();
            n.parse(hex(c[0]), 0);
            assertEquals(c[1], n.name);
            assertArrayEquals(hex(c[0]), n.toByteArray());
        }
    }

    @Test
    public void directoryAndOtherNames() {
        byte[] dir = hex("A4 0E 30 0C 31 0A 30 08 06 03 55 04 03 0C 01 74");
        GeneralName n = new GeneralName();
        assertEquals(dir.length, n.parse(dir, 0));
        assertTrue(n.complete);
        // An other-name of a type none of its decoders takes: code 224.
        byte[] other = hex("A0 0C 06 03 2A 03 04 A0 05 0C 03 61 40 62");
        assertEquals(224, code(() -> new GeneralName().parse(other, 0)));
    }

    @Test
    public void rsaPrivateKeyRoundTrip() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(512);
        KeyPair kp = g.generateKeyPair();
        DataWriter pkcs8 = new DataWriter(kp.getPrivate().getEncoded());
        pkcs8.parseChildren();
        byte[] pkcs1 = pkcs8.getChild(2).getContents();

        MessageSequence key = new MessageSequence();
        assertEquals(pkcs1.length, key.parse(pkcs1, 0));
        assertTrue(key.complete);
        assertEquals(((RSAPrivateCrtKey) kp.getPrivate()).getModulus(), new BigInteger(key.accountElement.content));
        assertArrayEquals(pkcs1, key.toByteArray());
    }

    @Test
    public void asn1TimeWidensTwoDigitYears() {
        assertEquals("20491231235959", new Asn1Time("491231235959Z").toCanonicalString());
        assertEquals("19500101000000", new Asn1Time("500101000000Z").toCanonicalString());
        Asn1Time generalized = new Asn1Time();
        generalized.parse(hex("18 0F 32 30 35 30 30 31 30 31 30 30 30 30 30 30 5A"), 0);
        assertEquals("20500101000000", generalized.toCanonicalString());
        try {
            new Asn1Time("4912312359Z").toCanonicalString();
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void certificateParsesUpToTheHiddenKeyAlgorithmTable() {
        int at = 0;
        while (!(CERT[at] == 0x30 && CERT[at + 1] == 0x59 && CERT[at + 2] == 0x30)) at++;
        final int spki = at;
        FileInfo f = new FileInfo();
        assertEquals(spki, f.parse(Arrays.copyOf(CERT, spki), 0));
        assertFalse(f.complete);
        assertArrayEquals(Arrays.copyOf(CERT, spki), f.buffer.toByteArray());
        OptionalExtensions tbs = f.sequenceDecoder.lengthTree;
        assertEquals(2, ((IntegerElement) tbs.versionTag.nextEncoder).value);
        assertEquals("1.2.840.10045.4.3.2", tbs.validity.algorithm.oidText);
        assertEquals(1, tbs.subject.depth());
        assertEquals("20261214133914", tbs.publicKey.notBefore.toCanonicalString());
        // The key algorithm is compared with a hidden OID table (placeholders here): code 225.
        assertEquals(225, code(() -> f.parse(CERT, spki)));
    }

    @Test
    public void certificateFedInSmallPiecesParsesAsWhole() {
        int spki = 0;
        while (!(CERT[spki] == 0x30 && CERT[spki + 1] == 0x59 && CERT[spki + 2] == 0x30)) spki++;
        for (int piece = 10; piece <= 12; piece++) {   // each ends inside A0 03 02 01 02 at least once
            FileInfo f = new FileInfo();
            int off = 0;
            for (int end = piece; end < spki; end += piece) off = f.parse(Arrays.copyOf(CERT, end), off);
            assertEquals(spki, f.parse(Arrays.copyOf(CERT, spki), off));
            OptionalExtensions tbs = f.sequenceDecoder.lengthTree;
            assertEquals(2, ((IntegerElement) tbs.versionTag.nextEncoder).value);
            assertEquals("1.2.840.10045.4.3.2", tbs.validity.algorithm.oidText);
            assertEquals("20261214133914", tbs.publicKey.notBefore.toCanonicalString());
        }
    }

    @Test
    public void indefiniteSetFedInTwoPiecesEndsAtItsMarker() {
        byte[] ber = hex("31 80 02 01 07 04 02 09 08 00 00");
        Asn1Sequence set = new Asn1Sequence();
        int off = set.parse(Arrays.copyOf(ber, 5), 0);
        assertFalse(set.complete);
        assertEquals(ber.length, set.parse(ber, off));
        assertTrue(set.complete);
        assertEquals(2, set.depth());
        assertArrayEquals(hex("31 07 02 01 07 04 02 09 08"), set.toByteArray());
        Asn1Sequence empty = new Asn1Sequence();
        assertEquals(4, empty.parse(hex("31 80 00 00"), 0));
        assertTrue(empty.complete);
        assertEquals(0, empty.depth());
    }

    @Test
    public void signedDataAndPkcs12Elements() throws Exception {
        ChunkedCipher sd = new ChunkedCipher();
        assertEquals(SIGNED_DATA.length, sd.parse(SIGNED_DATA, 0));
        assertTrue(sd.complete);
        assertEquals("2.16.840.1.101.3.4.2.1", ((AlgorithmIdentifier) sd.footerChunk.blockAt(0)).algorithm.oidText);
        TrailerEntry signer = (TrailerEntry) sd.trailerChunk.blockAt(0);
        assertArrayEquals(hex("01 02 03 04"), signer.keyIdentifier.content);
        assertEquals(1, signer.signedAttributes.depth());
        assertArrayEquals(SIGNED_DATA, sd.toByteArray());
        // ContentInfo picks the content decoder by comparing with a hidden OID table: code 224.
        DataWriter ci = new DataWriter();
        ci.startSequence();
        ci.putOid("1.2.840.113549.1.7.2");
        ci.putTagged(SIGNED_DATA, 0xA0);
        ci.closeDefinite();
        assertEquals(224, code(() -> new ChunkCoder().parse(ci.getEncoded(), 0)));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        char[] pw = "pw".toCharArray();
        ks.setEntry("k", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection(pw));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pw);
        byte[] pfx = out.toByteArray();
        assertEquals(224, code(() -> new TagDecoder().parse(pfx, 0)));
        DataWriter r = new DataWriter(pfx);
        r.parseChildren();
        byte[] macData = r.getChild(2).data;
        OptionalChoiceSeq mac = new OptionalChoiceSeq();
        assertEquals(macData.length, mac.parse(macData, 0));
        assertTrue(mac.choice.definiteLength && mac.choice.value > 0);
        assertArrayEquals(macData, mac.toByteArray());
    }

    @Test
    public void safeBagOfAnUnhandledTypeIsRefused() {
        // SafeContents with one CRL bag, a type none of the bag decoders takes: code 224.
        byte[] safeContents = hex("30 15 30 13 06 0B 2A 86 48 86 F7 0D 01 0C 0A 01 04 A0 04 30 02 05 00");
        assertEquals(224, code(() -> new SetCodec().parse(safeContents, 0)));
    }
}
