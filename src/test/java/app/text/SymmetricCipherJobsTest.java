package app.text;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * Each spec's encryptor and decryptor. Specs are built with new and their transforms called
 * directly, because every cipher name the provider resolves is a hidden string.
 */
public class SymmetricCipherJobsTest {
    static byte[] h(String s) {
        return Hex.decode(s);
    }

    static byte[] run(Transform t, byte[] in) {
        return t.processBytes(in, 0, in.length);
    }

    /** Encrypts with the spec, checks the expected ciphertext, and decrypts back. */
    static void roundTrip(CipherFactory spec, byte[] key, byte[] iv, byte[] pt, byte[] expected) {
        byte[] ct = run(spec.createEncryptor(key, iv), pt);
        if (expected != null) {
            assertEquals(Hex.toHexString(expected), Hex.toHexString(ct));
        }
        assertArrayEquals(pt, run(spec.createDecryptor(key, iv), ct));
    }

    static byte[] jdk(String transformation, String alg, byte[] key, byte[] iv, byte[] pt) throws Exception {
        Cipher c = Cipher.getInstance(transformation, new org.bouncycastle.jce.provider.BouncyCastleProvider());
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg), iv == null ? null : new IvParameterSpec(iv));
        return c.doFinal(pt);
    }

    @Test
    public void aesCbcMatchesSp800_38a() {
        AesCipher aes = new AesCipher();
        roundTrip(aes, h("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4"),
                h("000102030405060708090a0b0c0d0e0f"), h("6bc1bee22e409f96e93d7e117393172a"),
                h("f58c4c04d6e5f1ba779eabfb5f7bfbd6"));
    }

    @Test
    public void aesModesAndPaddingsMatchJdk() throws Exception {
        byte[] key = h("2b7e151628aed2a6abf7158809cf4f3c");
        byte[] iv = h("f0f1f2f3f4f5f6f7f8f9fafbfcfdfeff");
        byte[] pt = "thirty-seven bytes of plain text here".getBytes();
        AesCipher aes = new AesCipher();
        aes.padding = 2;
        roundTrip(aes, key, iv, pt, jdk("AES/CBC/PKCS5Padding", "AES", key, iv, pt));
        aes.mode = 4;
        aes.padding = 1;
        roundTrip(aes, key, iv, pt, jdk("AES/CFB/NoPadding", "AES", key, iv, pt));
        aes.mode = 3;
        roundTrip(aes, key, iv, pt, jdk("AES/OFB/NoPadding", "AES", key, iv, pt));
        // CTR decryption runs the block function forward and takes a partial last block.
        aes.mode = 6;
        roundTrip(aes, key, iv, pt, jdk("AES/CTR/NoPadding", "AES", key, iv, pt));
        aes.mode = 4;
        aes.feedbackSize = 8;
        roundTrip(aes, key, iv, pt, jdk("AES/CFB8/NoPadding", "AES", key, iv, pt));
    }

    @Test
    public void blockFamiliesMatchBouncyCastle() throws Exception {
        byte[] pt = h("00112233445566778899aabbccddeeff0123456789abcdeffedcba9876543210");
        byte[] iv8 = h("0102030405060708");
        byte[] iv16 = h("0102030405060708090a0b0c0d0e0f10");
        byte[] k16 = h("000102030405060708090a0b0c0d0e0f");
        byte[] k24 = h("000102030405060708090a0b0c0d0e0f1011121314151617");
        roundTrip(new AesCipherSpec(), k16, iv16, pt, jdk("Twofish/CBC/NoPadding", "Twofish", k16, iv16, pt));
        roundTrip(new BlowfishSpec(), k16, iv8, pt, jdk("Blowfish/CBC/NoPadding", "Blowfish", k16, iv8, pt));
        roundTrip(new Cipher128Spec(), k16, iv8, pt, jdk("CAST5/CBC/NoPadding", "CAST5", k16, iv8, pt));
        roundTrip(new CipherSpec2(), k16, iv8, pt, jdk("RC2/CBC/NoPadding", "RC2", k16, iv8, pt));
        roundTrip(new BlockCipher2(), k16, iv8, pt, jdk("IDEA/CBC/NoPadding", "IDEA", k16, iv8, pt));
        roundTrip(new DesKeyUtils(), k16, iv8, pt, jdk("DES/CBC/NoPadding", "DES", Arrays.copyOf(k16, 8), iv8, pt));
        roundTrip(new IdentityCipher(), k24, iv8, pt, jdk("DESede/CBC/NoPadding", "DESede", k24, iv8, pt));
        roundTrip(new SerpentEngine(), k16, iv16, pt, jdk("Serpent/CBC/NoPadding", "Serpent", k16, iv16, pt));
        BlockCipherSpec rijndael = new BlockCipherSpec();
        roundTrip(rijndael, k16, iv16, pt, jdk("AES/CBC/NoPadding", "AES", k16, iv16, pt));
        byte[] iv32 = Arrays.copyOf(pt, 32);
        rijndael.blockSize = 256;
        org.bouncycastle.crypto.BlockCipher bc = org.bouncycastle.crypto.modes.CBCBlockCipher.newInstance(
                new org.bouncycastle.crypto.engines.RijndaelEngine(256));
        bc.init(true, new org.bouncycastle.crypto.params.ParametersWithIV(
                new org.bouncycastle.crypto.params.KeyParameter(k16), iv32));
        byte[] expected = new byte[32];
        bc.processBlock(pt, 0, expected, 0);
        roundTrip(rijndael, k16, iv32, pt, expected);
    }

    @Test
    public void runtimeVersionWithoutDotOrDashIsReadWhole() {
        // The property's name is a hidden string; the test sets the value under the name the code reads.
        String name = StringTable.composeFromInts(262, 12, 122);
        System.setProperty(name, "17");
        try {
            AesCipherFactory.checkJavaVersion();
        } finally {
            System.clearProperty(name);
        }
    }

    @Test
    public void teaAndXteaMatchPublishedVectors() {
        byte[] zero16 = new byte[16];
        byte[] zero8 = new byte[8];
        // TEA, 32 cycles (the spec's default of 64 counts cycles, so it is set here).
        XteaCipher2 tea = new XteaCipher2();
        tea.mode = 2;
        tea.gmacTagLen = 32;
        roundTrip(tea, zero16, null, zero8, h("41ea3a0a94baa940"));
        // XTEA with the standard round form (tagBits != 0).
        TeaCipher xtea = new TeaCipher();
        xtea.mode = 2;
        xtea.ivBits = 32;
        xtea.tagBits = 1;
        roundTrip(xtea, zero16, null, zero8, h("dee9d4d8f7131ed9"));
        xtea.tagBits = 0;
        roundTrip(xtea, zero16, null, zero8, h("0a8cfef35ca214cd"));
    }

    @Test
    public void streamCiphersMatchVectors() {
        // RC4: key "Key", plaintext "Plaintext".
        roundTrip(new StreamCipherSpec(), "Key".getBytes(), null, "Plaintext".getBytes(), h("bbf316e8d940af0ad3"));
        // Salsa20/20, eSTREAM set 1 vector 0 (128-bit key 80 00..00, IV 0).
        AeadParameters salsa = new AeadParameters();
        byte[] ks = run(salsa.createEncryptor(h("80000000000000000000000000000000"), new byte[8]), new byte[64]);
        assertTrue(Hex.toHexString(ks).startsWith("4dfa5e481da23ea0"));
        assertTrue(Hex.toHexString(ks).endsWith("b7d1dbb0aa"));
        roundTrip(salsa, new byte[32], new byte[8], "salsa text".getBytes(), null);
        salsa.partCount = 1;
        roundTrip(salsa, new byte[32], new byte[24], "xsalsa text".getBytes(), null);
        // ChaCha20, RFC 8439 2.4.2: counter 1.
        AesSpec chacha = new AesSpec();
        chacha.nonce = 1;
        byte[] key = h("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
        byte[] nonce = h("000000000000004a00000000");
        byte[] ct = run(chacha.createEncryptor(key, nonce), "Ladies and Gentlemen of the class of '99".getBytes());
        assertEquals("6e2e359a2568f98041ba0728dd0d6981e97e7aec1d4360c20a27afccfd9fae0b", Hex.toHexString(ct).substring(0, 64));
        assertEquals("Ladies and Gentlemen of the class of '99", new String(run(chacha.createDecryptor(key, nonce), ct)));
    }

    @Test
    public void xtsMatchesIeee1619Vector1() {
        AesCipher aes = new AesCipher();
        aes.mode = 7;
        roundTrip(aes, new byte[32], null, new byte[32],
                h("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e"));
        // Ciphertext stealing for a partial last block.
        roundTrip(aes, h("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"), null,
                "thirty-seven bytes of plain text here".getBytes(), null);
    }

    @Test
    public void gcmMatchesJdkAndRejectsWrongTag() throws Exception {
        byte[] key = h("feffe9928665731c6d6a8f9467308308");
        byte[] iv = h("cafebabefacedbaddecaf888");
        byte[] aad = "header".getBytes();
        byte[] pt = "gcm plaintext, not a block multiple".getBytes();
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        jdk.updateAAD(aad);
        byte[] expected = jdk.doFinal(pt);
        AesGcmCipherFactory gcm = new AesGcmCipherFactory();
        gcm.setKeyLength(128);
        CipherTransform enc = gcm.buildEncryptor(key, iv, aad);
        byte[] ct = run(enc, pt);
        byte[] tag = enc.getIv();
        assertEquals(Hex.toHexString(expected), Hex.toHexString(ct) + Hex.toHexString(tag));
        assertArrayEquals(pt, run(gcm.buildDecryptor(key, iv, aad, tag), ct));
        tag[0] ^= 1;
        try {
            run(gcm.buildDecryptor(key, iv, aad, tag), ct);
            fail();
        } catch (CryptoException e) {
            assertEquals(2001, e.code);
        }
    }

    @Test
    public void ccmMatchesRfc3610Packet1AndRejectsWrongTag() {
        CcmParams p = new CcmParams();
        p.key = h("c0c1c2c3c4c5c6c7c8c9cacbcccdcecf");
        p.nonce = h("00000003020100a0a1a2a3a4a5");
        p.associatedData = h("0001020304050607");
        p.macSize = 8;
        p.mac = new byte[8];
        byte[] data = h("08090a0b0c0d0e0f101112131415161718191a1b1c1d1e");
        CcmCodec.processCcm(p, data, 0, data.length, true);
        assertEquals("588c979a61c663d2f066d0c2c0f989806d5f6b61dac384", Hex.toHexString(data));
        assertEquals("17e8d12cfdf926e0", Hex.toHexString(p.mac));
        CcmCodec.processCcm(p, data, 0, data.length, false);
        assertEquals("08090a0b0c0d0e0f101112131415161718191a1b1c1d1e", Hex.toHexString(data));
        p.mac[0] ^= 1;
        try {
            CcmCodec.processCcm(p, data, 0, data.length, false);
            fail();
        } catch (CryptoException expected) {
        }
    }

    @Test
    public void jweCbcHmacTagMatchesRfc7518B1() throws Exception {
        // CcmCipher ends in BlockCipher's hidden-name lookup first; its tag step runs behind it.
        byte[] k = h("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
        byte[] iv = h("1af38c2dc2b96ffdd86694092341bc04");
        byte[] aad = "The second principle of Auguste Kerckhoffs".getBytes();
        byte[] e = jdk("AES/CBC/PKCS5Padding", "AES", CcmCipher.secondHalf(k), iv, ("A cipher system must not be "
                + "required to be secret, and it must be able to fall into the hands of the enemy without inconvenience").getBytes());
        byte[] al = new byte[8];
        CcmCipher.writeLong(aad.length * 8, al, 0);
        byte[] tag = CcmCipher.cbcMac(CcmCipher.firstHalf(k), aad, iv, e, al, 16);
        assertEquals("652c3fa36b0a7c5b3219fab3a30bc1c4", Hex.toHexString(tag).substring(0, 32));
    }

    @Test
    public void pkcs12KdfEndsInHiddenDigestLookup() throws Exception {
        // deriveKey looks its digest up by a hidden name first and has no entry behind that lookup.
        PasswordKeyDeriver d = new PasswordKeyDeriver();
        d.password = "changeit";
        try {
            d.deriveKeyOnes(1, 16);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof CryptoException2 && e.getMessage().contains(d.algorithm));
        }
    }

    @Test
    public void keySizeOutsideTheRangeIsRefused() {
        try {
            new AesCipher().setKeySize(100);
            fail();
        } catch (CryptoException2 expected) {
        }
    }

    @Test(timeout = 10_000)
    public void tagLengthOutsideAFixedRangeIsRefused() {
        // ChaCha20-Poly1305's tag range is 128 bits only (step 0).
        try {
            new SizedCipher().setKeyLength(96);
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof CryptoException2);
        }
    }

    @Test
    public void paddedCbcRejectsPartialCiphertext() {
        AesCipher aes = new AesCipher();
        aes.padding = 2;
        byte[] key = new byte[16];
        try {
            run(aes.createDecryptor(key, new byte[16]), new byte[20]);
            fail();
        } catch (Exception expected) {
        }
    }
}
