/*
 * Wraps one certificate either as raw bytes or as an entry picked from an opened key store. The
 * store constructor loads the secret, looks up the entry, copies its payload into rawBytes and
 * fills the entry's Base64 thumbprint fields. Accessors prefer the store or entry and fall back to
 * parsing rawBytes, so a bytes-only handle still answers subject, issuer and validity.
 */
package app.text;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate handle: either an encoded certificate, or a key store opened from a secret
 * (boot type, text or bytes, password) with one entry picked by subject. DataElement and
 * CertificateEntry name the same handle.
 */
public class DnNode implements Cloneable {
    /** Key-kind names (hidden constants). */
    public static final String KIND_NAME_ONE = ErrorStrings.text(1, 3, 11);
    public static final String KIND_NAME_TWO = ErrorStrings.text(2, 3, 12);
    public static final String KIND_NAME_THREE = ErrorStrings.text(3, 2, 13);
    public static final String KIND_NAME_FOUR = ErrorStrings.text(4, 7, 14);

    /** The store the handle was opened from; null for a handle made from an encoded certificate. */
    public KeyStoreHandle store = null;
    /** The picked entry's certificate record. */
    public RecordHolder entry = null;
    /** The same record as entry, with the header values (thumbprints, secure mark) filled in. */
    public RecordHolder specialEntry = null;
    public int bootType = 0;
    public String subject = "";
    public Object authenticator = null;
    public byte[] rawBytes = Constants.EMPTY_BYTES;

    public DnNode() {
    }

    /** A handle on one encoded certificate (DER, Base64 or PEM). */
    public DnNode(byte[] certificate) {
        // null becomes the shared empty array, so rawBytes is never null here.
        this.rawBytes = certificate == null ? Constants.EMPTY_BYTES : certificate;
    }

    /** Opens a store of the given boot type from text and picks the entry named by subject ("*" = first). */
    public DnNode(int bootType, String source, String password, String subject) {
        // The text becomes bytes through ByteUtil.getBytesDefault, with the default authenticator.
        this(bootType, ByteUtil.getBytesDefault(source), password, subject, BaseAuthenticator.DEFAULT_AUTHENTICATOR);
    }

    /** Opens a store of the given boot type from bytes and picks the entry named by subject ("*" = first). */
    public DnNode(int bootType, byte[] source, String password, String subject, Object authenticator) {
        this.bootType = bootType;
        this.subject = subject;
        this.authenticator = authenticator;
        KeyStoreSource keys = new KeyStoreSource();
        // The secret must be loaded before unwrapSessionKey can find the entry in it.
        keys.storeSecret(bootType, source, password);
        this.store = keys;
        this.entry = keys.unwrapSessionKey(subject, Constants.EMPTY_BYTES);
        // A missing payload leaves rawBytes empty.
        this.rawBytes = entry.payload == null ? Constants.EMPTY_BYTES : entry.payload;
        entry.secureFlag = entry.secure;
        // The hex thumbprints are re-encoded as Base64 text; a null or empty one becomes an empty
        // string.
        entry.keywordData = toBase64(entry.thumbprint);
        entry.serialData = toBase64(entry.longThumbprint);
        // The same object as entry, not a copy, so changes show through both.
        this.specialEntry = entry;
    }

    private static String toBase64(String hex) {
        if (hex == null || hex.length() == 0) return "";
        return ByteUtil.bytesToString(ByteUtil.encodeWithMode(1, ByteUtil.encodeWrapped(hex)));
    }

    /** The bytes this handle was made from (PEM text or DER). */
    public byte[] getRawBytes() {
        return rawBytes;
    }

    /** The certificate as PEM text (the block ConfigKeyStore.listEntries writes); empty when there is none. */
    public byte[] getEncoded() {
        if (rawBytes == null || rawBytes.length == 0) return Constants.EMPTY_BYTES;
        // Text already holding a PEM header is returned as it is; other bytes are wrapped as a PEM
        // block under a label from ErrorStrings.
        if (ByteUtil.decodeText(rawBytes).contains("-----BEGIN ")) return rawBytes;
        return ByteUtil.wrapPemBlock(rawBytes, ErrorStrings.text(1430, 11, 117));
    }

    public X509Certificate getCertificate() {
        if (store != null) {
            // The store's leaf certificate wins over rawBytes when present.
            X509Certificate leaf = store.getLeafCertificate();
            if (leaf != null) return leaf;
        }
        byte[] der = rawBytes == null ? Constants.EMPTY_BYTES : CertificateUtil.normalizeBytes(rawBytes);
        return der.length == 0 ? null : CertificateUtil.parseCertificate(der);
    }

    public String getSubjectName() {
        // Once an entry is set, the subject comes from its port field without parsing.
        if (entry != null) return entry.port;
        X509Certificate c = getCertificate();
        return c == null ? "" : c.getSubjectX500Principal().toString();
    }

    /** The issuer of the certificate. */
    public String getDisplayTitle() {
        // Likewise, an entry answers from its host field.
        if (entry != null) return entry.host;
        X509Certificate c = getCertificate();
        return c == null ? "" : c.getIssuerX500Principal().toString();
    }

    /** True when the store holds a private key for the picked entry. */
    public boolean isTrusted() {
        // A bytes-only handle has no store and always answers false.
        return store != null && store.containsAlias(subject);
    }

    /** 1 when the certificate has expired, -1 when it is not yet valid, 0 within its validity. */
    public int compareValidity() {
        X509Certificate c = getCertificate();
        if (c == null) return 0;
        Date now = new Date();
        // Expiry is checked first against the device clock: a certificate whose notAfter has
        // passed gives 1 whatever its notBefore.
        if (now.after(c.getNotAfter())) return 1;
        if (now.before(c.getNotBefore())) return -1;
        return 0;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone is shallow, so the copy shares store, entry, specialEntry and the
            // rawBytes array with the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be thrown here, since the class implements Cloneable.
            throw new CryptoException(e);
        }
    }
}
