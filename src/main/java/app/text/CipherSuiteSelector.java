/*
 * Splits a suite name into key exchange, cipher and MAC, derives the key length from the cipher
 * part, and sizes the key buffer and fixed IV from these. Names arrive either directly or through
 * create, which maps a numeric code to a name by position in the parallel IDS and NAMES arrays.
 * select then refuses stream ciphers on request. compareNames turns any name into its key size in
 * bits.
 */
package app.text;

/**
 * Descriptor of a TLS cipher suite read from its standard name
 * (TLS_kx_WITH_cipher_keybits_mode_mac): key exchange, cipher, key size and MAC, plus the
 * per-direction key, fixed IV (salt) and IV buffers.
 */
public class CipherSuiteSelector {
    /** IANA code points of the suites create() knows. */
    public static final int[] IDS = {0x002F, 0x0035, 0x009C, 0x009D, 0xC02B, 0xC02C, 0xC02F, 0xC030,
        0xCCA8, 0xCCA9, 0x1301, 0x1302, 0x1303};
    /**
     * This array must keep the same length and order as IDS, because create takes NAMES[i] for
     * IDS[i].
     */
    public static final String[] NAMES = {
        "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256"};

    public String suiteName;
    public String keyExchange;
    public String cipherName;
    public String macName;
    public int keyBytes;
    public byte[] buffer;
    public byte[] salt;
    public byte[] iv;
    public boolean verify = true;

    /** Parses a standard suite name; throws CryptoException 206 for a name it cannot read. */
    public static CipherSuiteSelector forName(String name, int order) {
        String upper = name.trim().toUpperCase();
        if (!upper.startsWith("TLS_") && !upper.startsWith("SSL_")) {
            throw new CryptoException(206, "Unknown cipher suite: " + name);
        }
        CipherSuiteSelector s = new CipherSuiteSelector();
        s.suiteName = upper;
        // Drops the four-character TLS_ or SSL_ prefix.
        String body = upper.substring(4);
        int with = body.indexOf("_WITH_");
        // For TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 this gives key exchange ECDHE_RSA and cipher
        // part AES_128_GCM_SHA256. A name without _WITH_, such as TLS_AES_128_GCM_SHA256, gets an
        // empty key exchange and keeps the whole body as its cipher part.
        s.keyExchange = with < 0 ? "" : body.substring(0, with);
        String cipherPart = with < 0 ? body : body.substring(with + 6);
        int lastUnderscore = cipherPart.lastIndexOf('_');
        if (lastUnderscore < 0) {
            throw new CryptoException(206, "Unknown cipher suite: " + name);
        }
        // The MAC is the text after the last underscore, SHA256 in the example. That leaves
        // AES_128_GCM as the cipher, which gives 128 / 8 = 16 key bytes.
        s.macName = cipherPart.substring(lastUnderscore + 1);
        s.cipherName = cipherPart.substring(0, lastUnderscore);
        s.keyBytes = keyBits(s.cipherName) / 8;
        // Rejects a cipher with no key size and any MAC other than MD5, SHA, SHA256 or SHA384.
        if (s.keyBytes <= 0 || macLength(s.macName) <= 0) {
            throw new CryptoException(206, "Unknown cipher suite: " + name);
        }
        s.buffer = new byte[s.keyBytes];
        // The fixed IV length is 12 bytes for ChaCha20 and for names without _WITH_, and 0 for
        // other stream ciphers such as RC4. Everything else gets 4, as AES_128_GCM above does.
        s.salt = new byte[s.cipherName.startsWith("CHACHA20") || with < 0 ? 12 : s.isStreamCipher() ? 0 : 4];
        return s;
    }

    /** Returns the descriptor when its suite is usable under the flags (bit 0: refuse stream ciphers). */
    public static CipherSuiteSelector select(CipherSuiteSelector s, int flags) {
        if ((flags & 1) != 0 && s.isStreamCipher()) {
            throw new CryptoException(206, "Refused cipher suite: " + s.suiteName);
        }
        return s;
    }

    public static CipherSuiteSelector create(int id, boolean verify) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i] == id) {
                CipherSuiteSelector s = forName(NAMES[i], 0);
                s.verify = verify;
                return s;
            }
        }
        throw new CryptoException(206, "Unknown cipher suite id " + id);
    }

    /** Key size in bits of the suite name, or 0 when the suite cannot be read. */
    public static int compareNames(String name, boolean trace) {
        try {
            return forName(name, 0).keyBytes * 8;
        } catch (CryptoException e) {
            return 0;
        }
    }

    /**
     * ChaCha20 and 3DES have fixed sizes and RC4 takes the number after RC4_. Otherwise the first
     * all-digit part is used, so AES_256_CBC yields 256 and a cipher with no number yields 0.
     */
    static int keyBits(String cipher) {
        if (cipher.startsWith("CHACHA20")) {
            return 256;
        }
        if (cipher.startsWith("3DES")) {
            return 168;
        }
        if (cipher.startsWith("RC4_")) {
            return Integer.parseInt(cipher.substring(4));
        }
        String[] parts = cipher.split("_");
        for (String part : parts) {
            try {
                return Integer.parseInt(part);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    static int macLength(String mac) {
        switch (mac) {
            case "MD5": return 16;
            case "SHA": return 20;
            case "SHA256": return 32;
            case "SHA384": return 48;
            default: return 0;
        }
    }

    public boolean isStreamCipher() {
        return cipherName.startsWith("RC4") || cipherName.startsWith("CHACHA20");
    }

    public String getMacName() {
        return macName;
    }

    public int getMacLength() {
        return macLength(macName);
    }

    public String getKeyExchange() {
        return keyExchange;
    }
}
