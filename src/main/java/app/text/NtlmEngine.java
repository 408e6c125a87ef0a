package app.text;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * NTLM tokens for proxy authentication: with no challenge the negotiate message (type 1), with a
 * server challenge the authenticate message (type 3), NTLMv2 when useV2 is set, else NTLMv1.
 */
public class NtlmEngine {
    public static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    public boolean unicodeOnly;
    public boolean useNtlm2;
    public boolean flag3;
    public boolean useV2 = false;
    public boolean useNtResponse = true;
    public DnNode targetInfo = null;
    public String reserved1 = "";
    public String reserved2 = "";
    public String reserved3 = "";
    public boolean reservedFlag = false;
    public StringBuffer logText = new StringBuffer();

    public NtlmEngine(boolean unicodeOnly, boolean useNtlm2, boolean flag3) {
        this.unicodeOnly = unicodeOnly;
        this.useNtlm2 = useNtlm2;
        this.flag3 = flag3;
    }

    public String getLog() {
        return logText.toString();
    }

    public int negotiateFlags() {
        return 0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x20000000 | 0x80000000
               | (unicodeOnly ? 0 : 0x00000002) | (useNtlm2 ? 0x00080000 : 0);
    }

    /**
     * Returns the raw token: type 1 for an empty challenge, type 3 answering a type 2 challenge.
     */
    public byte[] generateResponse(String scheme, String user, String domain, String password, String host, byte[] challenge) {
        try {
            if (challenge == null || challenge.length == 0) {
                logText.append(scheme).append(": negotiate\n");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(SIGNATURE);
                writeInt(out, 1);
                writeInt(out, negotiateFlags());
                out.write(new byte[16]);
                return out.toByteArray();
            }
            if (challenge.length < 32 || readInt(challenge, 8) != 2) {
                throw new CryptoException(118, "Not an NTLM challenge.");
            }
            int flags = readInt(challenge, 20);
            byte[] serverChallenge = slice(challenge, 24, 8);
            byte[] info = new byte[0];
            if (challenge.length >= 48) {
                int len = readShort(challenge, 40);
                int off = readInt(challenge, 44);
                if (len > 0 && off + len <= challenge.length) {
                    info = slice(challenge, off, len);
                }
            }
            logText.append(scheme).append(": challenge, flags ").append(Integer.toHexString(flags)).append('\n');
            byte[] ntHash = md4(utf16(password == null ? "" : password));
            byte[] lm;
            byte[] nt;
            if (useV2) {
                byte[] v2Hash = hmacMd5(ntHash, utf16((user == null ? "" : user).toUpperCase() + (domain == null ? "" : domain)));
                byte[] clientChallenge = new byte[8];
                new SecureRandom().nextBytes(clientChallenge);
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                writeInt(blob, 0x00000101);
                writeInt(blob, 0);
                long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
                writeInt(blob, (int) time);
                writeInt(blob, (int) (time >>> 32));
                blob.write(clientChallenge);
                writeInt(blob, 0);
                blob.write(info);
                writeInt(blob, 0);
                byte[] blobBytes = blob.toByteArray();
                byte[] proof = hmacMd5(v2Hash, concat(serverChallenge, blobBytes));
                nt = concat(proof, blobBytes);
                lm = concat(hmacMd5(v2Hash, concat(serverChallenge, clientChallenge)), clientChallenge);
            } else if ((flags & negotiateFlags() & 0x00080000) != 0) {
                byte[] clientChallenge = new byte[8];
                new SecureRandom().nextBytes(clientChallenge);
                byte[] sessionHash = slice(MessageDigest.getInstance("MD5").digest(concat(serverChallenge, clientChallenge)), 0, 8);
                nt = desResponse(ntHash, sessionHash);
                lm = concat(clientChallenge, new byte[16]);
            } else {
                nt = desResponse(ntHash, serverChallenge);
                lm = useNtResponse ? nt : desResponse(lmHash(password == null ? "" : password), serverChallenge);
                if (!useNtResponse) {
                    nt = new byte[0];
                }
            }
            byte[] domainBytes = utf16(domain == null ? "" : domain);
            byte[] userBytes = utf16(user == null ? "" : user);
            byte[] hostBytes = utf16(host == null ? "" : host);
            byte[][] fields = {lm, nt, domainBytes, userBytes, hostBytes, new byte[0]};
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(SIGNATURE);
            writeInt(out, 3);
            int offset = 64;
            for (byte[] field : fields) {
                writeShort(out, field.length);
                writeShort(out, field.length);
                writeInt(out, offset);
                offset += field.length;
            }
            writeInt(out, flags & negotiateFlags());
            for (byte[] field : fields) {
                out.write(field);
            }
            return out.toByteArray();
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    static byte[] desResponse(byte[] hash16, byte[] challenge) throws Exception {
        byte[] key21 = new byte[21];
        System.arraycopy(hash16, 0, key21, 0, 16);
        byte[] out = new byte[24];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(desEncrypt(slice(key21, i * 7, 7), challenge), 0, out, i * 8, 8);
        }
        return out;
    }

    static byte[] lmHash(String password) throws Exception {
        byte[] pw = new byte[14];
        byte[] upper = password.toUpperCase().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(upper, 0, pw, 0, Math.min(14, upper.length));
        byte[] magic = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);
        return concat(desEncrypt(slice(pw, 0, 7), magic), desEncrypt(slice(pw, 7, 7), magic));
    }

    /** DES-ECB with a 56-bit key given as 7 bytes (parity bits added). */
    static byte[] desEncrypt(byte[] key7, byte[] data) throws Exception {
        byte[] key = new byte[8];
        key[0] = key7[0];
        for (int i = 1; i < 7; i++) {
            key[i] = (byte) (((key7[i - 1] & 0xff) << (8 - i)) | ((key7[i] & 0xff) >>> i));
        }
        key[7] = (byte) (key7[6] << 1);
        for (int i = 0; i < 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) (b | ((Integer.bitCount(b) & 1) == 0 ? 1 : 0));
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(data);
    }

    static byte[] md4(byte[] data) {
        MD4Digest d = new MD4Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[16];
        d.doFinal(out, 0);
        return out;
    }

    static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    static byte[] slice(byte[] b, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b, off, out, 0, len);
        return out;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
    }
}
