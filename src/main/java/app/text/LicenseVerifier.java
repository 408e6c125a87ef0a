/*
 * Checks license keys, either passed in as hex text or read from a section of a license file.
 * enforceLicense first calls checkKeyData on the supplied key, and on any non-zero code falls back
 * to loadLicenseKey. loadLicenseKey uses readLicenseRecord to find, parse and verify the file
 * entry, and throws a RuntimeException with a coded message on failure. Status codes are ints
 * where 0 means accepted. Byte buffers are handled as zero-terminated text. The static cachedPath
 * keeps the last license file location found, shared across calls.
 */
package app.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public class LicenseVerifier extends LicenseKeyCodec {
    /**
     * Base section name; loadLicenseKey retries with a backslash and the page number appended.
     */
    public static final String sectionName = MessageTable.formatInts8(487, 27, 52);
    /**
     * Set when a license file is found and cleared when a lookup fails; it is reused only while
     * the file still exists.
     */
    public static String cachedPath = null;

    public static void enforceLicense(int page, Class scope, String key)
    {
        int verifyResult = 0;
        byte[] keyBytes = null;
        // The appended NUL makes the byte form zero-terminated; a null key stays null, and
        // checkKeyData then returns 18.
        if (key != null)
            keyBytes = stringToBytes(key + "\0");

        // check license-key
        verifyResult = checkKeyData(page, scope, keyBytes);

        // verifyResult contains the result code
        if (verifyResult != 0) {
            // Any exception, including the coded RuntimeException from loadLicenseKey, is rethrown
            // as a RuntimeException carrying only its message; the returned key and status are not
            // used here.
            try {
                int[] statusArr = new int[1];
                loadLicenseKey(page, scope, statusArr);
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Returns 0 on acceptance, 18 for a missing or cleared key, 17 for text that is too short, 11
     * for a page mismatch, 20 for a host mismatch, 10 for an unknown type and 21 for a version
     * mismatch; other codes come from verifyKey or checkStatus. The expiry case throws instead of
     * returning 13. keyBytes is overwritten in place with the decoded bytes.
     */
    public static int checkKeyData(int page, Class scope, byte[] keyBytes)
    {
        int result = 0;
        int index = 0;

        if (keyBytes == null)
            return 18;

        // initKeyBuffer fills the first 16 bytes, leaving byte 16 zero as a terminator.
        byte[] pubKey = new byte[17];
        initKeyBuffer(pubKey);
        boolean outOfRange = false;
        boolean badDigit = false;

        // convert the hex text in keyBytes to bytes in place
        if (keyBytes.length - 1 < 128) {
            // The length counts the trailing NUL, so 100 characters of text give length 101, and
            // 100 < 128 yields code 17.
            outOfRange = true;
        }
        else {
            // Each pass reads the two characters at 2*index and 2*index+1 and writes one byte at
            // index; because index never exceeds 2*index, no unread character is overwritten. Only
            // '0'-'9' and upper-case 'A'-'F' are accepted, so "3F" becomes (3<<4)+('F'-55) = 0x3F.
            for (index = 0; index < 64; index++) {
                if (keyBytes[2 * index] >= 48 && keyBytes[2 * index] <= 57) {
                    keyBytes[index] = (byte)((keyBytes[2 * index] - 48) << 4);
                }
                else if (keyBytes[2 * index] >= 65 && keyBytes[2 * index] <= 70) {
                    keyBytes[index] = (byte)((keyBytes[2 * index] - 55) << 4);
                }
                else {
                    // Decoding stops at the first character outside the accepted ranges.
                    badDigit = true;
                    break;
                }

                if (keyBytes[2 * index + 1] >= 48 && keyBytes[2 * index + 1] <= 57) {
                    keyBytes[index] += (byte)(keyBytes[2 * index + 1] - 48);
                }
                else if (keyBytes[2 * index + 1] >= 65 && keyBytes[2 * index + 1] <= 70) {
                    keyBytes[index] += (byte)(keyBytes[2 * index + 1] - 55);
                }
                else {
                    badDigit = true;
                    break;
                }
            }

            // an invalid digit clears the key, so it is treated as missing below
            if (badDigit) {
                // Clearing sets keyBytes[0] to 0, so licenseExists is false below and the result
                // is 18.
                for (index = 0; index < 128; index++)
                    keyBytes[index] = 0;
            }
        }

        if (outOfRange) {
            result = 17;
        }
        else {
            // Terminates the 64 decoded bytes; byte 64 would otherwise still hold an undecoded hex
            // character.
            keyBytes[64] = 0;
            boolean licenseExists = (keyBytes[0] != 0);

            // verify the key
            if (!licenseExists)
                result = 18;
            else {
                // Bytes 0-39 go to licData, 40-48 to hostKey and 50-61 to the first 12 bytes of
                // uProdKey; bytes 49, 62 and 63 are copied to none of them.
                byte licData[] = new byte[40];
                byte hostKey[] = new byte[9];
                byte uProdKey[] = new byte[16];

                index = 0;
                while (index < 40)
                {
                    licData[index] = keyBytes[index];
                    index++;
                }

                index = 40;
                while (index < 49)
                {
                    hostKey[index-40] = keyBytes[index];
                    index++;
                }

                index = 50;
                while (index < 62)
                {
                    uProdKey[index-50] = keyBytes[index];
                    index++;
                }

                // A non-zero result from verifyKey is returned unchanged after the version and
                // expiry checks are skipped.
                result = LicenseKeyCodec.verifyKey(licData, hostKey, uProdKey, pubKey);

                if (result == 0) {
                    // get key type
                    char keyType = (char)toUpperAscii(keyBytes[5]);

                    // Byte 5 of the decoded key is the type letter, upper-cased before the switch.
                    switch (keyType) {
                        case ('A'):
                        case ('B'):
                        case ('D'):
                        case ('V'):
                            break;

                        // Page 0 matches any key of these types; otherwise bytes 6 and 7, as ASCII
                        // digits, form a two-digit page, so '1','2' gives 10*1+2 = 12.
                        case ('C'):
                        case ('F'):
                            // these key types are bound to a page number
                            if (page != 0 && page != 10 * (keyBytes[6] - 48) + keyBytes[7] - 48)
                                result = 11;
                            break;

                        case ('X'):
                            // validate host key
                            byte decodeHost[] = stringToBytes(LicenseKeyCodec.computeHostKey());

                            // Only bytes 40-47 are compared with the computed host key; byte 48 is
                            // not checked.
                            for (int i = 0; i < 8; i++)
                            {
                                if (decodeHost[i] != keyBytes[i+40])
                                {
                                    result = 20;
                                    break;
                                }
                            }

                            if (result == 0)
                                result = checkStatus(keyBytes);
                            break;

                        case ('Z'):
                            result = checkStatus(keyBytes);
                            break;

                        // Any type letter not listed gives 10.
                        default:
                            result = 10;
                            break;
                    }  // end switch
                }
            }
        }

        if (result == 0) {
            char keyType = (char)toUpperAscii(keyBytes[5]);
            char keyVersion = (char)toUpperAscii(keyBytes[3]);
            result = 0;

            // The result is 21 unless the type is 'V' or the version byte is '2'; for example,
            // type 'A' with version '1' fails.
            if (keyType != 'V' && keyVersion != '2')
                result = 21;   // version number
        }

        boolean expired = false;
        if (result == 0) {
            // This branch applies when isCodeDtoG accepts the type and daysRemaining is below
            // 8440.
            if (isCodeDtoG(toUpperAscii(keyBytes[5])) && 8440 > LicenseKeyCodec.daysRemaining(keyBytes)) {
                expired = true;
                result = 13;
            }
        }

        // The message includes days left, the 8440 constant, a letter computed as code plus 'A'
        // (13 gives 'N'), and the host key.
        if (expired) {
            int daysLeft = LicenseKeyCodec.daysRemaining(keyBytes);
            String hostKey = LicenseKeyCodec.computeHostKey();
            char pageID = (char) (result + 'A');

            String pass = MessageTable.formatInts8(48, 25, 18);
            if (scope != null)
                pass = StringBuilderFactory.newBuilderWith(pass, " (").append(scope.getName()).append(MessageTable.formatInts8(73, 7, 73)).toString();

            pass = StringBuilderFactory.newBuilder(pass).append(MessageTable.formatInts8(80, 92, 45)).append(daysLeft).append(MessageTable.formatInts8(172, 40, 55)).
                    append(8440).append(MessageTable.formatInts8(212, 10, 52)).append(MessageTable.formatInts8(222, 86, 127)).append(MessageTable.formatInts8(308, 62, 11)).append(pageID).append(MessageTable.formatInts8(370, 9, 111)).append(hostKey).append("].").toString();

            throw new RuntimeException(pass);
        }

        return result;
    }

    /**
     * Finds the license file, reads the named section into key/value pairs and verifies the "@"
     * key. It returns 6 when no source, section or "@" entry exists, 7 when the key is empty after
     * normalization, 10 for an unknown type, 8 for a missing host entry or a failed verification,
     * 14 for expiry and 21 for a version mismatch; otherwise it returns checkStatus. des[0] and
     * keyBytes[0] are filled for the caller.
     */
    public static int readLicenseRecord(String section, byte[] uProdKey, int page,
                                        String des[], byte[][] keyBytes) throws IOException
    {
        InputStreamReader licenseFile = null;
        Hashtable pairs = null;
        String path = null;

        // A leading '*' followed by a terminator means the key is not bound to a host.
        byte[] hostKey = new byte[20];
        hostKey[0] = '*';
        hostKey[1] = 0;

        int result = 0;

        if (cachedPath != null && new File(cachedPath).exists())
            path = cachedPath;
        else {
            // The resource path is built from this class's fully qualified name, so getResource
            // resolves to where the class was loaded from.
            String resName = StringBuilderFactory.newBuilder("/").append(LicenseVerifier.class.getName().replace('.', '/')).append(MessageTable.formatInts8(388, 6, 42)).toString();
            URL licFileURL = LicenseVerifier.class.getResource(resName);
            if (licFileURL != null)
            {
                String licPath = licFileURL.getFile();
                boolean isJAR = licPath.startsWith(MessageTable.formatInts8(394, 5, 16));
                // When the path starts with the tested prefix, its first five characters are
                // dropped from the folder name.
                int offset = isJAR?5:0;
                // "!" separates an archive path from the entry inside it; the backward searches
                // start there, or at the end when it is absent.
                int pos = licPath.indexOf("!");
                if (pos < 0)
                    pos = licPath.length();
                pos = licPath.lastIndexOf(MessageTable.formatInts8(399, 14, 100), pos);
                if (pos < 0)
                    pos = licPath.lastIndexOf(MessageTable.formatInts8(413, 10, 79), licPath.length());
                if (pos < 0)
                    pos = licPath.lastIndexOf(resName, licPath.length());

                if (pos < 0)
                    pos = licPath.length();

                // The text up to the last "/" before pos is the folder, and the license file name
                // is appended to it.
                int pos2 = licPath.lastIndexOf("/", pos);
                if (pos2 >= 0) {
                    String name = StringBuilderFactory.newBuilder(licPath.substring(offset, pos2)).append(MessageTable.formatInts8(423, 10, 15)).toString();
                    // URL escapes in the path are decoded, so "%20" becomes a space, before the
                    // file is checked.
                    path = URLDecoder.decode(name);
                    File file = new File(path);
                    if (!file.exists()) {
                        // fall back to a folder given by a system property
                        String folder = System.getProperty(MessageTable.formatInts8(433, 9, 62));
                        if (folder == null) {
                            file = null;
                            path = null;
                            cachedPath = null;
                        }
                        else {
                            String slash = File.separator;
                            //If the system property does not have a trailing slash, add one
                            if (!folder.endsWith(slash))
                                folder = StringBuilderFactory.newBuilder(folder).append(slash).toString();
                            folder = StringBuilderFactory.newBuilder(folder).append(MessageTable.formatInts8(442, 10, 76)).
                                    append(slash).append(MessageTable.formatInts8(452, 9, 6)).toString();
                            file = new File(URLDecoder.decode(folder));
                            if (file.exists()) {
                                path = file.getAbsolutePath();
                                cachedPath = path;
                            }
                            else {
                                path = null;
                                cachedPath = null;
                            }
                        }
                    }
                    else {
                        path = file.getAbsolutePath();
                        cachedPath = path;
                    }
                }
                else {
                    path = null;
                    cachedPath = null;
                }

            }
            else {
                path = null;
                cachedPath = null;
            }
        }

        // Without a file path, a class-loader resource is tried instead; if that is also absent,
        // the method returns 6.
        if (path == null) {
            ClassLoader loader = LicenseVerifier.class.getClassLoader();
            if (loader != null)
            {
                InputStream is = loader.getResourceAsStream(MessageTable.formatInts8(379, 9, 4));
                if (is != null)
                    licenseFile = new InputStreamReader(is);
            }
        }
        else
            licenseFile = new FileReader(path);

        if (licenseFile == null)
            return 6;

        pairs = new Hashtable();
        result = 0;
        BufferedReader reader = new BufferedReader(licenseFile);

        // read in the file
        try {
            // page the reader to the requested section
            String line = null;
            // The header line must equal the target exactly; no whitespace is trimmed before
            // comparing.
            String target = MessageTable.formatInts8(461, 20, 112) + section + "]";
            do {
                line = reader.readLine();
                if (line == null) {
                    result = 6;
                    return result;
                }
            } while (!line.equals(target));

            // read 'in' the section into an indexed buffer
            line = null;
            // A section ends at end of file or at the first empty line.
            while (true) {
                line = reader.readLine();

                if (line == null || line.length() == 0)
                    break;

                // separate the string
                int eqIdx = line.indexOf("=");
                // Each line is split at its first "=". A line without one makes indexOf return -1,
                // and substring then throws. For duplicate keys, the last value wins in the
                // Hashtable.
                String lhs = line.substring(0, eqIdx);
                String rhs = line.substring(eqIdx + 1);
                // Only leading and trailing quotes are removed; surrounding spaces stay part of
                // the key or value.
                lhs = trimChars(lhs, "\"");
                rhs = trimChars(rhs, "\"");
                pairs.put(lhs, rhs);
            }
        }

        finally {
            // clean-up file reader and get out
            reader.close();
        }

        if (!pairs.containsKey("@")) {
            result = 6;
            return result;
        }

        des[0] = (String)pairs.get("@");
        keyBytes[0] = stringToBytes(des[0] + "\0");
        // normalizeKey rewrites the buffer in place, and an empty result is caught just below.
        LicenseKeyCodec.normalizeKey(keyBytes[0], 0);

        // an empty key after normalization is rejected
        if (keyBytes[0][0] == 0)
        {
            result = 7;  // invalid code
            return result;
        }

        // get key type
        boolean keyTypeOK = false;
        // Unlike checkKeyData, this byte is not upper-cased before the switch.
        char keyType = (char)keyBytes[0][5];
        switch (keyType) {
        case ('A'):
        case ('B'):
        case ('C'):
        case ('D'):
        case ('E'):
        case ('F'):
        case ('G'):
        case ('V'):
        case ('X'):
        case ('Z'):
        case ('M'):
        case ('P'):
        case ('S'):
        case ('T'):
            keyTypeOK = true;
        }

        if (!keyTypeOK) {
            result = 10;
            return result;
        }

        // a secondary key entry in the section may already be valid on its own
        if (pairs.containsKey(MessageTable.formatInts8(481, 3, 127)))
        {
            // The entry is checked through checkKeyData with no scope; success returns 0 at once
            // and skips the host-key verification. A missing entry reaches checkKeyData as null
            // and gives 18, so the method continues.
            String installInfo = (String)pairs.get(MessageTable.formatInts8(484, 3, 33));
            byte uInstallInfo[] = null;
            if (installInfo != null)
                uInstallInfo = stringToBytes(installInfo + "\0");

            if (checkKeyData(page, null, uInstallInfo) == 0)
            {
                result = 0;
                return result;
            }
        }

        // Types 'Z' and 'B' use the wildcard host; all other types use the computed host key.
        keyType = (char)keyBytes[0][5];
        switch (keyType) {
                case ('Z'):
                case ('B'):
                    hostKey[0] = '*';
                    hostKey[1] = 0;
                    break;
                default:
                    hostKey = stringToBytes(LicenseKeyCodec.computeHostKey());
                    break;
                }

        byte[] uLicenseKey = null;
        try {
            // The first eight bytes form the lookup key, so the section must hold an entry named
            // by the host key, or "*" for the wildcard.
            String decodeHost = LicenseKeyCodec.bytesToString(hostKey, 0, 8);
            String lookup = null;
            if (decodeHost.charAt(0) == '*')
                lookup = "*";
            else
                lookup = decodeHost;

            String entry = (String)pairs.get(lookup);

            if (entry == null) {
                result = 8;
                return result;
            }
            uLicenseKey = stringToBytes(entry + "\0");

        }
        catch (Exception e) {
            // Any failure while building or reading the lookup key is reported as 8.
            result = 8;// invalid license
            return result;
        }

        // For the wildcard, null is passed as the host key so verifyKey is not bound to a machine.
        if (hostKey[0] == '*')
            result = LicenseKeyCodec.verifyKey(keyBytes[0], null, uLicenseKey, uProdKey);
        else
            result = LicenseKeyCodec.verifyKey(keyBytes[0], hostKey, uLicenseKey, uProdKey);

        if (result == 0) {
            char keyAttr = (char)toUpperAscii(keyBytes[0][5]);
            char keyVersion = (char)toUpperAscii(keyBytes[0][3]);
            result = 0;

            // Same version rule as in checkKeyData: the result is 21 unless the type is 'V' or the
            // version byte is '2'.
            if (keyAttr != 'V' && keyVersion != '2')
                result = 21;   // version number

            if (result != 0)
                return result;
        }

        // check for expired timed code
        if (result == 0) {
            // Here expiry returns 14 instead of throwing, so loadLicenseKey can build its own
            // message.
            if (isCodeDtoG(toUpperAscii(keyBytes[0][5])) && 8440 > LicenseKeyCodec.daysRemaining(keyBytes[0])) {
                result = 14;
                return result;
            }
        }

        if (result != 0) {
            // Any other non-zero verifyKey result becomes 8, hiding the specific code from
            // callers.
            result = 8;
            return result;
        }

        return LicenseKeyCodec.checkStatus(keyBytes[0]);
    }

    /**
     * Removes any run of the given characters from both ends; for example, "\"abc\"" becomes
     * "abc". backTrim never passes frontTrim, so a string made only of those characters becomes
     * "". The same instance is returned when nothing is removed.
     */
    public static String trimChars(String source, String chars)
    {
        int frontTrim = 0;
        int backTrim  = source.length();

        // check the front characters...
        int len = source.length();
        while ( frontTrim < len && chars.indexOf(source.charAt(frontTrim)) > -1 )
            ++frontTrim;

        // check the tail characters...
        while ( frontTrim < backTrim && chars.indexOf(source.charAt(backTrim-1)) > -1 )
            --backTrim;

        if (frontTrim > 0 || backTrim < source.length() )
            source = source.substring(frontTrim, backTrim);

        return source;
    }

    public static String loadLicenseKey(int page, Class scope, int[] status) throws IOException
    {
        // reads the license record for the page; on failure throws with a coded
        // message, otherwise returns the hex-encoded key for signing key types

        String[] des = new String[1];
        // Heading text that starts every failure message, with the scope class name inserted when
        // one is given.
        String heading = MessageTable.formatInts8(514, 25, 48);
        if (scope != null)
            heading = StringBuilderFactory.newBuilderWith(heading, " (").append(scope.getName()).append(MessageTable.formatInts8(539, 11, 100)).toString();
        heading = StringBuilderFactory.concat(heading, ". ");
        byte[] uProdKey = {'P', 'R', 'O', 'D', 'U', 'C', 'T', '_', 'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};
        // The product key bytes are changed in place by addOffsets before use.
        addOffsets(uProdKey, (byte)'G', (byte)'V');
        // Single-slot out-parameter through which readLicenseRecord returns the normalized key
        // bytes.
        byte[][] d0 = new byte[1][];

        if (page == -1)
            status[0] = readLicenseRecord(sectionName, uProdKey, page, des, d0);
        else
        {
            status[0] = readLicenseRecord(sectionName, uProdKey, page, des, d0);
            // For type codes with a page, a key stored under a different two-digit page makes the
            // method retry in the page-specific section. There, a missing section (6) becomes 11,
            // a remaining page mismatch gives 11, and a non-type code gives 10.
            if (status[0] == 0 && d0[0] != null && isTypeCode(d0[0][5])) {
                if (page != (10 * (d0[0][6] - 48) + d0[0][7] - 48)) {
                    // fall back to the page-specific section
                    status[0] = readLicenseRecord(sectionName + "\\" + page, uProdKey, page, des, d0);
                    if (status[0] == 0) {
                        if (isTypeCode(d0[0][5])) {
                            if (page != (10 * (d0[0][6] - 48) + d0[0][7] - 48))
                                status[0] = 11;
                            else
                                status[0] = 0;
                        }
                        else
                            status[0] = 10;
                    }
                    else if (status[0] == 6)
                        status[0] = 11;
                }
                else
                    status[0] = 0;
            }
        }

        if (status[0] != 0)
        {
            String messager = null;
            switch (status[0])
            {
                case (8):
                    messager = StringBuilderFactory.newBuilder(heading).append(MessageTable.formatInts8(550, 171, 114)).toString();
                    break;
                case (9):
                    messager = StringBuilderFactory.newBuilder(heading).append(MessageTable.formatInts8(721, 211, 4)).toString();
                    break;
                case (14):
                    int daysLeft = LicenseKeyCodec.daysRemaining(d0[0]);

                    messager = StringBuilderFactory.newBuilder(heading).
                    append(MessageTable.formatInts8(932, 100, 82)).
                    append(daysLeft).
                    append(MessageTable.formatInts8(1032, 39, 8)).
                    append(8440).
                    append(MessageTable.formatInts8(1071, 84, 44)).
                    toString();
                    break;
                default:
                    messager = StringBuilderFactory.newBuilder(heading).
                    append(MessageTable.formatInts8(1155, 172, 53)).
                    toString();
            }

            // The letter is the status plus 'A', so 6 gives 'G' and 11 gives 'L'.
            char pageID = (char)(status[0] + 'A');
            String hostKey = LicenseKeyCodec.computeHostKey();
            throw new RuntimeException(StringBuilderFactory.newBuilder(messager).
                                append(MessageTable.formatInts8(1327, 8, 109)).
                                append(pageID).
                                append(MessageTable.formatInts8(1335, 10, 78)).
                                append(hostKey).
                                append("].").
                                toString());
        }

        // Exempt codes and type letters outside this list return null; the listed types return a
        // 128-character hex string.
        if (!LicenseKeyCodec.isExemptCode(d0[0][5])) {
            boolean signFound = false;
            switch ((char)d0[0][5]) {
                case ('A'):
                case ('B'):
                case ('C'):
                case ('D'):
                case ('F'):
                case ('V'):
                case ('Z'):
                    signFound = true;
            }

            if (signFound) {
                // use key to encrypt the information
                byte[] uPublicKey = new byte[16];
                initKeyBuffer(uPublicKey);

                byte[] sigData = stringToBytes(des[0] + MessageTable.formatInts8(1372, 44, 28));
                byte[] hostKey = stringToBytes(LicenseKeyCodec.computeHostKey());
                // 128 hex characters plus a terminator. If the normalized data is empty, the
                // buffer stays zero-filled.
                byte[] result = new byte[129];
                int i = 0;

                result[0] = 0;
                LicenseKeyCodec.normalizeKey(sigData, 0);
                if (sigData[0] != 0) {
                    byte[] encrKey = LicenseKeyCodec.encryptKey(sigData, hostKey, uPublicKey);

                    // copy the key to the result
                    i = 0;

                    // The layout follows what checkKeyData reads: bytes 0-39 data, 40-47 host key,
                    // 50-61 encrypted bytes. Bytes 48, 49, 62 and 63 stay zero.
                    while (i < 40) {
                        result[i] = sigData[i];
                        i++;
                    }

                    i = 40;
                    while (i < 48) {
                        result[i] = hostKey[i-40];
                        i++;
                    }

                    i = 50;
                    while (i < 62) {
                        result[i] = encrKey[i-50];
                        i++;
                    }

                    byte[] keyMap = {'0', '1', '2', '3', '4', '5', '6', '7',
                                          '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
                    // expand the 64 bytes to hex in place, back to front
                    for ( i = 63; i >= 0; i-- )
                    {
                        // Working back to front keeps the writes at 2i and 2i+1 from overwriting
                        // bytes not yet read. The mask after the shift undoes sign extension: byte
                        // 0xF0 is -16, shifting gives -1, and & 0x0F gives 15, which maps to 'F'.
                        result[2 * i + 1] = keyMap[(result[i] & 0x0F)];
                        result[2 * i] = keyMap[(result[i] >> 4) & 0x0F];
                    }

                    // Terminates the 128 hex characters.
                    result[128] = 0;

                }

                return bytesToString(result, 0, 128);
            }
        }

        return null;
    }

    /**
     * Fills the first 16 bytes and transforms them in place with addOffsets; the buffer needs at
     * least 16 bytes, and any further bytes are left untouched.
     */
    public static void initKeyBuffer(byte[] uPublicKey)
    {
        uPublicKey[0] = 'K';
        uPublicKey[1] = 'E';
        uPublicKey[2] = 'Y';
        uPublicKey[3] = '_';
        uPublicKey[4] = 'P';
        uPublicKey[5] = 'L';
        uPublicKey[6] = 'A';
        uPublicKey[7] = 'C';
        uPublicKey[8] = 'E';
        uPublicKey[9] = 'H';
        uPublicKey[10] = 'O';
        uPublicKey[11] = 'L';
        uPublicKey[12] = 'D';
        uPublicKey[13] = 'E';
        uPublicKey[14] = 'R';
        uPublicKey[15] = '1';
        // modify table
        LicenseKeyCodec.addOffsets(uPublicKey, (byte)'G', (byte)'V');
    }
}
