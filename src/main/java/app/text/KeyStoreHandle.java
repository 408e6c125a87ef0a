/*
 * Declares a store of keys and certificates, addressed by alias and, for some lookups, also by a
 * certificate fingerprint. Loading through storeSecret or loadKeyEntry comes before the lookups,
 * and reset drops what was loaded.
 */
package app.text;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** A key and certificate store: load a secret, then look its entries up. */
public interface KeyStoreHandle {
    void storeSecret(int keyType, byte[] secret, String passphrase);

    RecordHolder unwrapSessionKey(String alias, byte[] certFingerprint);

    Certificate[] getCertificateChain(String alias);

    String getPassphrase(String alias);

    X509Certificate getLeafCertificate();

    PrivateKey getPrivateKey(String alias);

    PublicKey getPublicKey(String alias, byte[] certFingerprint);

    String signValue(String alias, byte[] certFingerprint);

    boolean containsAlias(String alias);

    int getFormatVersion();

    void importCertificate(X509Certificate certificate);

    void loadKeyEntry(Session session) throws KeyStoreException;

    DnNode[] listEntries(String alias);

    /** Drops the loaded state; a store keeps it unless deleteCert is set. */
    default void reset(boolean deleteCert) {
    }
}
