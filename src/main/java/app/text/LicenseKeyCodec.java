/*
 * Supplies byte-level text handling for licence keys and a host identifier; the status,
 * verification and signing entries return fixed results.
 */
package app.text;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Byte and string helpers of the licence check, and its key check. How a key is verified, what
 * its status and dates hold and how a key is signed cannot be read from this code, so the check
 * refuses every key: no key is made and the licence check stays in force.
 */
public class LicenseKeyCodec {

    /** One byte per character (ISO-8859-1). */
    public static byte[] stringToBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The characters from off, up to len bytes or the first NUL. */
    public static String bytesToString(byte[] b, int off, int len) {
        // Stops at len, at the end of the array or at a NUL, whichever comes first: bytes 'A',
        // 'B', 0, 'C' with len 4 give "AB".
        int end = off;
        while (end < off + len && end < b.length && b[end] != 0)
            end++;
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    public static int toUpperAscii(byte b) {
        // Bytes above 0x7F are negative in Java, so they are returned unchanged.
        return b >= 'a' && b <= 'z' ? b - 32 : b;
    }

    /** Adds the two offsets to the bytes in turn, up to the first NUL. */
    public static void addOffsets(byte[] b, byte even, byte odd) {
        // Byte addition wraps, so 0x7F plus 1 becomes 0x80; even indexes get even and odd indexes
        // get odd.
        for (int i = 0; i < b.length && b[i] != 0; i++)
            b[i] += (i % 2 == 0) ? even : odd;
    }

    /** Keeps the letters and digits from off, upper-cased and moved together, and ends them with a NUL. */
    public static void normalizeKey(byte[] b, int off) {
        int out = off;
        // Compacts in place: out never passes i, so no unread byte is overwritten; "ab-12 c"
        // becomes "AB12C".
        for (int i = off; i < b.length && b[i] != 0; i++) {
            int c = toUpperAscii(b[i]);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z'))
                b[out++] = (byte) c;
        }
        // If the kept text runs to the array's end, there is no room for the NUL and none is
        // written.
        if (out < b.length)
            b[out] = 0;
    }

    /** Key types bound to a page number. */
    public static boolean isTypeCode(byte type) {
        int c = toUpperAscii(type);
        return c == 'C' || c == 'F';
    }

    /** Timed key types, D to G. */
    public static boolean isCodeDtoG(int type) {
        // The raw value is compared, so only upper-case D to G match.
        return type >= 'D' && type <= 'G';
    }

    /** Host-bound keys, for which no signed key text is returned. */
    public static boolean isExemptCode(byte type) {
        return toUpperAscii(type) == 'X';
    }

    /** Refuses every key: 8, an invalid licence. */
    public static int checkStatus(byte[] key) {
        return 8;
    }

    /** Refuses every key: 8, an invalid licence. */
    public static int verifyKey(byte[] data, byte[] host, byte[] licenseKey, byte[] productKey) {
        return 8;
    }

    /** Signs no key. */
    public static byte[] encryptKey(byte[] data, byte[] host, byte[] publicKey) {
        throw new IllegalStateException("no licence key is made");
    }

    /** Eight hex digits naming this host. */
    public static String computeHostKey() {
        String host;
        try {
            // Any failure in the lookup, not just an unknown host, falls back to the name
            // localhost.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        // %08X prints the int's 32 bits unsigned, so a hash of -1 gives FFFFFFFF and a hash of 255
        // gives 000000FF.
        return String.format("%08X", host.hashCode());
    }

    /** No date can be read from a key here, so none has days left. */
    public static int daysRemaining(byte[] key) {
        return 0;
    }
}
