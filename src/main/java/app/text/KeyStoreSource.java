/*
 * Presents a java.security.KeyStore, or a single cached X509 certificate, through the
 * ConfigKeyStore operations, and defers to the superclass whenever bootType is 6 or higher.
 * storeSecret loads the store from inline bytes or from a named file, then records the type, the
 * bytes and the password for later calls to reuse. Lookups by alias read the loaded store.
 * findCertificate searches the store by issuer and serial, by subject text, or by encoded
 * certificate bytes. unwrapSessionKey caches the certificate it finds and copies its dates,
 * digests, extensions, names and serial into a RecordHolder, while listEntries and loadKeyEntry
 * build a DnNode for each certificate from the recorded source.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

public class KeyStoreSource extends ConfigKeyStore {
 /**
  * Null until storeSecret succeeds, and null again after reset(true) or when a load starts.
  */
 public KeyStore keyStore = null;
 /**
  * Cached leaf certificate. It is set by importCertificate or unwrapSessionKey, or parsed lazily
  * from certChainBytes.
  */
 public X509Certificate certificate = null;
    /**
     * Password used to recover private keys. storeSecret sets it to the store password.
     */
    public String password2 = "";
    /**
     * Bytes from the last successful storeSecret. They are passed to each DnNode together with
     * bootType and storePassword.
     */
    public byte[] sourceBytes = Constants.EMPTY_BYTES;

    public KeyStoreSource() {
        new Vector();
    }

  @Override
  public X509Certificate getLeafCertificate() {
        // Parsing happens only while no certificate is cached. Once one is cached, it is returned
        // unchanged.
        if (certificate == null && certChainBytes != null && certChainBytes.length > 0) {
            certificate = CertificateUtil.parseCertificate(certChainBytes);
        }
     return certificate;
  }

    @Override
    public PrivateKey getPrivateKey(String alias) {
    // Types 6 and above are handled entirely by the superclass.
    if (bootType >= 6) { return super.getPrivateKey(alias); }
        if (alias == null) { return null; }

        PrivateKey key = null;
        try {
            // A missing store, an unknown alias and a certificate-only entry all give null. An
            // empty password2 becomes an empty char array rather than null.
            if (keyStore == null || !keyStore.isKeyEntry(alias)) { return null; }
      
        char[] pass2 = Constants.EMPTY_CHARS;
            if (password2 != null && password2.length() > 0) { pass2 = password2.toCharArray(); }
            key = (PrivateKey)keyStore.getKey(alias, pass2);
            
        } catch (UnrecoverableKeyException ukex) {
        // A wrong-password failure surfaces as code 289 only for types 4 and 5. For other types,
        // and for any other exception, null is returned.
        if (bootType == 4 || bootType == 5) {
                throw new CryptoException(289,
            CertificateUtil.MESSAGE_PREFIX + ErrorStrings.toTripleKey(380, 25, 123)+ukex.getMessage());
            }
        } catch (Exception ex) {
      // ignore
        }
        return key;
    }

    @Override
    public Certificate[] getCertificateChain(String alias) {
    if (bootType >= 6) { return super.getCertificateChain(alias); }
        try {
            // A missing store makes this call throw, and the exception is turned into a null
            // result.
            return keyStore.getCertificateChain(alias);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public boolean containsAlias(String alias) {
    if (bootType >= 6) { return super.containsAlias(alias); }
  boolean contained = false;
        try {
      // Only key entries count. A certificate-only alias, or a missing store, gives false.
      contained = keyStore.isKeyEntry(alias);
        } catch (Exception ex) {
      // ignore
        }
  return contained;
    }

    @Override
    public void reset(boolean deleteCert) {
        // With false, nothing is cleared.
        if (deleteCert) { keyStore = null; certificate = null; }
    }
  
   @Override
   public void importCertificate(X509Certificate cert) {
       certificate = cert;
   }
   
 @Override
 public String getPassphrase(String alias) {
    // For types 6 and up, the superclass is called and an empty string is returned in place of its
    // result.
    if (bootType >= 6) {
     super.getPassphrase(alias);
     return "";
    }
        try {
         if (keyStore != null) {
          // Looks up the certificate for the alias and returns the first alias the store maps to
          // that same certificate. This can differ from the argument when several aliases hold one
          // certificate.
          Certificate cert = keyStore.getCertificate(alias);
          return keyStore.getCertificateAlias(cert);
        }
        } catch (Exception ex) {
            // ignore
        }
        return null;
    }

    @Override
    public void storeSecret(int type, byte[] bytes, String pw) {
    if (type >= 6) { super.storeSecret(type, bytes, pw); return; }
        // Both cached values are cleared before loading, so a failed load leaves neither a store
        // nor a certificate behind.
        keyStore = null;
        certificate = null;
        
        // Types 0 and 1 are rejected with code 702, and the message includes the type.
        if (type < 2) {
            throw new CryptoException(702,
            ErrorStrings.toTripleKey(24, 65, 40)+type +
            ErrorStrings.toTripleKey(89, 10, 15));
        }
        
        // types 3 and 5 carry the store itself, types 2 and 4 a file name
        InputStream is = null;
        // Types below 2 have already thrown and types 6 and up have returned, so only 2 to 5 reach
        // here and is is always set.
        switch (type) {
        case 3:
        case 5:
            // Input that is printable as text is converted by compressRange before it is parsed as
            // a store.
            if (ByteUtil.isPrintable(bytes)) {
                bytes = ByteUtil.compressRange(1, bytes, 0, bytes.length);
            }
            is = new ByteArrayInputStream(bytes);
            break;
        case 2:
        case 4:
            // The file name comes from ByteUtil.decodeTrimmedNul. A failure to open the file
            // becomes code 271.
            try {
                is = new FileInputStream(ByteUtil.decodeTrimmedNul(bytes));
            } catch (Exception ex) {
                throw new CryptoException(271,
            ErrorStrings.toTripleKey(99, 31, 84)+CryptoException.messageOf(ex));
            }
            break;
        }
        
        try {
        // openKeyStore receives the inherited password field, not pw.
        keyStore = CertificateUtil.openKeyStore(type, password);

        char[] passArray = null;
            // A null or empty pw means no password. Types 2 and 3 require one, and the code 271
            // thrown here is caught below and rewrapped with the load-failure prefix. Types 4 and
            // 5 load with a null password.
            if (pw != null && pw.length() > 0) { passArray = pw.toCharArray(); }
           else {
             if (type == 2 ||
              type == 3) {
                throw new CryptoException(271,
                    ErrorStrings.toTripleKey(130, 113, 86));
            }
            }
            keyStore.load(is, passArray);
        } catch (Exception ex) {
            throw new CryptoException(271,
            ErrorStrings.toTripleKey(243, 31, 68)+CryptoException.messageOf(ex));
        } finally {
            // The stream is closed whether the load succeeds or fails.
            if (is != null) { try { is.close(); } catch (IOException ex2) { } }
        }
        
        // These fields are recorded only after the load succeeds.
        bootType = type;
        sourceBytes = bytes;
        storePassword = pw;
     password2 = pw;
    }
    
    @Override
    public int getFormatVersion() {
    if (bootType >= 6) { return super.getFormatVersion(); }
  // Returns -1 when a certificate is cached and 0 otherwise.
  if (certificate != null) { return -1; }
    else { return 0; }
    }
    
    @Override
    public PublicKey getPublicKey(String keyId, byte[] parameters) {
    if (bootType >= 6) { return super.getPublicKey(keyId, parameters); }
    PublicKey key = null;
        if (certificate != null) {
            key = certificate.getPublicKey();
        }
    return key;
    }
 
    @Override
    public String signValue(String hashName, byte[] data) {
    if (bootType >= 6) { return super.signValue(hashName, data); }
        // hashName is used as the subject search text and data as the encoding to match, with
        // issuer and serial empty. findCertificate throws 272 when a loaded store has no match, so
        // a null cert here means either no store is loaded or both search inputs are empty.
        Certificate cert = findCertificate("",
     "", hashName, data);

        byte[] key = Constants.EMPTY_BYTES;
        Key publicKey = null;
        if (cert != null) { publicKey = cert.getPublicKey(); }
        // With no certificate, the empty byte array is wrapped instead of a key encoding.
        byte[] blob = ByteUtil.wrapPemBlock(publicKey != null ? publicKey.getEncoded() : key,
      ErrorStrings.toTripleKey(370, 10, 110));
        return ByteUtil.bytesToString(blob);
    }

    @Override
    public RecordHolder unwrapSessionKey(String subject, byte[] bytes) {
        // The subject and a copy of the bytes are stored before branching, so for types 6 and up
        // getLeafCertificate can later parse certChainBytes.
        this.lastAlias = subject;
        certChainBytes = ByteUtil.copyOf(bytes);
        if (bootType >= 6) {
            return findEntry("", "", subject, bytes, null);
        }
        // The cached certificate is replaced even when the search yields null.
        X509Certificate cert = findCertificate("", "", subject, bytes);
        certificate = cert;
        RecordHolder info = new RecordHolder();
        if (cert != null) {
            byte[] encoded = Constants.EMPTY_BYTES;
            // If encoding fails, the payload stays empty and the digests are taken over the empty
            // array.
            try {
                encoded = cert.getEncoded();
            } catch (Exception ex) {
                // ignore
            }
            info.setPayload(encoded);
            CertificateUtil.encodeDigest(ErrorStrings.toTripleKey(343, 3, 31), encoded);
            // thumbprint and longThumbprint hold two digests of the same encoding, each with its
            // own algorithm token.
            info.thumbprint = CertificateUtil.encodeDigest(ErrorStrings.toTripleKey(346, 4, 121), encoded);
            info.longThumbprint = CertificateUtil.encodeDigest(ErrorStrings.toTripleKey(350, 6, 87), encoded);
            Date notBefore = cert.getNotBefore();
            String datePattern = DateUtil.DATE_PATTERN_6;
            // The start of the validity period goes into name and the end into owner, both
            // formatted with DATE_PATTERN_6.
            info.name = DateUtil.format3(notBefore, datePattern);
            info.owner = DateUtil.format3(cert.getNotAfter(), datePattern);
            // Critical extensions are listed first and non-critical ones after them, each with its
            // raw value and a criticality flag.
            Vector extensions = new Vector();
            Set<String> criticalOids = cert.getCriticalExtensionOIDs();
            if (criticalOids != null) {
                for (String oid : criticalOids) {
                    extensions.add(new CertificateExtension(oid, cert.getExtensionValue(oid), true));
                }
            }
            Set<String> nonCriticalOids = cert.getNonCriticalExtensionOIDs();
            if (nonCriticalOids != null) {
                for (String oid : nonCriticalOids) {
                    extensions.add(new CertificateExtension(oid, cert.getExtensionValue(oid), false));
                }
            }
            info.attributes = extensions;
            // host receives the issuer DN text, and version receives the issuer X500 name in the
            // format named by the token.
            info.host = cert.getIssuerDN().toString();
            info.version = cert.getIssuerX500Principal().getName(ErrorStrings.toTripleKey(356, 7, 33));
            try {
                KeyStore store = keyStore;
                if (store != null) {
                    // realm is the store alias of this certificate, looked up by certificate
                    // rather than by subject. A store failure leaves realm at whatever was set
                    // before the failure.
                    info.realm = store.getCertificateAlias(cert);
                    // the BC provider reports the first alias of the store instead
                    if (keyStore.getProvider() != null && "BC".equals(keyStore.getProvider().getName())) {
                        Enumeration<String> aliases = keyStore.aliases();
                        if (aliases.hasMoreElements()) {
                            info.realm = aliases.nextElement();
                        }
                    }
                }
            } catch (Exception ex) {
                // ignore
            }
            Key publicKey = cert.getPublicKey();
            if (publicKey != null) {
                publicKey.getEncoded();
            }
            // user holds the key algorithm name, or an empty string when there is no key.
            info.user = publicKey != null ? publicKey.getAlgorithm() : "";
            PublicKey publicKey2 = cert.getPublicKey();
            BigInteger modulus;
            if (publicKey2 instanceof RSAPublicKey) {
                modulus = ((RSAPublicKey) publicKey2).getModulus();
                modulus.bitLength();
            } else if (publicKey2 instanceof DSAPublicKey) {
                modulus = ((DSAPublicKey) publicKey2).getY();
                modulus.bitLength();
            }
            // a negative serial number is read as unsigned
            info.password = (cert.getSerialNumber().signum() < 0
                    ? new BigInteger(1, cert.getSerialNumber().toByteArray()) : cert.getSerialNumber())
                    .toString(16);
            // domain gets the signature algorithm, and port and label get the subject DN in its
            // two text forms.
            info.domain = cert.getSigAlgName();
            info.port = cert.getSubjectDN().toString();
            info.label = cert.getSubjectX500Principal().getName(ErrorStrings.toTripleKey(363, 7, 102));
            Integer.toString(cert.getVersion());
        }
        return info;
    }
   
    public X509Certificate findCertificate(String issuer, String serial, String hash,
        byte[] thumb) {

        // Without a store, only the cached certificate can match. It matches only when its subject
        // name equals hash exactly and issuer, serial and thumb are all empty.
        if (keyStore == null) {
            if (certificate != null &&
            certificate.getSubjectDN().getName().equals(hash) &&
            issuer.length() == 0 && serial.length() == 0 && thumb.length == 0) {
                return certificate;
            } else {
                return null;
            }
        }
        // Issuer together with serial takes priority. Without them, an empty hash and an empty
        // thumb give null at once.
        boolean searchIssuer = false;
        if (issuer != null && issuer.length() != 0 && serial != null &&
            serial.length() != 0) {
            searchIssuer = true;
        } else if ((hash == null || hash.length() == 0) &&
            (thumb == null || thumb.length == 0)) {
            return null;
        }
        
        if (hash != null) {
            // The subject search text is normalized and lower-cased once, so that each
            // certificate's normalized subject can be searched for it as a substring.
            hash = CertificateUtil.normalizeDistinguishedName(hash).toLowerCase();
        }
        
        try {
            Enumeration en = keyStore.aliases();
            while (en.hasMoreElements()) {
                String alias = (String)en.nextElement();
                // Aliases that are neither key entries nor certificate entries are skipped.
                if (!keyStore.isKeyEntry(alias) &&
                    !keyStore.isCertificateEntry(alias)) {
                    continue;
                }
                
                Certificate cert = keyStore.getCertificate(alias);
                if (cert == null || !(cert instanceof X509Certificate)) {
                    continue;
                }
                
                X509Certificate x509cert = (X509Certificate)cert;
                
                // Issuer text must match exactly. The serial is compared in lowercase hex from
                // toString(16), so serial 255 must be given as "ff".
                if (issuer != null && issuer.length() > 0 && serial != null && serial.length() > 0) {
                    if (issuer.equals(
                                x509cert.getIssuerDN().toString()) &&
                        serial.equals(x509cert.getSerialNumber().toString(16))) {
                        return x509cert;
                    }
                } else if (hash != null && hash.length() > 0) {
                    // "*" matches the first certificate reached. Otherwise, any certificate whose
                    // normalized subject contains the text matches.
                    if (hash.equals("*")) {
                        return x509cert;
                    }
                    if (CertificateUtil.normalizeDistinguishedName(
                                x509cert.getSubjectDN().toString()).toLowerCase().indexOf(
                            hash) >= 0) {
                        return x509cert;
                    }
                }
                
                // Each certificate is also compared with thumb, first by its full encoding and
                // then through ByteMatcher. A thumb can therefore match even when the issuer or
                // subject test failed.
                if (ByteUtil.sameContent(x509cert.getEncoded(), thumb)) {
                    return x509cert;
                }

                if (ByteMatcher.matches(
                        x509cert.getEncoded(), thumb)) {
                    return x509cert;
                }
            }
        } catch (Exception ex) {
            // Store errors during the search become code 272.
            String msg = ErrorStrings.toTripleKey(274, 35,  126)+
      CryptoException.messageOf(ex);
            throw new CryptoException(272, msg);
        }
    // The search ends by throwing code 272 instead of returning null.
    throw new CryptoException(272,
    ErrorStrings.toTripleKey(309, 34, 64));
    }

 @Override
 public DnNode[] listEntries(String alias) {
    if (bootType >= 6) { return super.listEntries(alias); }
 Vector nodes = new Vector();
 Certificate[] certs = getCertificateChain(alias);
 // Entries that are not X509 certificates are skipped, and the order of the chain is kept.
 for (int cc = 0; cc < certs.length; cc += 1) {
    if (!(certs[cc] instanceof X509Certificate)) { continue; }
    try {
     // Each node is first built from the recorded source and the subject name. If that fails with
     // code 272, the node is built from the certificate encoding instead, and any other code is
     // rethrown.
     nodes.add(new DnNode(bootType, sourceBytes, storePassword,
      ((X509Certificate)certs[cc]).getSubjectDN().getName(),
      BaseAuthenticator.DEFAULT_AUTHENTICATOR));
       }
      catch (CryptoException ce) {
       if (ce.code != 272) { throw ce; }
       try {
        nodes.add(new DnNode(((X509Certificate)certs[cc]).getEncoded()));
       }
       catch (Exception ce2) { throw new CryptoException(ce2); }
      }
    }
    return (DnNode[])nodes.toArray(new DnNode[0]);
    }

 @Override
 public void loadKeyEntry(Session session) throws KeyStoreException {
    if (bootType >= 6) { super.loadKeyEntry(session); return; }
    Enumeration en;
    // When a store exists its aliases are walked. Otherwise the walk covers the single cached
    // certificate, if there is one.
    if (keyStore != null) {
      en = keyStore.aliases();
      }
   else {
    // Without a store the cached certificate is enumerated directly.
    Vector temp = new Vector();
    if (certificate != null) { temp.addElement(certificate); }
    en = temp.elements();
    }
   while (en.hasMoreElements()) {
    Object element = en.nextElement();
    Certificate cert = null;
    if (keyStore != null) {
      cert = keyStore.getCertificate((String)element);
      }
    else { cert = (Certificate)element; }
    // A null or non-X509 certificate fails the instanceof test and is skipped.
    if (!(cert instanceof X509Certificate)) { continue; }
    DnNode node = new DnNode(bootType, sourceBytes, storePassword,
      ((X509Certificate)cert).getSubjectDN().getName(),
      BaseAuthenticator.DEFAULT_AUTHENTICATOR);
    // For each node, the encoding, subject, title, trusted flag and entry password are logged,
    // with an empty password when the node has no entry.
    session.logHeaderLine(node.getEncoded(), node.getSubjectName(),
       node.getDisplayTitle(), node.entry == null ? "" : node.entry.password,
       node.isTrusted());
    }
 }
}
