/*
 * Exercises BlockCipher around the cipher lookup in its constructor. Direct construction and
 * CcmCipher both end in code 101, while subclasses that replace selectCipher reach the encrypt and
 * decrypt paths. Results are compared with the JDK's Cipher given the same key, IV and data.
 */
package app.text;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/**
 * The BlockCipher component looks its cipher up by a hidden name in its constructor, so the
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

    @Test
    public void gcmEncryptAgainWithTheSameKeyAndIvIsRefused() throws Exception {
        // Started behind the hidden cipher lookup: the selection gives the GCM factory, which
        // operation 6 (detached header) keeps when its own lookup of the packet cipher fails.
        BlockCipher c = new BlockCipher(null, new Object()) {
            // selectCipher is overridden so that AesGcmCipherFactory is installed directly as
            // cipher.
            @Override
            public void selectCipher() {
                cipher = new AesGcmCipherFactory();
            }
        };
        // A 32-byte key selects AES-256, and a 12-byte random IV is GCM's usual nonce size.
        byte[] key = new byte[32], iv = new byte[12], msg = "buffer to encrypt".getBytes();
        new SecureRandom().nextBytes(iv);
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (0x80 + i);
        }
        c.operation = 6;
        c.authenticated = true;
        // The key goes into resultBuffer, the IV through setInput and the message through
        // setPlainInput, all before encrypt.
        c.resultBuffer.append(key);
        c.setInput(iv);
        c.setPlainInput(msg);
        c.encrypt();
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The JDK output is the ciphertext followed by a 128-bit tag, so getOutput must have the
        // same layout.
        assertArrayEquals(jdk.doFinal(msg), c.getOutput());
        try {
            // Encrypting again with the same key and IV is refused with code 129 rather than
            // reusing the nonce.
            c.encrypt();
            fail();
        } catch (CryptoException e) {
            assertEquals(129, e.code);
        }
    }

    @Test
    public void prependedIvArrivingInSmallReadsDecrypts() throws Exception {
        // Started behind the hidden cipher lookup, as above; the stream hands out 5 bytes a read.
        BlockCipher c = new BlockCipher(null, new Object()) {
            // AesCipher replaces the looked-up cipher and decrypts the CBC data as the JDK
            // produced it.
            @Override
            public void selectCipher() {
                cipher = new AesCipher();
            }
        };
        byte[] key = new byte[16], iv = new byte[16], msg = "stream with a leading IV".getBytes();
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) i;
            iv[i] = (byte) (0x40 + i);
        }
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The 24-byte message pads to 32 bytes of ciphertext, so in holds 16 IV bytes plus 32, 48
        // in all.
        byte[] ct = jdk.doFinal(msg), in = new byte[16 + ct.length];
        System.arraycopy(iv, 0, in, 0, 16);
        System.arraycopy(ct, 0, in, 16, ct.length);
        // prependIv makes decrypt take the first 16 stream bytes as the IV.
        c.prependIv = true;
        c.resultBuffer.append(key);
        // Reads are capped at 5 bytes, so the 16-byte IV spans several reads and must be gathered
        // before any block is decrypted.
        c.inputStream = new ByteArrayInputStream(in) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 5));
            }
        };
        c.decrypt();
        assertArrayEquals(msg, c.getOutput());
    }
}
