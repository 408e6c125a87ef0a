/*
 * Callers set request before state 3 and data before state 2, then call setState; any other state
 * does nothing. Trust is judged only against the platform default trust managers. logBuffer is
 * never cleared here, so lines from successive listings accumulate.
 */
package app.text;

import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A certificate session. State 3 checks the certificate in {@code request} and reports it to the
 * listener's applyMatch with status bits 1 (outside its validity) and 0x20 (no trusted issuer
 * among the platform's trust anchors); state 2 lists the certificates of the file named by
 * {@code data}. Listed certificates are written to {@code logBuffer}, one line each.
 */
public class Session {
    public Listener listener;
    public Object owner;
    public DnNode request = null;
    public StringBuffer logBuffer = new StringBuffer();
    public byte[] data = Constants.EMPTY_BYTES;
    public int protocolType = 0;

    public Session(Listener listener, Object owner) {
        this.listener = listener;
        this.owner = owner;
    }

    public void setState(int state) {
        // request must be non-null here. Example: a certificate that expired yesterday and has no
        // trusted issuer yields status 1 | 0x20 = 0x21.
        if (state == 3) {
            X509Certificate cert = request.getCertificate();
            int status = 0;
            Date now = new Date();
            if (now.before(cert.getNotBefore()) || now.after(cert.getNotAfter())) status |= 1;
            if (!issuedByTrustedAnchor(cert)) status |= 0x20;
            byte[] encoded;
            try {
                encoded = cert.getEncoded();
            } catch (Exception e) {
                // A failure to encode is wrapped in CryptoException, so the listener is not
                // called.
                throw new CryptoException(e);
            }
            // The serial goes out in decimal here but is listed in hex in state 2: serial 255 is
            // "255" to applyMatch and "ff" in logBuffer.
            listener.applyMatch(encoded, cert.getSubjectDN().getName(), cert.getIssuerDN().getName(),
                    cert.getSerialNumber().toString(), status, 0);
        } else if (state == 2) {
            String path = ByteUtil.decodeText(data);
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // generateCertificates reads every certificate in the stream, so a file holding
                // several certificates yields one log line for each.
                Collection certs = factory.generateCertificates(new java.io.ByteArrayInputStream(CertificateUtil.readFileBytes2(path)));
                for (Iterator i = certs.iterator(); i.hasNext(); ) {
                    X509Certificate c = (X509Certificate) i.next();
                    // Listed certificates are always marked false; no trust check runs on this
                    // path.
                    logHeaderLine(c.getEncoded(), c.getSubjectDN().getName(), c.getIssuerDN().getName(),
                            c.getSerialNumber().toString(16), false);
                }
            } catch (Exception e) {
                // The failure is first reported to the listener together with the path, then
                // rethrown with the same code 271, so callers see it both as a callback and as an
                // exception.
                listener.onError(271, CryptoException.messageOf(e), path);
                throw new CryptoException(e, 271, CryptoException.messageOf(e));
            }
        }
    }

    /**
     * True only when some anchor's subject equals the certificate's issuer and that anchor's
     * public key verifies the signature; a matching name alone never suffices.
     */
    private static boolean issuedByTrustedAnchor(X509Certificate cert) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (!(tm instanceof X509TrustManager)) continue;
                for (X509Certificate anchor : ((X509TrustManager) tm).getAcceptedIssuers()) {
                    if (!anchor.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) continue;
                    try {
                        cert.verify(anchor.getPublicKey());
                        return true;
                    } catch (Exception e) {
                        // another anchor with the same name may still verify it
                    }
                }
            }
        } catch (Exception e) {
            // no platform trust material: nothing is trusted
        }
        // Reached when no anchor both matched and verified, or when the trust material could not
        // be loaded.
        return false;
    }

    /** Adds one listed certificate: subject, issuer, serial and trust mark, tab-separated. */
    public void logHeaderLine(byte[] encoded, String subject, String issuer, String serial, boolean trusted) {
        // Example: CN=a, CN=b, ff and false are joined by tabs and ended by a newline.
        logBuffer.append(subject).append('\t').append(issuer).append('\t').append(serial).append('\t')
                .append(trusted).append('\n');
    }
}
