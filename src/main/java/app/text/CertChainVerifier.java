package app.text;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Verifies a certificate chain by following issuer names through the chain
 * certificates, or through the trusted certificates when no chain is given.
 */
public class CertChainVerifier implements Listener {
    static {
        // These are built once at class load. The attribute map built in getAttributes stores them
        // as values.
        commonNameKey = IntJoiner.joinThreeIntsAlt(0, 7, 47);
        thirdAliasedKey = IntJoiner.joinThreeIntsAlt(7, 7, 43);
        countryKey = IntJoiner.joinThreeIntsAlt(14, 7, 81);
        localityKey = IntJoiner.joinThreeIntsAlt(21, 7, 79);
        stateKey = IntJoiner.joinThreeIntsAlt(28, 7, 51);
        firstAliasedKey = IntJoiner.joinThreeIntsAlt(35, 7, 19);
        organizationKey = IntJoiner.joinThreeIntsAlt(42, 8, 1);
        orgUnitKey = IntJoiner.joinThreeIntsAlt(50, 8, 66);
        titleKey = IntJoiner.joinThreeIntsAlt(58, 8, 40);
        secondAliasedKey = IntJoiner.joinThreeIntsAlt(66, 8, 110);
        IntJoiner.joinThreeIntsAlt(74, 25, 126);
        spareKey = IntJoiner.joinThreeIntsAlt(99, 25, 30);
        emailKey = IntJoiner.joinThreeIntsAlt(124, 20, 78);
        domainComponentKey = IntJoiner.joinThreeIntsAlt(144, 28, 0);
        sharedAliasedKey = IntJoiner.joinThreeIntsAlt(172, 20, 102);
        spareLabel = IntJoiner.joinThreeIntsAlt(192, 20, 65);
        lockObject = new Object();
        trustedCertificates = null;
    }

    public int status = 0;
    public int flags = 0;
    public String issuerName = "";
    public String subjectName = "";
    public Vector chainCerts = null;
    public boolean done = false;
    public boolean loading = false;
    public Hashtable parsedAttributes = null;
    public Hashtable attributeMap;
    public static Object lockObject;
    /**
     * Certificates used to follow the chain when no chain certificates are
     * given.
     */
    public static Vector trustedCertificates;

    /*
     * Attribute names stored in the attribute map under the distinguished-name
     * keys.
     */
    public static final String commonNameKey;

    public static final String thirdAliasedKey;

    public static final String countryKey;

    public static final String localityKey;

    public static final String stateKey;

    public static final String firstAliasedKey;

    public static final String organizationKey;

    public static final String orgUnitKey;

    public static final String titleKey;

    public static final String secondAliasedKey;

    public static final String spareKey;

    public static final String emailKey;

    public static final String domainComponentKey;

    public static final String sharedAliasedKey;

    public static final String spareLabel;

    /**
     * Runs a session over the certificate and, unless the session has already
     * settled the result, follows the issuer chain.
     *
     * @param certificate The certificate entry to verify.
     * @param issuer      Not used.
     * @param flags       Bit flags that relax the checks.
     * @return The resulting status.
     */
    public int verifyChain(DnNode certificate, String issuer, int flags) {
        // The flags are stored on the instance because applyMatch and checkIssuer read this.flags,
        // not their own parameter.
        this.flags = flags;
        done = false;
        status = 0;
        Session certificateSession = new Session(this, this);
        subjectName = "";
        issuerName = "";
        certificateSession.request = certificate;
        certificateSession.logBuffer = new StringBuffer();
        // setState drives the session, which reports back through applyMatch and may set status,
        // issuerName, subjectName and done before the next check.
        certificateSession.setState(3);
        certificateSession.logBuffer.toString();
        // The issuer chain is followed only when the session left status at 0 and no chain
        // certificate matched.
        if (status == 0 && !done) {
            checkIssuer(issuerName, chainCerts);
        }
        return status;
    }

    /**
     * On first use builds the attribute map and loads the trusted certificates,
     * either through a session or from the platform's default trust manager.
     *
     * @return The parsed attribute values, or an empty vector when loading
     * failed.
     */
    public Vector getAttributes() {
        if (parsedAttributes == null) {
            attributeMap = new Hashtable();
            attributeMap.put("E", emailKey);
            attributeMap.put("DC", domainComponentKey);
            attributeMap.put("CN", commonNameKey);
            attributeMap.put("C", countryKey);
            attributeMap.put("L", localityKey);
            attributeMap.put("S", stateKey);
            attributeMap.put(IntJoiner.joinThreeIntsAlt(265, 6, 80), firstAliasedKey);
            attributeMap.put("O", organizationKey);
            attributeMap.put("OU", orgUnitKey);
            attributeMap.put("T", titleKey);
            attributeMap.put(IntJoiner.joinThreeIntsAlt(271, 10, 7), secondAliasedKey);
            attributeMap.put(IntJoiner.joinThreeIntsAlt(281, 12, 127), thirdAliasedKey);
            attributeMap.put(IntJoiner.joinThreeIntsAlt(293, 16, 26), sharedAliasedKey);
            attributeMap.put(IntJoiner.joinThreeIntsAlt(309, 19, 118), sharedAliasedKey);
            // The session is created before the branch, but only the file-loading branch uses it.
            Session certificateSession = new Session(this, this);
            parsedAttributes = new Hashtable();
            // This branch loads certificates from a file path through a session. The other branch
            // copies the accepted issuers of the platform's default X509 trust manager.
            if (!ProviderConfig.useDefaultTrust) {
                if (trustedCertificates == null) {
                    // loading is raised only when this call creates the shared vector, and the
                    // finally block always clears it, whether loading succeeded or failed.
                    loading = true;
                    trustedCertificates = new Vector();
                }
                try {
                    // When this property is null or empty, the path is built from a second
                    // property joined with a fixed relative name.
                    String path = System.getProperty(IntJoiner.joinThreeIntsAlt(212, 24, 99));
                    if (ByteUtil.isNullOrEmpty(path)) {
                        String home = System.getProperty(IntJoiner.joinThreeIntsAlt(236, 9, 70));
                        path = Decoder.joinPath(home, IntJoiner.joinThreeIntsAlt(245, 20, 62));
                    }
                    byte[] fileBytes = ByteUtil.stringToBytesCharset(path);
                    // The session gets a copy covering the whole byte array, offset 0 through its
                    // full length.
                    certificateSession.data = ByteUtil.subArray(fileBytes, 0, fileBytes.length);
                    certificateSession.protocolType = 4;
                    certificateSession.logBuffer = new StringBuffer();
                    certificateSession.setState(2);
                    certificateSession.logBuffer.toString();
                } catch (Exception e) {
                    // On failure this returns an empty vector, but parsedAttributes is already
                    // non-null. Later calls therefore skip loading and return whatever was parsed.
                    return new Vector();
                } finally {
                    loading = false;
                }
            } else {
                if (trustedCertificates == null) {
                    trustedCertificates = new Vector();
                }
                try {
                    // init with a null KeyStore makes the factory use the platform's default trust
                    // material.
                    TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmFactory.init((KeyStore) null);
                    TrustManager[] trustManagers = tmFactory.getTrustManagers();
                    // Only the first trust manager is read, and it is cast to X509TrustManager. A
                    // different type throws ClassCastException, which the catch turns into an
                    // empty result.
                    if (trustManagers.length > 0) {
                        X509TrustManager tm = (X509TrustManager) trustManagers[0];
                        X509Certificate[] trusted = tm.getAcceptedIssuers();
                        int j = 0;
                        for (; j < trusted.length; j++) {
                            trustedCertificates.add(trusted[j]);
                        }
                    }
                } catch (Exception ex) {
                    return new Vector();
                }
            }
        }
        // The result holds only the values, in hash-table iteration order, so no particular order
        // is guaranteed.
        Vector result = new Vector();
        IteratorCursor keys = Decoder.keyIterator(parsedAttributes);
        while (keys.advance()) {
            result.add(parsedAttributes.get(keys.currentObject));
        }
        return result;
    }

    public void onError(int errorCode, String message, String ch) {
    }

    /**
     * Follows the chain from the named issuer through the given certificates,
     * or a copy of the trusted certificates when none are given, until a
     * self-issued certificate is reached. When no certificate matches, the
     * status is set to 0 if the root flag allows a self-issued subject, else
     * to 32.
     *
     * @param previousName The issuer name to look up.
     * @param certificates The certificates to search; matched ones are removed.
     * @throws CryptoException When the issuer name is empty.
     */
    public final void checkIssuer(String previousName, Vector certificates) {
        // An empty issuer name cannot be matched against any subject, so it is rejected with code
        // 32.
        if (previousName.length() == 0) {
            throw new CryptoException(32, IntJoiner.joinThreeIntsAlt(328, 30, 81));
        }
        // With no chain certificates, the search runs on a copy of the shared trusted list, taken
        // under lockObject. Removing matches then never alters the shared list.
        if (certificates == null) {
            synchronized (lockObject) {
                if (trustedCertificates == null) {
                    try {
                        // A loading failure is swallowed here. If trustedCertificates is still
                        // null afterwards, the addAll below throws NullPointerException.
                        getAttributes();
                    } catch (Exception ex) {
                    }
                }
                certificates = new Vector();
                certificates.addAll(trustedCertificates);
            }
        }
        for (int i = 0; i < certificates.size(); i++) {
            X509Certificate certificate = (X509Certificate) certificates.get(i);
            String next = certificate.getSubjectDN().getName();
            // Names are compared case-insensitively, while applyMatch compares them exactly.
            if (next.equalsIgnoreCase(previousName)) {
                String nextIssuer = certificate.getIssuerDN().getName();
                // A certificate whose issuer equals its subject ends the chain successfully and
                // leaves status unchanged.
                if (nextIssuer.equalsIgnoreCase(next)) {
                    return;
                }
                // The matched certificate is removed before recursing, so a cycle of issuers
                // cannot loop forever. Each level searches one certificate fewer.
                certificates.remove(i);
                checkIssuer(nextIssuer, certificates);
                return;
            }
        }
        // Bit 0x10 accepts a chain that ends unresolved when the last recorded subject equals its
        // issuer.
        if ((flags & 0x10) == 16
                && subjectName.equals(issuerName)) {
            status = 0;
        } else {
            status = 32;
        }
    }

    /**
     * Records the details of a certificate and clears status bits as allowed
     * by the flags. When the certificate equals one of the chain certificates,
     * or is verified against a chain certificate named as its issuer, the
     * verification is marked done.
     *
     * @param encoded      The encoded certificate.
     * @param subjectName  The subject name of the certificate.
     * @param issuerName   The issuer name of the certificate.
     * @param serialNumber The serial number of the certificate.
     * @param status       The status to start from.
     * @param flags        Not used; the flags given to verifyChain apply.
     */
    public void applyMatch(byte[] encoded, String subjectName, String issuerName, String serialNumber, int status, int flags) {
        // Once a match is found, later callbacks from the same session are ignored.
        if (done) {
            return;
        }
        this.status = status;
        this.issuerName = issuerName;
        this.subjectName = subjectName;
        // Bit 0x10 clears status bit 0x20 for a self-issued certificate, and bit 1 clears status
        // bit 1.
        if ((this.flags & 0x10) == 16
                && subjectName.equals(issuerName)) {
            this.status &= ~0x20;
        }
        if ((this.flags & 1) == 1) {
            this.status &= ~1;
        }
        boolean valid;
        if (chainCerts != null && !done) {
            int i = 0;
            for (; i < chainCerts.size(); i++) {
                X509Certificate cert = (X509Certificate) chainCerts.get(i);
                try {
                    String certSubject = cert.getSubjectDN().getName();
                    String certIssuer = cert.getIssuerDN().getName();
                    String certSerial = cert.getSerialNumber().toString();
                    // An exact match needs subject, issuer and serial number to agree and the
                    // encoded bytes to be identical.
                    valid = subjectName.equals(certSubject) && issuerName.equals(certIssuer) && serialNumber.equals(
                            certSerial) && ByteUtil.bytesEqual(encoded, cert.getEncoded());
                    if (valid) {
                        done = true;
                        this.status &= ~0x20;
                        break;
                    }
                    // Otherwise a chain certificate whose subject is this certificate's issuer is
                    // tried as a verifier of the encoded certificate.
                    if (cert.getSubjectDN().getName().equals(issuerName) && CertificateUtil.verifyEnvelope(
                            encoded, cert.getEncoded())) {
                        // A self-issued verifier must also verify its own encoding. If it does
                        // not, the method returns without marking done, and the remaining chain
                        // certificates are not tried.
                        boolean selfSignedInvalid = cert.getSubjectDN().getName().equals(cert.getIssuerDN().getName()) && !CertificateUtil.verifyEnvelope(
                                cert.getEncoded(), cert.getEncoded());
                        if (selfSignedInvalid) {
                            return;
                        }
                        done = true;
                        this.status &= ~0x20;
                        return;
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }
}
