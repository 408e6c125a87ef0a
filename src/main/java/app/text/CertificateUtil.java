package app.text;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil;
import org.bouncycastle.crypto.util.OpenSSHPublicKeyUtil;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Certificate and key toolbox of the key stores: X.509 parsing and names, digests, PEM handling,
 * and key import into a {@link Document} and back to Java keys. The JDK and BouncyCastle do the work.
 */
public final class CertificateUtil {
    private CertificateUtil() {}

    /** Prefix of key-store error messages (hidden text). */
    public static final String MESSAGE_PREFIX = ErrorStrings.text(2000, 12, 17);
    /** Characters that need escaping in a quoted header value. */
    public static final String SPECIAL_CHARS = "\"\\";
    /**
     * A PEM block: 0 whole, 3 first label word, 5 last label word, 7 first header name,
     * 8 header lines (7 and 8 empty when there are none), 9 Base64 data.
     */
    public static final RegexPattern attributePattern = new RegexPattern(
            "-----BEGIN (((?=([A-Z0-9]+)))(?:[A-Z0-9]+ )*((([A-Z0-9]+))))-----\\r?\\n"
            + "((?:[A-Za-z-]+(?=: ))?)(?:: )?((?:(?<=: )[^\\r\\n]*\\r?\\n(?:[A-Za-z-]+: [^\\r\\n]*\\r?\\n)*\\r?\\n)?)"
            + "([A-Za-z0-9+/=\\r\\n]*?)-----END [A-Z0-9 ]+-----", 0);
    /** A one-line public key: optional leading words, 6 Base64 body, 8 comment. */
    public static final RegexPattern valuePattern = new RegexPattern(
            "((([\\w@.-]+)\\s+)?(([\\w@.-]+)\\s+)?)([A-Za-z0-9+/]{16,}={0,2})(\\s+(.*))?", 0);

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    // ---- certificates and names

    public static X509Certificate parseCertificate(byte[] data) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(normalizeBytes(data)));
        } catch (Exception e) {
            throw new CryptoException(e, 271, CryptoException.messageOf(e));
        }
    }

    /** DER bytes of a certificate or key given as DER, Base64 text or a PEM block. */
    public static byte[] normalizeBytes(byte[] data) {
        String text = ByteUtil.decodeText(data);
        int begin = text.indexOf("-----BEGIN ");
        if (begin >= 0) {
            int bodyStart = text.indexOf("-----", begin + 11);
            int end = text.indexOf("-----END ", bodyStart + 5);
            if (bodyStart < 0 || end < 0) return data;
            String body = text.substring(bodyStart + 5, end).replace("\r", "");
            int headerEnd = body.indexOf("\n\n");
            if (body.contains(":") && headerEnd >= 0) body = body.substring(headerEnd + 2);
            return ByteUtil.encodeStringBytes(body.trim());
        }
        if (data.length > 0 && ByteUtil.isPrintable(data)) {
            try {
                return ByteUtil.encodeStringBytes(text.trim());
            } catch (IllegalArgumentException e) {
                return data;
            }
        }
        return data;
    }

    /** Text of an encoded name; RFC 2253 form when rfc2253 is set. */
    public static String formatDn(SequenceContainer name, boolean rfc2253) {
        X500Principal principal = new X500Principal(name.toByteArray());
        return rfc2253 ? principal.getName(X500Principal.RFC2253) : principal.toString();
    }

    public static String formatDn(SequenceContainer name) {
        return formatDn(name, false);
    }

    /** A distinguished name without blanks around its separators; other text is only trimmed. */
    public static String normalizeDistinguishedName(String dn) {
        if (dn == null) return "";
        try {
            return new X500Principal(dn).getName(X500Principal.RFC2253);
        } catch (IllegalArgumentException e) {
            return dn.trim().replaceAll("\\s*([,;+=])\\s*", "$1");
        }
    }

    /** Date of an ASN.1 time: tag 0x17 UTCTime, otherwise GeneralizedTime. */
    public static Date parseDateValue(int tag, String text) {
        try {
            String pattern = (tag == 0x17) ? "yyMMddHHmmss" : "yyyyMMddHHmmss";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // UTCTime years 50-99 are 19xx and 00-49 are 20xx (window from 1950-01-01 UTC).
            if (tag == 0x17) format.set2DigitYearStart(new Date(-631152000000L));
            return format.parse(text.replace("Z", ""));
        } catch (Exception e) {
            throw new CryptoException(e, 271, CryptoException.messageOf(e));
        }
    }

    public static PublicKey toPublicKey(Certificate2 keyInfo) {
        try {
            return BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(keyInfo.toByteArray()));
        } catch (Exception e) {
            throw new CryptoException(e, 271, CryptoException.messageOf(e));
        }
    }

    /** The key algorithm of a subject public key info. */
    public static String parseAttributeList(Certificate2 keyInfo) {
        PublicKey key = toPublicKey(keyInfo);
        return key == null ? "" : key.getAlgorithm();
    }

    /** The key size in bits of a subject public key info, 0 when unknown. */
    public static int getCachedValue(Certificate2 keyInfo) {
        PublicKey key = toPublicKey(keyInfo);
        if (key instanceof RSAPublicKey) return ((RSAPublicKey) key).getModulus().bitLength();
        if (key instanceof DSAPublicKey) return ((DSAPublicKey) key).getParams().getP().bitLength();
        return 0;
    }

    /** The signature algorithm named by an identifier. */
    public static String lookup(ObjectIdentifier algorithm) {
        try {
            return Signature.getInstance(algorithm.oidText).getAlgorithm();
        } catch (Exception e) {
            return algorithm.oidText;
        }
    }

    /** The extensions of a certificate's [3] field as CertificateExtension records. */
    public static Vector toAttributes(AttributeSet set) {
        Vector out = new Vector();
        ASN1Sequence seq = ASN1Sequence.getInstance(set.value);
        for (int i = 0; i < seq.size(); i++) {
            org.bouncycastle.asn1.x509.Extension ext = org.bouncycastle.asn1.x509.Extension.getInstance(seq.getObjectAt(i));
            out.add(new CertificateExtension(ext.getExtnId().getId(), ext.getExtnValue().getOctets(), ext.isCritical()));
        }
        return out;
    }

    /** Verifies a signature over the to-be-signed bytes with the certificate of the issuer node. */
    public static boolean verifyWithParams(byte[] signatureBits, byte[] tbs, ObjectIdentifier algorithm, DnNode issuer) throws CryptoException2 {
        try {
            byte[] sig = new byte[signatureBits.length - 1];
            System.arraycopy(signatureBits, 1, sig, 0, sig.length);
            Signature verifier = Signature.getInstance(algorithm.oidText);
            verifier.initVerify(issuer.getCertificate().getPublicKey());
            verifier.update(tbs);
            return verifier.verify(sig);
        } catch (Exception e) {
            throw new CryptoException2(CryptoException.messageOf(e));
        }
    }

    /** True when the certificate's signature verifies with the issuer certificate's key. */
    public static boolean verifyEnvelope(byte[] certificate, byte[] issuer) {
        try {
            parseCertificate(certificate).verify(parseCertificate(issuer).getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Orders certificates (FileInfo) so that each one's issuer follows it, leaf first. */
    public static void orderChain(Vector certificates) {
        int n = certificates.size();
        if (n < 2) return;
        X509Certificate[] certs = new X509Certificate[n];
        for (int i = 0; i < n; i++) certs[i] = parseCertificate(((FileInfo) certificates.get(i)).toByteArray());
        int leaf = 0;
        for (int i = 0; i < n; i++) {
            boolean issuesOther = false;
            for (int j = 0; j < n; j++) {
                if (i != j && certs[j].getIssuerX500Principal().equals(certs[i].getSubjectX500Principal())) issuesOther = true;
            }
            if (!issuesOther) { leaf = i; break; }
        }
        Vector ordered = new Vector();
        boolean[] used = new boolean[n];
        for (int cur = leaf; cur >= 0 && !used[cur]; ) {
            used[cur] = true;
            ordered.add(certificates.get(cur));
            int next = -1;
            for (int j = 0; j < n; j++) {
                if (!used[j] && certs[j].getSubjectX500Principal().equals(certs[cur].getIssuerX500Principal())) next = j;
            }
            cur = next;
        }
        for (int i = 0; i < n; i++) if (!used[i]) ordered.add(certificates.get(i));
        certificates.clear();
        certificates.addAll(ordered);
    }

    /** Adds the node's certificate chain (leaf first) from its store, or the node alone. */
    public static void buildChain(DnNode node, String alias, Vector out) {
        if (node == null) return;
        if (node.store == null) {
            out.add(node);
            return;
        }
        DnNode[] chain = node.store.listEntries(alias);
        for (int i = 0; i < chain.length; i++) out.add(chain[i]);
    }

    /** Readable text of chain status bits (1 time validity, 0x20 untrusted root); empty for none. */
    public static String keyUsageToString(int status) {
        StringBuilder sb = new StringBuilder();
        if ((status & 1) != 0) sb.append("not time valid");
        if ((status & 0x20) != 0) sb.append(sb.length() > 0 ? ", " : "").append("untrusted root");
        int other = status & ~0x21;
        if (other != 0) sb.append(sb.length() > 0 ? ", " : "").append("status 0x").append(Integer.toHexString(other));
        return sb.toString();
    }

    // ---- digests, files, stores

    /** Lower-case hex digest of the data under the named digest. */
    public static String encodeDigest(String digestName, byte[] data) {
        try {
            return ByteUtil.decodeBytesToString(MessageDigest.getInstance(digestName).digest(data)).toLowerCase();
        } catch (Exception e) {
            throw new CryptoException(e, 272, CryptoException.messageOf(e));
        }
    }

    public static byte[] readFileBytes2(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new CryptoException(e, 271, CryptoException.messageOf(e));
        }
    }

    /** An empty platform key store; its default type reads both PKCS#12 and JKS files. */
    public static KeyStore openKeyStore(int type, String provider) throws Exception {
        return KeyStore.getInstance(KeyStore.getDefaultType());
    }

    // ---- PEM text

    /** Reflows a one-line PEM block into lines; empty when the text holds none. */
    public static String splitPemLines(String text) {
        int begin = text.indexOf("-----BEGIN ");
        if (begin < 0) return "";
        int headEnd = text.indexOf("-----", begin + 11);
        int end = text.indexOf("-----END ", headEnd + 5);
        if (headEnd < 0 || end < 0) return "";
        int tailEnd = text.indexOf("-----", end + 9);
        String body = text.substring(headEnd + 5, end).replaceAll("\\s", "");
        StringBuilder sb = new StringBuilder(text.substring(begin, headEnd + 5)).append('\n');
        for (int i = 0; i < body.length(); i += 64) sb.append(body, i, Math.min(body.length(), i + 64)).append('\n');
        sb.append(text, end, tailEnd < 0 ? text.length() : tailEnd + 5).append('\n');
        return sb.toString();
    }

    /** Collects the DER of each PEM block: certificates, keys, others; true when any was found. */
    public static boolean parseEntries(String text, Vector certs, Vector keys, Vector others) {
        RegexScanner scanner = attributePattern.matcher(text);
        boolean found = false;
        while (scanner.matched) {
            byte[] der = normalizeBytes(ByteUtil.getBytesDefault(scanner.group(0)));
            String label = scanner.group(1);
            if (label.endsWith("KEY")) keys.add(der);
            else if (label.endsWith("CERTIFICATE")) certs.add(der);
            else others.add(der);
            found = true;
            if (!scanner.find()) break;
        }
        return found;
    }

    // ---- keys into a Document and back

    /** Fills the document from Java keys: RSA as state 1, DSA as state 2, others as encodings (state 3). */
    public static void copyKeyState(Document doc, AsymmetricKeyBase key) {
        fillDocument(doc, key.publicKey, key.privateKey);
    }

    static void fillDocument(Document doc, PublicKey pub, PrivateKey priv) {
        Key any = priv != null ? priv : pub;
        if (any instanceof java.security.interfaces.RSAKey) {
            doc.state = 1;
            if (pub instanceof RSAPublicKey) {
                doc.rsaKey.iv = unsigned(((RSAPublicKey) pub).getModulus());
                doc.rsaKey.key = unsigned(((RSAPublicKey) pub).getPublicExponent());
            }
            if (priv instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) priv;
                doc.rsaKey.iv = unsigned(k.getModulus());
                doc.rsaKey.key = unsigned(k.getPublicExponent());
                doc.rsaKey.signature = unsigned(k.getPrivateExponent());
                doc.rsaKey.salt = unsigned(k.getPrimeP());
                doc.rsaKey.nonce = unsigned(k.getPrimeQ());
                doc.rsaKey.tag = unsigned(k.getPrimeExponentP());
                doc.rsaKey.payload = unsigned(k.getPrimeExponentQ());
                doc.rsaKey.aad = unsigned(k.getCrtCoefficient());
            }
        } else if (any instanceof java.security.interfaces.DSAKey) {
            doc.state = 2;
            DSAParams params = ((java.security.interfaces.DSAKey) any).getParams();
            doc.ecKey.modulus = unsigned(params.getP());
            doc.ecKey.prime = unsigned(params.getQ());
            doc.ecKey.base = unsigned(params.getG());
            if (pub instanceof DSAPublicKey) doc.ecKey.secondBase = unsigned(((DSAPublicKey) pub).getY());
            if (priv instanceof DSAPrivateKey) doc.ecKey.extraValue = unsigned(((DSAPrivateKey) priv).getX());
        } else if (any != null) {
            doc.state = 3;
            if (pub != null) doc.derKey.publicKey = pub.getEncoded();
            if (priv != null) doc.derKey.firstKey = priv.getEncoded();
        }
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) return ByteUtil.subArray(b, 1, b.length - 1);
        return b;
    }

    /** The Java key pair held by the document; null when it holds no key. */
    public static AsymmetricKeyBase toJavaKey(Document doc, String password) {
        if (doc == null || !doc.hasKeyData()) return null;
        try {
            KeyData out = new KeyData();
            out.keyBits = doc.state;
            if (doc.isRsa()) {
                CipherParams k = doc.copyRsaKey();
                KeyFactory factory = KeyFactory.getInstance("RSA");
                out.modulus = new BigInteger(1, k.iv);
                out.publicExponent = k.key == null ? null : new BigInteger(1, k.key);
                if (k.key != null) out.publicKey = factory.generatePublic(new RSAPublicKeySpec(out.modulus, out.publicExponent));
                if (k.signature != null && k.salt != null && k.nonce != null && k.key != null) {
                    out.primeP = new BigInteger(1, k.salt);
                    out.primeQ = new BigInteger(1, k.nonce);
                    out.coefficient = new BigInteger(1, k.aad);
                    out.privateKey = factory.generatePrivate(new RSAPrivateCrtKeySpec(out.modulus, out.publicExponent,
                            new BigInteger(1, k.signature), out.primeP, out.primeQ, new BigInteger(1, k.tag),
                            new BigInteger(1, k.payload), out.coefficient));
                }
            } else if (doc.isEc()) {
                DsaKey k = doc.computePublicValue(doc.ecKey);
                KeyFactory factory = KeyFactory.getInstance("DSA");
                BigInteger p = new BigInteger(1, k.modulus), q = new BigInteger(1, k.prime), g = new BigInteger(1, k.base);
                out.publicKey = factory.generatePublic(new DSAPublicKeySpec(new BigInteger(1, k.secondBase), p, q, g));
                if (k.extraValue != null) out.privateKey = factory.generatePrivate(new DSAPrivateKeySpec(new BigInteger(1, k.extraValue), p, q, g));
            } else if (doc.isDerKey()) {
                out.publicKey = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(doc.derKey.publicKey));
                if (doc.derKey.firstKey != null) out.privateKey = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(doc.derKey.firstKey));
            } else {
                return null;
            }
            return out;
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 280, CryptoException.messageOf(e));
        }
    }

    /** Loads a subject public key info into the document. */
    public static void toJavaKey(Document doc, byte[] publicKeyInfo) {
        try {
            fillDocument(doc, BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(publicKeyInfo)), null);
        } catch (Exception e) {
            throw new CryptoException(e, 280, CryptoException.messageOf(e));
        }
    }

    /** Loads a DER key: PKCS#8, PKCS#1 RSA, OpenSSL DSA, or a subject public key info. */
    static void importDer(Document doc, byte[] der, boolean publicOnly) {
        try {
            if (publicOnly) {
                try {
                    toJavaKey(doc, der);
                } catch (CryptoException e) {
                    org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(der);
                    fillDocument(doc, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())), null);
                }
                return;
            }
            ASN1Sequence seq = ASN1Sequence.getInstance(der);
            PrivateKey priv;
            if (seq.size() == 9 || seq.size() == 10) {
                RSAPrivateKey k = RSAPrivateKey.getInstance(seq);
                priv = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                        k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
                fillDocument(doc, null, priv);
            } else if (seq.size() == 6) {
                BigInteger[] v = new BigInteger[6];
                for (int i = 0; i < 6; i++) v[i] = ASN1Integer.getInstance(seq.getObjectAt(i)).getValue();
                KeyFactory factory = KeyFactory.getInstance("DSA");
                fillDocument(doc, factory.generatePublic(new DSAPublicKeySpec(v[4], v[1], v[2], v[3])),
                        factory.generatePrivate(new DSAPrivateKeySpec(v[5], v[1], v[2], v[3])));
            } else {
                priv = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(seq));
                fillDocument(doc, null, priv);
            }
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 280, CryptoException.messageOf(e));
        }
    }

    /** Loads a DER key; publicKey selects a public key encoding. */
    public static void importPemKey(Document doc, byte[] der, boolean encrypted, boolean publicKey, String passphrase) {
        importDer(doc, der, publicKey);
    }

    /** Loads a decrypted traditional key of the given kind (1 RSA, 2 DSA, 3 other PKCS#8). */
    public static void parseSigned(Document doc, int kind, byte[] der) {
        importDer(doc, der, false);
    }

    /** Loads the key of every PEM block in the text. */
    public static void parseKeyString(Document doc, String pemText) {
        try {
            PemReader reader = new PemReader(new StringReader(pemText));
            PemObject block = reader.readPemObject();
            if (block == null) throw new CryptoException(271, MESSAGE_PREFIX);
            importDer(doc, block.getContent(), block.getType().endsWith("PUBLIC KEY"));
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 271, CryptoException.messageOf(e));
        }
    }

    public static void parsePemBlock(Document doc, String pemText) {
        parseKeyString(doc, pemText);
    }

    /** Loads a PKCS#8 EncryptedPrivateKeyInfo with the passphrase. */
    public static void loadEncryptedKey(Document doc, byte[] der, String passphrase) {
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName(), BC);
            Cipher cipher = Cipher.getInstance(info.getAlgName(), BC);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(passphrase.toCharArray())), info.getAlgParameters());
            importDer(doc, info.getKeySpec(cipher).getEncoded(), false);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 280, CryptoException.messageOf(e));
        }
    }

    /**
     * OpenSSL PEM encryption (DEK-Info): the key is derived from passphrase and the first 8 IV bytes
     * (one MD5 round per block), the cipher named by dekInfo (AES-n-CBC, DES-EDE3-CBC, DES-CBC) runs in CBC.
     */
    public static byte[] encryptData(byte[] data, String passphrase, String dekInfo, byte[] iv, boolean encrypt) {
        try {
            String name = dekInfo.toUpperCase();
            String algorithm;
            int keyLength;
            if (name.startsWith("AES-")) {
                algorithm = "AES";
                keyLength = Integer.parseInt(name.substring(4, 7)) / 8;
            } else if (name.startsWith("DES-EDE3")) {
                algorithm = "DESede";
                keyLength = 24;
            } else if (name.startsWith("DES-")) {
                algorithm = "DES";
                keyLength = 8;
            } else {
                throw new CryptoException(280, dekInfo);
            }
            byte[] pass = ByteUtil.getBytesDefault(passphrase);
            byte[] key = new byte[keyLength];
            byte[] prev = new byte[0];
            for (int filled = 0; filled < keyLength; ) {
                prev = ByteUtil.encodeWithMode(6, ByteUtil.concat(ByteUtil.concat(prev, pass), ByteUtil.subArray(iv, 0, 8)));
                int n = Math.min(prev.length, keyLength - filled);
                System.arraycopy(prev, 0, key, filled, n);
                filled += n;
            }
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 280, CryptoException.messageOf(e));
        }
    }

    /** PBES2: key from the password by the named KDF, then the named cipher with the IV. */
    public static byte[] cipherData(byte[] data, String password, String cipherName, byte[] salt, boolean encrypt,
            String kdfName, int iterations, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(cipherName, BC);
            int keyBits = cipher.getBlockSize() * 8 >= 128 ? Cipher.getMaxAllowedKeyLength(cipherName)
                    : cipherName.toUpperCase().startsWith("DESEDE") ? 192 : 64;
            keyBits = Math.min(keyBits, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(kdfName, BC);
            byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, keyBits)).getEncoded();
            String base = cipherName.indexOf('/') > 0 ? cipherName.substring(0, cipherName.indexOf('/')) : cipherName;
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, base), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e, 280, CryptoException.messageOf(e));
        }
    }

    /** Loads an OpenSSH private key (openssh-key-v1 blob, unencrypted). */
    public static void importWrappedKey(Document doc, byte[] blob, String passphrase) {
        try {
            PrivateKeyInfo info = PrivateKeyInfoFactory.createPrivateKeyInfo(OpenSSHPrivateKeyUtil.parsePrivateKeyBlob(blob));
            fillDocument(doc, null, BouncyCastleProvider.getPrivateKey(info));
        } catch (Exception e) {
            throw new CryptoException(e, 280, CryptoException.messageOf(e));
        }
    }

    /** Loads an SSH public key blob. */
    public static void importKeyBlob(Document doc, byte[] blob) {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(OpenSSHPublicKeyUtil.parsePublicKey(blob));
            fillDocument(doc, BouncyCastleProvider.getPublicKey(info), null);
        } catch (Exception e) {
            throw new CryptoException(e, 280, CryptoException.messageOf(e));
        }
    }

    /**
     * Reads "Name: value" key-file fields into the document's attributes; the Base64 lines that
     * follow a line-count field are joined under that field's name, and a public key blob is loaded.
     */
    public static void parseKeyFields(Document doc, String text) {
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(": ");
            if (colon <= 0) continue;
            String name = lines[i].substring(0, colon);
            String value = lines[i].substring(colon + 2).trim();
            if (name.endsWith("-Lines")) {
                int count = Integer.parseInt(value);
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < count && i + 1 < lines.length; j++) sb.append(lines[++i].trim());
                value = sb.toString();
                if (name.startsWith("Public")) importKeyBlob(doc, ByteUtil.encodeStringBytes(value));
            }
            doc.attributes.put(name, value);
        }
    }

    /** PEM text of the document's public key. */
    public static String formatValue(Document doc) {
        AsymmetricKeyBase key = toJavaKey(doc, "");
        byte[] der = key == null || key.publicKey == null ? Constants.EMPTY_BYTES : key.publicKey.getEncoded();
        return ByteUtil.bytesToString(ByteUtil.wrapPemBlock(der, "PUBLIC KEY"));
    }

    /** Loads a PEM key that may be a PKCS#8 encrypted key (decrypted with the passphrase). */
    public static void parseResponse(Document doc, String pemText, String passphrase) {
        try {
            PemObject block = new PemReader(new StringReader(pemText)).readPemObject();
            if (block == null) throw new CryptoException(271, MESSAGE_PREFIX);
            if (passphrase != null && passphrase.length() > 0 && block.getType().startsWith("ENCRYPTED")) {
                loadEncryptedKey(doc, block.getContent(), passphrase);
            } else {
                importDer(doc, block.getContent(), block.getType().endsWith("PUBLIC KEY"));
            }
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(e, 271, CryptoException.messageOf(e));
        }
    }

    /**
     * A self-signed certificate for the document's key: subject name, serial, validity from
     * startDays for days, signed with "digestNamewith" the key algorithm; returned parsed.
     */
    public static DeflateBlockWriter createEncryptedMessage(Document doc, String subject, int serial, int startDays, int days,
            Object extensions, Object issuerKey, String digestName) throws CryptoException2 {
        try {
            AsymmetricKeyBase key = toJavaKey(doc, "");
            org.bouncycastle.asn1.x509.V1TBSCertificateGenerator gen = new org.bouncycastle.asn1.x509.V1TBSCertificateGenerator();
            org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name(subject);
            String sigName = digestName + "with" + key.privateKey.getAlgorithm();
            org.bouncycastle.asn1.x509.AlgorithmIdentifier sigAlg = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                    new org.bouncycastle.asn1.ASN1ObjectIdentifier(signatureOid(sigName)));
            long now = System.currentTimeMillis() + startDays * 86400000L;
            gen.setSerialNumber(new ASN1Integer(serial));
            gen.setIssuer(name);
            gen.setSubject(name);
            gen.setStartDate(new org.bouncycastle.asn1.x509.Time(new Date(now)));
            gen.setEndDate(new org.bouncycastle.asn1.x509.Time(new Date(now + days * 86400000L)));
            gen.setSignature(sigAlg);
            gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.publicKey.getEncoded()));
            org.bouncycastle.asn1.x509.TBSCertificate tbs = gen.generateTBSCertificate();
            Signature signer = Signature.getInstance(sigName);
            signer.initSign(key.privateKey);
            signer.update(tbs.getEncoded());
            byte[] der = org.bouncycastle.asn1.x509.Certificate.getInstance(new org.bouncycastle.asn1.DERSequence(
                    new org.bouncycastle.asn1.ASN1Encodable[] {tbs, sigAlg, new org.bouncycastle.asn1.DERBitString(signer.sign())})).getEncoded();
            DeflateBlockWriter out = new DeflateBlockWriter();
            out.parse(der, 0);
            return out;
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException2(CryptoException.messageOf(e));
        }
    }

    // ---- certificate handles to key records

    /** The RSA key of the node's certificate, or the store's private key when privateKey is set. */
    public static CipherParams getRsaKeyData(DnNode node, boolean privateKey) {
        Document doc = new Document();
        PrivateKey priv = privateKey && node.store != null ? node.store.getPrivateKey(node.subject) : null;
        fillDocument(doc, node.getCertificate().getPublicKey(), priv);
        return priv == null && doc.isRsa() ? doc.rsaKey : doc.copyRsaKey();
    }

    /** The EC key of the node's certificate: the point's coordinates in encodedA and encodedB. */
    public static Payload toEcKeyData(DnNode node) {
        Payload out = new Payload();
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(node.getCertificate().getPublicKey().getEncoded());
        java.security.PublicKey key = node.getCertificate().getPublicKey();
        if (key instanceof java.security.interfaces.ECPublicKey) {
            int bits = ((java.security.interfaces.ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
            out.type = bits <= 256 ? 0 : bits <= 384 ? 1 : 2;
        }
        out.setEncoded(info.getPublicKeyData().getBytes());
        return out;
    }

    /** The object identifier BouncyCastle registers for a signature algorithm name. */
    static String signatureOid(String name) throws Exception {
        String algorithm = Signature.getInstance(name, BC).getAlgorithm();
        java.security.Provider.Service service = BC.getService("Signature", algorithm);
        String canonical = service == null ? algorithm : service.getAlgorithm();
        for (java.util.Map.Entry<Object, Object> e : BC.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (k.startsWith("Alg.Alias.Signature.OID.") && canonical.equalsIgnoreCase(String.valueOf(e.getValue()))) {
                return k.substring("Alg.Alias.Signature.OID.".length());
            }
        }
        throw new java.security.NoSuchAlgorithmException(name);
    }
}
