/*
 * Signs and verifies with elliptic-curve keys held in one shared Payload, keyState, and can also
 * generate keys, parse flat key blobs and derive shared secrets through the static deriveKeyBytes.
 * When keyState reports an agreement type, sign and verify hand off to signRaw and
 * verifyPrehashed. Those handle types 3 and 4 by hashing domain tags, context, key and message.
 * Other curve types use BigNumber arithmetic, ladder multiplication and, when signing, a random
 * nonce. A key must be installed first by checkAndSetKey, parseEncodedKey or generateKey. The
 * flags prehashEnabled, useContext, context and encodingMode steer which path each call takes, and
 * isClosed makes every signing and verifying entry point throw.
 */
package app.text;

public class EdSigner extends Delegate {

    /**
     * Each label and message constant comes from StringDecoder.decode with three integer
     * arguments, and those arguments alone select the text, so changing any of them changes the
     * constant's value and any message a caller sees.
     */
    public static final String LABEL = StringDecoder.decode(0,17,64);
    public static final String SHORT_LABEL = StringDecoder.decode(17,4,55);
    public static final String SECOND_SHORT_LABEL = StringDecoder.decode(21,4,66);
    public static final String LONG_LABEL = StringDecoder.decode(25,7,66);
    /**
     * These blank finals get their single assignment in the static block below, which runs once
     * when the class is initialized; Java rejects the class if any of them is left unassigned or
     * assigned twice there.
     */
    public static final String EXTRA_LABEL;
    public static final String ALG_NAME_DEFAULT;
    public static final String ALG_NAME_PREFIX;
    public static final String ALG_NAME_SUFFIX;
    public static final String MSG_UNUSED;
    /**
     * Not final, so it is a shared mutable reference: the instance field context takes whatever
     * array it holds when an EdSigner is created, and reassigning it changes the default context
     * of later instances only.
     */
    public static byte[] EMPTY_BYTES;
    /**
     * The length and context messages are thrown as CryptoException2 by signRaw and
     * verifyPrehashed when a key, signature, message digest or context has the wrong size for the
     * type 3 or type 4 path.
     */
    public static final String MSG_BAD_KEY_LENGTH;
    public static final String MSG_BAD_PUBLIC_KEY_LENGTH;
    public static final String MSG_BAD_SIGNATURE_LENGTH;
    public static final String MSG_BAD_MESSAGE_LENGTH;
    public static final String MSG_CONTEXT_TOO_LONG;

    /* Ed25519 domain separation tag, for pure and prehashed modes */

    public static final byte[] DOMAIN_PREFIX_ED25519 = new byte[] { 'S', 'i', 'g',
            'E', 'd', '2', '5', '5', '1', '9', ' ', 'n', 'o', ' ', 'E', 'd',
            '2', '5', '5', '1', '9', ' ', 'c', 'o', 'l', 'l', 'i', 's', 'i',
            'o', 'n', 's', 0x00 };

    /**
     * Identical to the tag above except for the final flag byte, 0x01 instead of 0x00; signRaw and
     * verifyPrehashed pick this one when prehashEnabled is set, so the two modes feed different
     * bytes into the hash.
     */
    public static final byte[] DOMAIN_PREFIX_ED25519_PH = new byte[] { 'S', 'i', 'g',
            'E', 'd', '2', '5', '5', '1', '9', ' ', 'n', 'o', ' ', 'E', 'd',
            '2', '5', '5', '1', '9', ' ', 'c', 'o', 'l', 'l', 'i', 's', 'i',
            'o', 'n', 's', 0x01 };

    /* Ed448 domain separation tag, same modes as above */

    public static final byte[] DOMAIN_PREFIX_ED448 = new byte[] {
            'S', 'i', 'g', 'E', 'd', '4', '4', '8', (byte)0x00 };

    /**
     * Ed448 counterpart of the prehash tag, with the same eight leading bytes as the plain Ed448
     * tag and flag 0x01. Both Ed448 paths absorb a tag even when the context is empty, unlike the
     * plain Ed25519 path.
     */
    public static final byte[] DOMAIN_PREFIX_ED448_PH = new byte[] {
            'S', 'i', 'g', 'E', 'd', '4', '4', '8', (byte)0x01 };

    /**
     * The key every instance method works on. generateKey replaces the reference with a new
     * Payload, checkAndSetKey copies into the existing object, and parseEncodedKey overwrites its
     * type and byte arrays in place; sign, verify and their raw variants only read it.
     */
    public Payload keyState = new Payload();
    /**
     * In sign, 0 writes r and s as a plain concatenation and any other value passes them to
     * IntUtil.encodeDsaSignature; the value 1, together with useContext, also switches digest
     * handling from bit truncation to reduction by the group order.
     */
    public int encodingMode = 0;
    /**
     * Passed to Payload.isValid by checkAndSetKey and checkKeyState, so whether a key is accepted
     * depends on this flag at the moment of the call; a change after a key is installed is only
     * seen at the next checkKeyState.
     */
    public boolean hasPrivateKey = false;
    /**
     * Selects how the message value is fitted to the group order in the generic curve path: when
     * set (and, in verify, the signature arrived in encoded form; in sign, encodingMode is 1)
     * values at or above the order are reduced, otherwise surplus bits are removed by
     * truncateBits.
     */
    public boolean useContext = false;
    /**
     * Context bytes for the type 3 and type 4 paths, at most 255 long or those paths throw. It
     * starts as the shared empty array; for a type 3 key without prehash, an empty or null context
     * selects the plain path with no domain tag at all.
     */
    public byte[] context = EdSigner.EMPTY_BYTES;
    /**
     * Must be set for sign and verify to reach signRaw and verifyPrehashed on an agreement-type
     * key; inside those methods it also selects the prehash domain tag and requires the caller's
     * digest to be exactly 64 bytes.
     */
    public boolean prehashEnabled = false;
    /**
     * Once true, sign, verify, signRaw and verifyPrehashed throw, and generateKey throws instead
     * of creating a key when none exists yet; nothing in this class sets it back to false.
     */
    public boolean isClosed = false;

    static {
        // two decoded values are not kept
        StringDecoder.decode(32,16,52);
        EXTRA_LABEL = StringDecoder.decode(48,8,10);
        ALG_NAME_DEFAULT = StringDecoder.decode(56,10,126);
        ALG_NAME_PREFIX = StringDecoder.decode(66,10,44);
        ALG_NAME_SUFFIX = StringDecoder.decode(76,10,71);
        StringDecoder.decode(86,5,92);
        MSG_UNUSED = StringDecoder.decode(91,39,104);
        // The static block completes before any constructor runs, so the instance field context is
        // initialized from this zero-length array rather than from null.
        EMPTY_BYTES = new byte[0];
        MSG_BAD_KEY_LENGTH = StringDecoder.decode(1948,24,71);
        MSG_BAD_PUBLIC_KEY_LENGTH = StringDecoder.decode(1972,31,99);
        StringDecoder.decode(2003,31,60);
        MSG_BAD_SIGNATURE_LENGTH = StringDecoder.decode(2034,30,54);
        MSG_BAD_MESSAGE_LENGTH = StringDecoder.decode(2064,23,69);
        MSG_CONTEXT_TOO_LONG = StringDecoder.decode(2087,28,103);
    }

    /**
     * Converts a raw signature laid out as r followed by s into the encoded form: the first half
     * becomes the first argument of encodeDsaSignature and the second half the second, matching
     * how sign passes rawR then rawS. A 64-byte input gives two 32-byte halves.
     */
    public static byte[] combineHalves(byte[] signatureBytes) {
        int offset = signatureBytes.length / 2;
        byte[] primaryBytes = new byte[offset];
        byte[] secondaryBytes = new byte[offset];
        System.arraycopy(signatureBytes, 0, primaryBytes, 0, offset);
        System.arraycopy(signatureBytes, offset, secondaryBytes, 0, offset);
        return IntUtil.encodeDsaSignature(primaryBytes, secondaryBytes);
    }

    /**
     * Runs one digest or keyed engine, chosen by mode, over encodedA, then encodedB, then
     * predigest, and returns IntUtil.getKeyData of that engine. The engine names are decoded on
     * each call, and nothing is stored in the class between calls.
     */
    public static byte[] transformWithMode(int mode, byte[] encodedA,
                                           byte[] encodedB, byte[] predigest, byte[] domain) {
        Digest params;
        switch (mode) {
            case 0:
                // Cases 0 to 6 and the default look up their engine by name through
                // lookupKeyParams, while cases 7 to 11 use getDigest.
                params = IntUtil.lookupKeyParams(StringDecoder.decode(1335, 4, 58));
                break;
            case 1:
                params = IntUtil.lookupKeyParams(StringDecoder.decode(1347, 6, 40));
                break;
            case 2:
                params = IntUtil.lookupKeyParams(StringDecoder.decode(1363, 6, 76));
                break;
            case 3:
                params = IntUtil.lookupKeyParams(StringDecoder.decode(1379, 6, 73));
                break;
            case 4:
                params = IntUtil.lookupKeyParams(StringDecoder.decode(1395, 3, 89));
                break;
            case 5:
                params = IntUtil.lookupKeyParams(StringDecoder.decode(1398, 3, 120));
                break;
            case 6:
                params = IntUtil.lookupKeyParams(StringDecoder.decode(1401, 3, 20));
                break;
            case 7:
                params = IntUtil.getDigest(StringDecoder.decode(1339, 8, 17));
                break;
            case 8:
                params = IntUtil.getDigest(StringDecoder.decode(1353, 10, 13));
                break;
            case 9:
                params = IntUtil.getDigest(StringDecoder.decode(1369, 10, 1));
                break;
            case 10:
                params = IntUtil.getDigest(StringDecoder.decode(1385, 10, 48));
                break;
            case 11:
                params = IntUtil.getDigest(StringDecoder.decode(1404, 7, 0));
                break;
            // Any mode outside 0 to 11, negative values included, falls back to this engine
            // instead of failing.
            default:
                params = IntUtil.lookupKeyParams(StringDecoder.decode(1411, 4, 83));
                break;
        }
        // Modes 7 to 11 are the only ones keyed with domain before data is absorbed; for any other
        // mode domain is ignored. The cast throws ClassCastException if getDigest returns
        // something that is not a CipherEngine2.
        if (mode >= 7 && mode <= 11) {
            ((CipherEngine2)params).setKey(domain);
        }
        // The inputs are absorbed in the fixed order encodedA, encodedB, predigest, with the last
        // passed through processBytes; reordering them changes the byte sequence the engine sees
        // and so the returned value.
        int limitA = encodedA.length;
        params.update(encodedA, 0, limitA);
        System.arraycopy(encodedA, 0, encodedA, 0, limitA);
        int limitB = encodedB.length;
        params.update(encodedB, 0, limitB);
        System.arraycopy(encodedB, 0, encodedB, 0, limitB);
        int bufferLen = predigest.length;
        params.processBytes(predigest, 0, bufferLen);
        return IntUtil.getKeyData(params);
    }

    /**
     * Turns an encoded signature back into fixed-width raw form: both values are resized to
     * Payload.typeSize(padMode) bytes and written as the secondary value (what verify loads as r)
     * followed by the primary value (s). If typeSize gives 32, the result is 64 bytes whatever the
     * lengths of the encoded integers.
     */
    public static byte[] withPadding(byte[] keyData, int padMode) {

        BytePair slices = new BytePair();

        // add zero padding to store signature data

        boolean valid = IntUtil.verifyDsaSignature(keyData, slices);
        // Input that IntUtil.verifyDsaSignature cannot parse comes back as the same array, so from
        // the result alone a caller cannot tell whether a conversion happened.
        if (!valid) {
            return keyData;
        }
        int offset = Payload.typeSize(padMode);

        slices.secondaryBytes = Payload.resizeBytes
                (slices.secondaryBytes, offset);
        slices.primaryBytes = Payload.resizeBytes
                (slices.primaryBytes, offset);

        // Secondary first matches the r then s layout that sign produces with encodingMode 0 and
        // that verify splits back into halves.
        byte[] concat = new byte[slices.secondaryBytes.length +
                slices.primaryBytes.length];

        System.arraycopy(slices.secondaryBytes, 0, concat, 0,
                slices.secondaryBytes.length);
        System.arraycopy(slices.primaryBytes, 0, concat,
                slices.secondaryBytes.length, slices.primaryBytes.length);

        return concat;
    }

    /**
     * Computes a shared secret. Types 5 and 6 use direct scalar multiplication with 32- and
     * 56-byte outputs. All other types run the ladder over the curve parameters and return the x
     * coordinate cut or left-padded to the byte length of the field prime, or of paramE for curve
     * 0x6002.
     */
    public static byte[] deriveKeyBytes(byte[] scalarBytes, Payload key,
                                        boolean hasPrivate)
            throws CryptoException2 {

        byte[] result;

        // perform key agreement as Diffie-Hellman function

        if (key.isType5()) {
            // For type 5 the peer's public value is read from key.firstKey and the 32-byte output
            // comes straight from CurveMath.scalarMult25519; the curve parameter path below is
            // skipped, so hasPrivate has no effect here.
            result = new byte[32];
            CurveMath.scalarMult25519
                    (scalarBytes, key.firstKey, result);
            return result;
        }
        if (key.isType6()) {
            // Type 6 follows the same pattern with CurveMath.scalarMult448 and a 56-byte output.
            result = new byte[56];
            CurveMath.scalarMult448
                    (scalarBytes, key.firstKey, result);
            return result;
        }

        // Every other type takes curve parameters from the key's type; the peer point is given by
        // its two stored values encodedA and encodedB, which become the ladder's starting
        // coordinates.
        CurveParams config = key.getCurveParams();

        byte[] fieldX1Raw = key.encodedA;
        byte[] fieldZ1Raw = key.encodedB;
        byte[] fieldRaw = config.order;

        // config.prime is loaded into fieldScratch, and that value is the modulus handed to both
        // ladder routines below.
        byte[] scalarRaw = config.prime;
        byte[] curveARaw = config.a;
        byte[] curveBRaw = config.b;
        int cofactorExp = config.cofactor;
        int curveId = config.kind;

        BigNumber fieldX1 = new BigNumber();
        BigNumber fieldZ1 = new BigNumber();
        BigNumber curveA = new BigNumber();
        BigNumber curveB = new BigNumber();
        BigNumber widthField = new BigNumber();
        BigNumber fieldScratch = new BigNumber();
        BigNumber scalar = new BigNumber();
        BigNumber fieldX = new BigNumber();
        BigNumber fieldZ = new BigNumber();

        // expand key parameters as big number set

        BigNumber.loadBytes(fieldX1Raw, 0, fieldX1Raw.length, fieldX1);
        BigNumber.loadBytes(fieldZ1Raw, 0, fieldZ1Raw.length, fieldZ1);
        BigNumber.loadBytes(fieldRaw, 0, fieldRaw.length, widthField);
        BigNumber.loadBytes(scalarBytes, 0,
                scalarBytes.length, scalar);
        BigNumber.loadBytes(scalarRaw, 0,
                scalarRaw.length, fieldScratch);
        BigNumber.loadBytes(curveARaw, 0, curveARaw.length, curveA);
        BigNumber.loadBytes(curveBRaw, 0,
                curveBRaw.length, curveB);

        // set co-factor of agreement parameters

        if (hasPrivate && (config.paramLevel > 1)) {
            // With a private key and paramLevel above 1, the scalar is multiplied by its starting
            // value paramLevel−2 times, giving scalar to the power paramLevel−1. For paramLevel 2
            // the loop does not run; for paramLevel 4 it runs for i = 2 and 3, giving scalar
            // cubed.
            BigNumber factor = new BigNumber();
            BigNumber.assign(factor, scalar);
            for (int i = 2; i < config.paramLevel; i++) {
                BigNumber.multiplyInto(scalar, factor, scalar);
            }
        }

        // step from initial point to calculated final point on curve

        if (curveId == 0x6001) {
            FieldMath.ladderStep(fieldX1, fieldZ1, fieldScratch, curveA,
                    scalar, cofactorExp, fieldX, fieldZ);
        } else if (curveId == 0x6002) {
            FieldMath.ladderStepWide(fieldX1, fieldZ1, curveA, curveB,
                    fieldScratch, scalar, cofactorExp, fieldX, fieldZ);
        } else {
            throw new CryptoException2(
                    StringDecoder.decode(1318, 17, 94));
        }

        // BigNumber lengths count 32-bit words, as the word masks in sign show, so length·4 asks
        // for every byte the value can hold; a 9-word value gives 36 bytes, which the trimming
        // below cuts to the field's byte length.
        byte[] fieldXRaw = FieldMath.toBytes(fieldX,
                fieldX.length * 4);

        // The output width follows the field size: config.paramE for kind 0x6002, otherwise the
        // bit length of the prime.
        int fieldBits;
        if (config.kind == 0x6002) {
            fieldBits = config.paramE;
        } else {
            fieldBits = CurveParams.bitLength(config.prime);
        }
        // Adding 7 before the shift rounds up to whole bytes: a 255-bit prime gives (255+7)>>>3 =
        // 32 bytes and a 521-bit prime gives 66.
        fieldBits += 7;

        // convert field X integer to result byte array

        int byteLength = fieldBits >>> 3;

        // Extra leading bytes from toBytes are dropped and the low-order end is kept. A result
        // shorter than byteLength is left-padded with zeros.
        if (fieldXRaw.length > byteLength) {
            byte[] fieldBytes = new byte[byteLength];
            System.arraycopy(
                    fieldXRaw, fieldXRaw.length - byteLength, fieldBytes, 0,
                    byteLength);
            return fieldBytes;
        }
        return Payload.resizeBytes(fieldXRaw, byteLength);
    }

    /**
     * Joins up to five arrays in argument order into a new array. prefix1, prefix2 and
     * targetDigest are required, since their lengths are read unconditionally, while a null
     * prefix3 or prefix4 is simply left out.
     */
    public static byte[] concatArrays(byte[] prefix1, byte[] prefix2,
                                      byte[] targetDigest, byte[] prefix3, byte[] prefix4) {
        byte[] result;
        // Example: lengths 2, 3 and 32 with prefix3 null and a 4-byte prefix4 give 2+3+32+0+4 = 41
        // bytes, with prefix4 starting at offset 37.
        int byteLen = prefix1.length + prefix2.length +
                targetDigest.length + ((prefix3 != null)
                ? prefix3.length : 0) + ((prefix4 != null)
                ? prefix4.length : 0);

        result = new byte[byteLen];
        System.arraycopy(prefix1, 0, result, 0, prefix1.length);
        int offset = prefix1.length;
        System.arraycopy(prefix2, 0, result, offset, prefix2.length);

        offset += prefix2.length;
        System.arraycopy(targetDigest, 0, result, offset,
                targetDigest.length);

        offset += targetDigest.length;
        // offset advances for prefix3 only when it exists, so a null prefix3 makes prefix4 follow
        // targetDigest directly.
        if (prefix3 != null) {
            System.arraycopy(prefix3, 0, result, offset, prefix3.length);
            offset += prefix3.length;
        }
        if (prefix4 != null) {
            System.arraycopy(prefix4, 0, result, offset, prefix4.length);
        }
        return result;
    }

    /**
     * Validates a candidate key against the current hasPrivateKey flag and copies it into the
     * existing keyState object only if it passes; on failure keyState keeps its previous contents.
     * The copy passes true as the second copyFrom argument, the same parameter generateKey fills
     * from dumpSeeds.
     */
    public void checkAndSetKey(Payload newKey) throws CryptoException2 {

        boolean hasPrivate = hasPrivateKey;

        // check Ed delegate key state compatibility

        if (!newKey.isValid(hasPrivate)) {
            throw new CryptoException2(
                    StringDecoder.decode(200, 37, 69));
        }

        // install new key for Ed delegate

        keyState.copyFrom(newKey, true);
    }

    /**
     * Fills keyState from a flat byte layout: an 8-byte header, then value A, value B and, when
     * flagged, a public value, each of the same width. Input whose first bytes are 0x45 0x43 0x44
     * followed by 0x50 or 0x56 yields types 7 to 10, and all other input yields types 0 to 2.
     * Input shorter than four bytes fails with an array index exception, and an unrecognized size
     * throws CryptoException, which is unchecked since the method declares nothing.
     */
    public void parseEncodedKey(byte[] keyData) {

        // parse encoded key data according to type

        int trim = 8, pfx = 3;
        // entrySize is the width actually copied per value. It is overwritten for types 8, 9 and
        // 10; for type 7 it keeps this initial 20, one less than the 21-byte slot, the extra byte
        // being padding.
        int entrySize = 20;

        // A fourth byte of 0x56 means a public value follows the two values; 0x50 means it does
        // not.
        if ((keyData[0] == 0x45) && (keyData[1] == 0x43) &&
                (keyData[2] == 0x44) && ((keyData[3] == 0x50) ||
                (keyData[3] == 0x56))) {

            // pre-fixed key data

            boolean hasPublic;
            if ((keyData[3] == 0x56) || (keyData[3] == 0x50)) {
                hasPublic = (keyData[3] == 0x56);
            } else {
                throw new CryptoException(StringDecoder.decode(986,20,8));
            }

            boolean keyHasPadding = false;
            // The bytes after the header are split into 3 slots with a public value and 2 without.
            // Integer division drops any remainder, so a few extra trailing bytes still match a
            // size: 95, 96 and 97 bytes with a public value all give (len−8)/3 = 29.
            int scalar = (hasPublic) ? pfx : 2;

            // determine key size from encoded data

            int keySize = (keyData.length - trim) / scalar;

            // match key size to set key data sizes

            if (keySize == 32) {
                // A 32-byte slot has no padding, so A, B and the public value sit back to back at
                // 8, 40 and 72.
                keyState.type = 10;
                entrySize = keySize;
            } else if (keySize == 29) {
                // A 29-byte slot holds 28 value bytes plus one padding byte. With a public value
                // the layout is A at 8–35, padding at 36, B at 37–64, padding at 65 and the public
                // value at 66–93; byte 94, the last padding byte, is not read.
                keyState.type = 9;
                keyHasPadding = true;
                entrySize = 28;
            } else if (keySize == 24) {
                keyState.type = 8;
                entrySize = keySize;
            } else if (keySize == 21) {
                // 21-byte slots hold 20 value bytes plus padding, using the entrySize of 20 set
                // above; with a public value, a 71-byte input has A at 8–27, B at 29–48 and the
                // public value at 50–69.
                keyState.type = 7;
                keyHasPadding = true;
            } else {
                throw new CryptoException(StringDecoder.decode(972,14,58));
            }

            // configure key size prior to copy

            keyState.encodedA = new byte[entrySize];
            // New arrays are allocated on each parse, so the arrays keyState held before this call
            // are replaced rather than written into.
            keyState.encodedB = new byte[entrySize];

            // store encoded key values fixed branch

            System.arraycopy(keyData, trim, keyState.encodedA, 0,
                    keyState.encodedA.length);

            // B starts after the header and A, plus one byte when A is followed by padding.
            int offset = entrySize + trim;
            if (keyHasPadding) {
                offset++;
            }
            System.arraycopy(keyData, offset, keyState.encodedB, 0,
                    keyState.encodedB.length);

            if (hasPublic) {
                // The public value has the same width as A and B and is taken from the third slot.
                keyState.publicKey = new byte[entrySize];
                offset += entrySize;
                if (keyHasPadding) {
                    // The public key starts after B and after the padding byte that follows B; the
                    // one that follows A is already counted.
                    offset += 1;
                }
                System.arraycopy(keyData, offset,
                        keyState.publicKey, 0, keyState.publicKey.length);
            }
        } else {
            // Outside the tagged family the parity of the fourth header byte carries the flag: an
            // even value means a public value follows, so 0x02 includes one and 0x03 does not.
            boolean hasPublic = ((keyData[3] % 2) == 0);

            // Same slot arithmetic as the tagged branch but without padding: slot sizes 32, 48 and
            // 66 map to types 0, 1 and 2, so a 66-byte key with a public value needs 8 + 3·66 =
            // 206 bytes.
            int scalar = ((hasPublic) ? pfx : 2);

            // determine key size from encoded data

            int keySize = (keyData.length - trim) / scalar;

            // match key size to set key data sizes

            if (keySize == 32) {
                keyState.type = 0;
            } else if (keySize == 48) {
                keyState.type = 1;
            } else if (keySize == 66) {
                keyState.type = 2;
            } else {

                throw new CryptoException(StringDecoder.decode(894,14,21));
            }

            // configure key size prior to copy

            keyState.encodedA = new byte[keySize];
            keyState.encodedB = new byte[keySize];

            System.arraycopy(keyData, trim, keyState.encodedA, 0,
                    keyState.encodedA.length);

            // store encoded key values standard branch

            int offset = trim + keySize;
            // B follows A directly, and the public value, if flagged, follows B directly.
            System.arraycopy(keyData, offset, keyState.encodedB, 0,
                    keyState.encodedB.length);
            if (hasPublic) {
                keyState.publicKey = new byte[keySize];
                offset += keySize;
                System.arraycopy(keyData, offset,
                        keyState.publicKey, 0, keyState.publicKey.length);
            }
        }
    }

    /**
     * Checks a signature against the installed key. Agreement-type keys go to verifyPrehashed when
     * prehashEnabled is set and throw otherwise. For other types, messageData is taken as an
     * already-hashed value: it is fitted to the group order, r and s are range-checked, two ladder
     * multiplications and one point addition run, and the sum's x coordinate reduced by the order
     * must equal r. Malformed signatures return false, while null arguments, missing key values, a
     * closed signer and unacceptable curve parameters throw.
     */
    public boolean verify(byte[] messageData, byte[] signatureData)
            throws CryptoException2 {

        // handle case of agreement type

        if (keyState.isAgreementType()) {

            // ensure message compatiblity

            if (prehashEnabled == false) {
                throw new CryptoException(
                        StringDecoder.decode(354,39,5));
            }
            return verifyPrehashed(messageData, signatureData);
        }

        // test message data for non-null

        if (messageData == null) {
            throw new CryptoArgumentException(
                    StringDecoder.decode(393,7,65));
        }

        // test signature data for non-null

        if (signatureData == null) {
            throw new CryptoArgumentException(
                    StringDecoder.decode(400,12,93));
        }

        // test key data for non-null

        if ((keyState.encodedA == null) || (keyState.encodedB == null)) {
            // encodedA and encodedB hold the public point; both must be present before the curve
            // parameters are looked up.
            throw new CryptoException2(
                    StringDecoder.decode(412,37,29));
        }

        // test for closed status

        if (isClosed) {
            withPadding(signatureData, keyState.type);
            throw new CryptoException(702,
                    StringDecoder.decode(940,16,103));
        }

        // configure curve parameters

        CurveParams params = keyState.getCurveParams();

        // checkKeyState runs after the closed check and rejects unaccepted curve kinds or
        // out-of-range parameters before any arithmetic starts.
        checkKeyState();

        // slices receives the two integers: secondaryBytes is later loaded as r and primaryBytes
        // as s.
        BytePair slices = new BytePair();

        // parse signature data as DSA signature encoding

        boolean isStandard = IntUtil.verifyDsaSignature(
                signatureData, slices);

        // otherwise split raw signature data into halves

        if (isStandard == false) {
            // Raw signatures are split with r taking the shorter half: 64 bytes give 32 and 32,
            // while 65 bytes give r 32 bytes and s 33 bytes. threshold is zero only for an empty
            // array, which returns false.
            int offset = signatureData.length >> 1;
            int threshold = signatureData.length - offset;
            if (threshold <= 0) {
                return false;
            }
            slices.secondaryBytes = new byte[offset];
            slices.primaryBytes = new byte[threshold];
            System.arraycopy(signatureData, 0, slices.secondaryBytes, 0,
                    offset);
            System.arraycopy(signatureData, offset, slices.primaryBytes, 0,
                    threshold);
        }

        // params.prime ends up in the variable scalar, which is the field modulus for every point
        // operation below, and params.order ends up in width, which bounds r, s and the message
        // value.
        byte[] fieldRaw = params.order;
        byte[] scalarRaw = params.prime;
        byte[] curveARaw = params.a;
        byte[] curveBRaw = params.b;
        byte[] cnstRaw = params.gx;
        byte[] mulRaw = params.gy;
        byte[] aRaw = keyState.encodedA;
        byte[] rawB = keyState.encodedB;
        int cofactorRaw = params.cofactor;
        int curveType = params.kind;

        // test expanded key parameters for null or zero

        if ((fieldRaw == null) || (fieldRaw.length == 0) ||
                (scalarRaw == null) || (scalarRaw.length == 0) ||
                (curveARaw == null) || (curveARaw.length == 0) ||
                (curveBRaw == null) || (curveBRaw.length == 0) ||
                (cnstRaw == null) || (cnstRaw.length == 0) ||
                (mulRaw == null) || (mulRaw.length == 0) ||
                (aRaw == null) || (aRaw.length == 0) ||
                (rawB == null) || (rawB.length == 0)) {
            throw new CryptoException2(StringDecoder.decode(1105,17,60));
        }

        BigNumber hash = new BigNumber();
        BigNumber fieldMul = new BigNumber();
        BigNumber fieldInverse = new BigNumber();
        BigNumber a = new BigNumber();
        BigNumber b = new BigNumber();
        BigNumber width = new BigNumber();
        BigNumber scalar = new BigNumber();
        BigNumber x0 = new BigNumber();
        BigNumber y0 = new BigNumber();
        BigNumber signatureR = new BigNumber();
        BigNumber signatureS = new BigNumber();
        BigNumber signatureSInverse = new BigNumber();
        BigNumber pointX1 = new BigNumber();
        BigNumber pointY1 = new BigNumber();
        BigNumber pointX2 = new BigNumber();
        BigNumber pointY2 = new BigNumber();
        BigNumber x1 = new BigNumber();
        BigNumber y1 = new BigNumber();
        BigNumber fieldScratch = new BigNumber();

        // expand key parameters as big number set

        BigNumber.loadBytes(scalarRaw, 0, scalarRaw.length, scalar);
        BigNumber.loadBytes(fieldRaw, 0, fieldRaw.length, width);

        // The base point coordinates (gx, gy) and the curve coefficients are decoded relative to
        // the prime; the base point lands in fieldMul and fieldInverse, which are reused later to
        // hold the summed point.
        CurveParams.decodeInto(cnstRaw, scalar, fieldMul);
        CurveParams.decodeInto(mulRaw, scalar, fieldInverse);
        CurveParams.decodeInto(curveARaw, scalar, a);
        CurveParams.decodeInto(curveBRaw, scalar, b);

        // varLength is the byte length of the prime, e.g. (7+256)>>3 = 32 for a 256-bit prime;
        // stored public coordinates longer than this make the method return false without further
        // work.
        int varLength = (7 + BigNumber.bitLength(scalar)) >> 3;

        // test key data length ok

        if ((aRaw.length <= varLength) && (rawB.length <= varLength)) {
            CurveParams.decodeInto(aRaw, scalar, x0);
            CurveParams.decodeInto(rawB, scalar, y0);

            // copy data into hash BigNumber

            BigNumber.loadBytes(messageData, 0, messageData.length, hash);

            // copy data into signature BigNumber

            BigNumber.loadBytes(slices.secondaryBytes, 0,
                    slices.secondaryBytes.length, signatureR);
            BigNumber.loadBytes(slices.primaryBytes, 0,
                    slices.primaryBytes.length, signatureS);

            // check signature bytes for length to obtain reduced hash

            if (isStandard && useContext) {
                // This reduction runs only when the signature came in encoded form and useContext
                // is set; a value already below the order is kept as loaded.
                if (BigNumber.isGreaterOrEqual(hash, width)) {
                    BigNumber.reduceInto(hash, width, fieldScratch);

                    BigNumber.assign(hash, fieldScratch);
                }
            } else {
                // overflow is the number of surplus bits: a 64-byte message against a 256-bit
                // order gives 512−256 = 256 bits to remove, while a 32-byte message gives 0 and
                // nothing is removed.
                int overflow = (messageData.length << 3) -
                        BigNumber.bitLength(width);

                // truncate end for length greater than field length

                if (overflow > 0) {
                    BigNumber.truncateBits(hash, overflow);
                }
            }

            // test signatures S and R for zero and width overflow

            if (!BigNumber.isGreaterOrEqual(signatureR, width) &&
                    !BigNumber.isGreaterOrEqual(signatureS, width) &&
                    !BigNumber.isZero(signatureR) &&
                    !BigNumber.isZero(signatureS)) {

                // Reaching here means 1 ≤ r < order and 1 ≤ s < order; any other r or s falls
                // through to return false. signatureSInverse is derived from s and the order, then
                // combined with the message value into x1 and with r into y1, each reduced by the
                // order.
                BigNumber.mulMod(signatureS, width, fieldScratch, signatureSInverse);
                BigNumber.subtractMod(signatureSInverse, hash, fieldScratch);
                BigNumber.reduceInto(fieldScratch, width, x1);
                BigNumber.subtractMod(signatureSInverse, signatureR, fieldScratch);
                BigNumber.reduceInto(fieldScratch, width, y1);

                // x1 multiplies the base point and y1 multiplies the public point (x0, y0); the
                // two ladder results are then added.
                if (curveType == 0x6001) {
                    FieldMath.ladderStep(fieldMul, fieldInverse, scalar, a,
                            x1, cofactorRaw, pointX1, pointY1);
                    FieldMath.ladderStep(x0, y0, scalar, a,
                            y1, cofactorRaw, pointX2, pointY2);

                    // A result of length 0 stands for a point with no coordinates, so the sum is
                    // just the other point. If both are empty, the empty second point is copied
                    // and the later length check returns false.
                    if (pointX1.length == 0) {
                        BigNumber.assign(fieldMul, pointX2);
                        BigNumber.assign(fieldInverse, pointY2);
                    } else if (pointX2.length == 0) {
                        BigNumber.assign(fieldMul, pointX1);
                        BigNumber.assign(fieldInverse, pointY1);
                    } else {

                        // add both points on the prime curve

                        BigNumber sumTmp = new BigNumber();
                        BigNumber deltaX = new BigNumber();
                        BigNumber deltaY = new BigNumber();
                        BigNumber slope = new BigNumber();
                        BigNumber mulScratch = new BigNumber();
                        BigNumber mulCarry = new BigNumber();

                        // deltaX = x2 − x1 and deltaY = y2 − y1 modulo the prime decide which
                        // addition rule applies.
                        FieldMath.modSub(pointX2, pointX1, scalar, deltaX);
                        FieldMath.modSub(pointY2, pointY1, scalar, deltaY);

                        // Equal x coordinates mean either the same point, which is doubled, or
                        // opposite points, whose sum is recorded as empty; doubling also requires
                        // a non-zero y1 because its slope divides by 2·y1.
                        if (FieldMath.isZeroMod(deltaX, scalar)) {
                            if (FieldMath.isZeroMod(deltaY, scalar) && (pointX1.length != 0) &&
                                    !FieldMath.isZeroMod(pointY1, scalar)) {

                                // equal points, so double the first one

                                BigNumber doubleTmp = new BigNumber();
                                // The calls below compute slope = (3·x1² + a) / (2·y1), then x3 =
                                // slope² − 2·x1 into fieldMul and y3 = slope·(x1 − x3) − y1 into
                                // fieldInverse, all modulo the prime.
                                BigNumber doubleSum = new BigNumber();
                                BigNumber doubleSlope = new BigNumber();
                                BigNumber doubleScratch = new BigNumber();
                                BigNumber doubleCarry = new BigNumber();
                                FieldMath.modMul(pointX1, pointX1, scalar,
                                        doubleScratch, doubleCarry, cofactorRaw, doubleTmp);
                                FieldMath.modAdd(doubleTmp, doubleTmp, scalar, doubleSum);
                                FieldMath.modAdd(doubleSum, doubleTmp, scalar, doubleSlope);
                                FieldMath.modAdd(doubleSlope, a, scalar, doubleSum);
                                FieldMath.modAdd(pointY1, pointY1, scalar, doubleTmp);
                                FieldMath.modDivide(doubleSum, doubleTmp, scalar, doubleSlope);
                                FieldMath.modMul(doubleSlope, doubleSlope, scalar,
                                        doubleScratch, doubleCarry, cofactorRaw, doubleTmp);
                                FieldMath.modAdd(pointX1, pointX1, scalar, doubleSum);
                                FieldMath.modSub(doubleTmp, doubleSum, scalar, fieldMul);
                                FieldMath.modSub(pointX1, fieldMul, scalar, doubleTmp);
                                FieldMath.modMul(doubleSlope, doubleTmp, scalar,
                                        doubleScratch, doubleCarry, cofactorRaw, doubleSum);
                                FieldMath.modSub(doubleSum, pointY1, scalar, fieldInverse);
                            } else {
                                // A length of 0 marks the sum as empty, which makes the method
                                // return false after this branch.
                                fieldMul.length = 0;
                            }
                        } else {
                            // For distinct x coordinates: slope = deltaY / deltaX, x3 = slope² −
                            // x1 − x2 into fieldMul and y3 = slope·(x1 − x3) − y1 into
                            // fieldInverse; deltaX and sumTmp are reused as scratch once the slope
                            // is known.
                            FieldMath.modDivide(deltaY, deltaX, scalar, slope);
                            FieldMath.modMul(slope, slope, scalar,
                                    mulScratch, mulCarry, cofactorRaw, deltaX);
                            FieldMath.modSub(deltaX, pointX1, scalar, sumTmp);
                            FieldMath.modSub(sumTmp, pointX2, scalar, fieldMul);
                            FieldMath.modSub(pointX1, fieldMul, scalar, deltaX);
                            FieldMath.modMul(slope, deltaX, scalar,
                                    mulScratch, mulCarry, cofactorRaw, sumTmp);
                            FieldMath.modSub(sumTmp, pointY1, scalar, fieldInverse);
                        }
                    }
                } else if (curveType == 0x6002) {
                    // Kind 0x6002 uses the ladder that also takes coefficient b, and its addition
                    // rules below use additions, squarings, multiplications and divisions on that
                    // field.
                    FieldMath.ladderStepWide(fieldMul, fieldInverse, a, b, scalar,
                            x1, cofactorRaw, pointX1, pointY1);
                    FieldMath.ladderStepWide(x0, y0, a, b, scalar,
                            y1, cofactorRaw, pointX2, pointY2);

                    // Same empty-point rule as the other branch, tested in the opposite order; the
                    // outcome is unaffected because an empty point contributes nothing.
                    if (pointX2.length == 0) {
                        BigNumber.assign(fieldMul, pointX1);
                        BigNumber.assign(fieldInverse, pointY1);
                    } else if (pointX1.length == 0) {
                        BigNumber.assign(fieldMul, pointX2);
                        BigNumber.assign(fieldInverse, pointY2);
                    } else {

                        // add both points on the binary curve

                        BigNumber deltaX = new BigNumber();
                        BigNumber deltaY = new BigNumber();
                        BigNumber slope = new BigNumber();
                        BigNumber mulScratch = new BigNumber();

                        // Doubling here requires matching x and y and a non-zero x1, since the
                        // slope divides by x1; otherwise equal x coordinates give an empty sum.
                        if (FieldMath.compareMod(pointX1, pointX2, scalar) == 0) {
                            if ((FieldMath.compareMod(pointY1, pointY2, scalar) == 0) &&
                                    (pointX1.length != 0) &&
                                    !FieldMath.isZeroMod(pointX1, scalar)) {

                                // equal points, so double the first one

                                BigNumber doubleSlope = new BigNumber();
                                // slope = y1/x1 + x1, x3 = slope² + slope + a into fieldMul, and
                                // y3 = x1² + slope·x3 + x3 into fieldInverse.
                                BigNumber doubleTmp = new BigNumber();
                                BigNumber doubleScratch = new BigNumber();
                                FieldMath.fieldDivide(pointY1, pointX1, scalar, doubleSlope);
                                FieldMath.fieldAdd(pointX1, doubleSlope, scalar, doubleSlope);
                                FieldMath.fieldSquare(doubleSlope, scalar, cofactorRaw, doubleTmp);
                                FieldMath.fieldAdd(doubleSlope, doubleTmp, scalar, fieldMul);
                                FieldMath.fieldAdd(fieldMul, a, scalar, fieldMul);
                                FieldMath.fieldSquare(pointX1, scalar, cofactorRaw, fieldInverse);
                                FieldMath.fieldMultiply(doubleSlope, fieldMul, scalar,
                                        cofactorRaw, doubleScratch, doubleTmp);
                                FieldMath.fieldAdd(fieldInverse, doubleTmp, scalar, fieldInverse);
                                FieldMath.fieldAdd(fieldInverse, fieldMul, scalar, fieldInverse);
                            } else {
                                fieldMul.length = 0;
                            }
                        } else {
                            // slope = (y1 + y2) / (x1 + x2), x3 = slope² + slope + x1 + x2 + a,
                            // and y3 = slope·(x1 + x3) + x3 + y1, with fieldMul and fieldInverse
                            // receiving x3 and y3.
                            FieldMath.fieldAdd(pointX1, pointX2, scalar, deltaX);
                            FieldMath.fieldAdd(pointY1, pointY2, scalar, deltaY);
                            FieldMath.fieldDivide(deltaY, deltaX, scalar, slope);
                            FieldMath.fieldSquare(slope, scalar, cofactorRaw, fieldMul);
                            FieldMath.fieldAdd(fieldMul, slope, scalar, fieldMul);
                            FieldMath.fieldAdd(fieldMul, deltaX, scalar, fieldMul);
                            FieldMath.fieldAdd(fieldMul, a, scalar, fieldMul);
                            FieldMath.fieldAdd(pointX1, fieldMul, scalar, deltaX);
                            FieldMath.fieldMultiply(slope, deltaX, scalar,
                                    cofactorRaw, mulScratch, fieldInverse);
                            FieldMath.fieldAdd(fieldInverse, fieldMul, scalar, fieldInverse);
                            FieldMath.fieldAdd(fieldInverse, pointY1, scalar, fieldInverse);
                        }
                    }
                } else {
                    throw new CryptoException2(
                            StringDecoder.decode(1122,17,36));
                }

                // test result for non-zero values up to field width

                if (fieldMul.length != 0) {

                    // The sum's x coordinate, reduced by the order, must equal r exactly for the
                    // signature to be accepted.
                    BigNumber.reduceInto(fieldMul, width, fieldScratch);

                    return BigNumber.equalsTo(fieldScratch, signatureR);
                }
            }
        }
        return false;
    }

    /**
     * Produces a signature over an already-hashed digest. Agreement-type keys go to signRaw when
     * prehashEnabled is set and throw otherwise. For other types it fits the digest to the group
     * order, draws a random nonce, multiplies the base point by it to get r, derives s from the
     * nonce, the secret value, r and the digest, and encodes r and s as encodingMode selects.
     */
    public byte[] sign(byte[] digest) throws CryptoException2 {

        // handle case of agreement type

        if (keyState.isAgreementType()) {
            if (prehashEnabled == false) {
                throw new CryptoException(
                        StringDecoder.decode(237,39,48));
            }
            return signRaw(digest);
        }

        // test digest for non-null

        if (digest == null) {
            throw new CryptoArgumentException(
                    StringDecoder.decode(276,7,69));
        }

        // test key data for non-null

        if ((keyState.encodedA == null) || (keyState.encodedB == null)) {
            throw new CryptoException2(
                    StringDecoder.decode(283,37,84));
        }

        // keyState.publicKey is required because this path loads it as the secret value;
        // generateKey stores the random secret scalar there for these key types.
        if (keyState.publicKey == null) {
            throw new CryptoException2(
                    StringDecoder.decode(320,34,20));
        }

        // test for closed status

        if (isClosed) {
            throw new CryptoException(702,
                    StringDecoder.decode(924,16,2));
        }

        // configure curve parameters

        CurveParams params = keyState.getCurveParams();

        // As in verify, the prime goes into scalar (the field modulus) and the order into width
        // (the modulus for r, s and the digest).
        byte[] fieldRaw = params.order;
        byte[] scalarRaw = params.prime;
        byte[] publicKeyRaw = keyState.publicKey;
        byte[] curveARaw = params.a;
        byte[] curveBRaw = params.b;
        byte[] cnstRaw = params.gx;
        byte[] mulRaw = params.gy;

        int cofactorRaw = params.cofactor;
        int curveType = params.kind;

        if ((fieldRaw == null) || (fieldRaw.length == 0) ||
                (scalarRaw == null) || (scalarRaw.length == 0) ||
                (publicKeyRaw == null) || (publicKeyRaw.length == 0) ||
                (curveARaw == null) || (curveARaw.length == 0) ||
                (curveBRaw == null) || (curveBRaw.length == 0) ||
                (cnstRaw == null) || (cnstRaw.length == 0) ||
                (mulRaw == null) || (mulRaw.length == 0)) {
            throw new CryptoException2(StringDecoder.decode(1071,17,98));
        }

        // checkKeyState runs only after the null and empty checks above, so those failures report
        // their own message first.
        checkKeyState();

        BigNumber hash = new BigNumber();
        BigNumber x0 = new BigNumber();
        BigNumber y0 = new BigNumber();
        BigNumber curveA = new BigNumber();
        BigNumber curveB = new BigNumber();
        BigNumber width = new BigNumber();
        BigNumber scalar = new BigNumber();
        BigNumber secretValue = new BigNumber();
        BigNumber signatureR = new BigNumber();
        BigNumber signatureS = new BigNumber();
        BigNumber fieldX1 = new BigNumber();
        BigNumber fieldZ1 = new BigNumber();
        BigNumber nonce = new BigNumber();
        BigNumber nonceInverse = new BigNumber();
        BigNumber fieldScratch = new BigNumber();

        BigNumber.loadBytes(scalarRaw, 0, scalarRaw.length, scalar);
        BigNumber.loadBytes(fieldRaw, 0, fieldRaw.length, width);
        CurveParams.decodeInto(cnstRaw, scalar, x0);
        CurveParams.decodeInto(mulRaw, scalar, y0);
        CurveParams.decodeInto(curveARaw, scalar, curveA);
        CurveParams.decodeInto(curveBRaw, scalar, curveB);

        // Here varLength comes from the order, not the prime as in verify; it fixes the byte width
        // of r and s in the output, e.g. 32 bytes each for a 256-bit order.
        int varLength = (7 + BigNumber.bitLength(width)) >> 3;
        BigNumber.loadBytes(digest, 0, digest.length, hash);
        BigNumber.loadBytes(publicKeyRaw, 0, publicKeyRaw.length, secretValue);

        // check signature bytes for length to obtain reduced hash

        if ((encodingMode == 1) && useContext) {
            // Reduction by the order is used only when encodingMode is 1 and useContext is set;
            // every other combination truncates.
            if (BigNumber.isGreaterOrEqual(hash, width)) {
                BigNumber.reduceInto(hash, width, fieldScratch);
                BigNumber.assign(hash, fieldScratch);
            }
        } else {
            // Same surplus-bit rule as verify: a 48-byte digest against a 256-bit order gives
            // 384−256 = 128 bits removed.
            int overflow = (digest.length << 3) -
                    BigNumber.bitLength(width);

            // truncate end for length greater than field length

            if (overflow > 0) {
                BigNumber.truncateBits(hash, overflow);
            }
        }

        // The loop repeats until r, the ladder output's first coordinate reduced by the order, is
        // non-zero, since a zero r cannot be used.
        do {
            // generate random scalar via entropy source

            byte[] nonceBytes = new byte[((varLength + 3) >> 2) * 4];
            // The random buffer is varLength rounded up to a multiple of 4 bytes, so 32 stays 32
            // and 66 becomes 68; reducing it by the order then keeps the nonce below the order.
            IntUtil.nextBytes(nonceBytes);
            BigNumber.loadBytes(nonceBytes, 0, nonceBytes.length, nonce);

            BigNumber.reduceInto(nonce, width, fieldScratch);

            if (BigNumber.isZero(fieldScratch)) {

                // increment the reduced nonce by one

                int newLength = fieldScratch.length;

                if (newLength > 768) {
                    throw new CryptoException2(BigNumber.overflowMessage);
                }
                nonce.length = newLength;

                if (fieldScratch.length != 0) {
                    if ((fieldScratch.words[0] & 0xFFFFFFFFL) >
                            0xFFFFFFFFL - (1 & 0xFFFFFFFFL)) {
                        nonce.words[0] = fieldScratch.words[0] + 1;
                        int k = 1;
                        for (; (k < fieldScratch.length) &&
                             (fieldScratch.words[k] == -1); k++) {
                            nonce.words[k] = 0;
                        }

                        // test for overflow of incrementing word test

                        if (k < fieldScratch.length) {
                            nonce.words[k] = fieldScratch.words[k] + 1;
                        } else if (nonce.length >= 768) {
                            throw new CryptoException2(BigNumber.overflowMessage);
                        } else {
                            nonce.words[k] = 1;
                            nonce.length++;
                        }
                    } else {
                        nonce.words[0] = fieldScratch.words[0] + 1;

                        for (int i = 1; i < fieldScratch.length; i++) {
                            nonce.words[i] = fieldScratch.words[i];
                        }
                    }
                }
            } else {
                // A non-zero reduced value is used as the nonce directly.
                BigNumber.assign(nonce, fieldScratch);
            }

            if (curveType == 0x6001) {
                FieldMath.ladderStep(
                        x0, y0, scalar, curveA, nonce, cofactorRaw, fieldX1,
                        fieldZ1);
            } else if (curveType == 0x6002) {
                FieldMath.ladderStepWide(
                        x0, y0, curveA, curveB, scalar, nonce, cofactorRaw,
                        fieldX1, fieldZ1);
            } else {
                throw new CryptoException2(
                        StringDecoder.decode(1088,17,58));
            }

            // A new nonce is drawn on every pass, so a repeat does not reuse the rejected one.
            BigNumber.reduceInto(fieldX1, width, signatureR);

        } while (BigNumber.isZero(signatureR));

        // nonceInverse is derived from the nonce and the order; fieldZ1 then combines the secret
        // value with r, fieldX1 combines that with the digest value, and the last step combines it
        // with nonceInverse before reduction by the order gives s. fieldX1 and fieldZ1 are reused
        // here as scratch once the ladder no longer needs them.
        BigNumber.mulMod(nonce, width, fieldScratch, nonceInverse);
        BigNumber.subtractMod(secretValue, signatureR, fieldZ1);
        BigNumber.multiplyInto(fieldZ1, hash, fieldX1);
        BigNumber.subtractMod(fieldX1, nonceInverse, fieldZ1);
        BigNumber.reduceInto(fieldZ1, width, signatureS);

        // Both values are written at varLength bytes, so the raw form has a fixed width that
        // verify can split in half.
        byte[] rawR = FieldMath.toBytes(signatureR,
                varLength);
        byte[] rawS = FieldMath.toBytes(signatureS,
                varLength);

        byte[] result;

        // generate signature data composite from BigNumber data

        if (encodingMode == 0) {
            // The raw layout is r then s, e.g. 64 bytes for a 256-bit order.
            result = new byte[rawR.length + rawS.length];
            System.arraycopy(rawR, 0, result, 0, rawR.length);
            System.arraycopy(rawS, 0, result, rawR.length, rawS.length);
        } else {
            // Any encodingMode other than 0 gives the encoded form, which verify recognizes
            // through IntUtil.verifyDsaSignature.
            result = IntUtil.encodeDsaSignature(rawR, rawS);
        }
        return result;
    }

    /**
     * Creates a key of keyState's type when the installed key has no public part, replaces
     * keyState with it and returns a copy; when a public part already exists nothing is generated
     * and only the copy is made. dumpSeeds is passed straight to Payload.copyFrom for the returned
     * copy. Any failure, checked or not, is rethrown as it is through sneakyThrow.
     */
    public Payload generateKey(boolean dumpSeeds) {
        try {

            // test key state of Ed delegate keys

            if (keyState.hasPublic() == false) {

                // test for closed status

                if (isClosed) {
                    // A closed signer throws with a message chosen by whether the key is a legacy
                    // type; the check applies only when a new key would be generated.
                    if (keyState.isLegacyType()) {
                        throw new CryptoException(702,
                                StringDecoder.decode(956,16,90));
                    } else {
                        throw new CryptoException(
                                StringDecoder.decode(173,27,62));
                    }
                }

                // The type already stored in keyState, for example set through setEncodingMode or
                // parseEncodedKey, decides which kind of key is generated.
                int keyType = keyState.type;
                Payload secret;

                // generate a curve key pair for the curve key types

                if ((keyType == 0) || (keyType == 1) ||
                        (keyType == 2) || (keyType == 7) ||
                        (keyType == 8) || (keyType == 9) ||
                        (keyType == 10)) {

                    // configure curve parameters

                    secret = new Payload();

                    secret.type = keyType;

                    CurveParams params = secret.getCurveParams();

                    BigNumber fieldX1 = new BigNumber();
                    BigNumber fieldZ1 = new BigNumber();
                    BigNumber curveA = new BigNumber();
                    BigNumber curveB = new BigNumber();
                    BigNumber scalar = new BigNumber();
                    BigNumber width = new BigNumber();
                    BigNumber scratchField1 = new BigNumber();
                    BigNumber x0 = new BigNumber();
                    BigNumber y0 = new BigNumber();
                    BigNumber nonce = new BigNumber();

                    // In this method the roles are swapped relative to sign and verify: width
                    // holds the prime and scalar holds the order.
                    byte[] scalarRaw = params.prime;
                    BigNumber.loadBytes(
                            scalarRaw, 0, scalarRaw.length, width);

                    byte[] fieldRaw = params.order;
                    BigNumber.loadBytes(
                            fieldRaw, 0, fieldRaw.length, scalar);

                    // expand key parameters as big number data

                    CurveParams.decodeInto(params.gx, width, fieldX1);
                    CurveParams.decodeInto(params.gy, width, fieldZ1);
                    CurveParams.decodeInto(params.a, width, curveA);
                    CurveParams.decodeInto(params.b, width, curveB);

                    // generate random scalar via entropy source

                    do {
                        // The buffer has four bytes per word of the order, and candidates are
                        // drawn until the reduction by the order is non-zero, so scratchField1
                        // ends up as a secret scalar from 1 to order−1.
                        byte[] nonceBytes = new byte[scalar.length * 4];
                        IntUtil.nextBytes(nonceBytes);
                        BigNumber.loadBytes(
                                nonceBytes, 0, nonceBytes.length, nonce);

                        BigNumber.reduceInto(nonce, scalar, scratchField1);

                    } while (BigNumber.isZero(scratchField1));

                    // lengthField sizes the secret scalar from the order, while lengthScalar sizes
                    // each coordinate from the prime.
                    int lengthField =
                            (7 + CurveParams.bitLength(params.order)) >>> 3;
                    int lengthScalar;

                    if (params.kind == 0x6001) {
                        lengthScalar = (7 + CurveParams.bitLength(params.prime)) >>> 3;

                        FieldMath.ladderStep(
                                fieldX1, fieldZ1, width, curveA, scratchField1, params.cofactor,
                                x0, y0);
                    } else if (params.kind == 0x6002) {
                        // For kind 0x6002 the coordinate width is (bits+6)>>>3 instead of
                        // (bits+7)>>>3: a 233-bit prime gives 29 bytes here but 30 under the
                        // 0x6001 rule, while a 232-bit prime gives 29 under both.
                        lengthScalar = ((7 + CurveParams.bitLength(params.prime)) - 1) >>> 3;

                        FieldMath.ladderStepWide(
                                fieldX1, fieldZ1, curveA, curveB, width, scratchField1,
                                params.cofactor, x0, y0);
                    } else {
                        throw new CryptoException2(
                                StringDecoder.decodeAlt(134,17,27));
                    }

                    // The secret scalar goes into publicKey and the resulting point into encodedA
                    // and encodedB; sign reads its secret from publicKey and verify reads the
                    // public point from encodedA and encodedB, so these assignments must stay in
                    // line with those readers.
                    secret.publicKey =
                            FieldMath.toBytes(scratchField1, lengthField);
                    secret.encodedA = FieldMath.toBytes(x0, lengthScalar);
                    secret.encodedB = FieldMath.toBytes(y0, lengthScalar);
                } else {
                    // Every other type gets a random seed in secondKey and a derived value in
                    // firstKey, both getSizeBytes long; a type with no derivation below throws
                    // after the seed is drawn.
                    secret = new Payload();

                    secret.type = keyType;

                    // initialize the key field data for seed

                    int numBytes = secret.getSizeBytes();

                    secret.secondKey = new byte[numBytes];
                    secret.firstKey = new byte[numBytes];

                    // set seed value through entropy source

                    IntUtil.nextBytes(secret.secondKey);

                    // compute encoding according to type

                    if (secret.isType5()) {

                        // bind underlying seed to curve domain

                        secret.secondKey[0] &= (byte) 0xF8;
                        // Type 5 clamping: byte 0 loses its low three bits, and byte 31 loses its
                        // top bit and gains bit 6, so the seed must be at least 32 bytes.
                        secret.secondKey[31] &= (byte) 0x7F;
                        secret.secondKey[31] |= (byte) 0x40;
                    } else if (secret.isType6()) {

                        // bind underlying seed to curve domain

                        secret.secondKey[0] &= (byte) 0xFC;
                        // Type 6 clamping: byte 0 loses its low two bits and byte 55 gains its top
                        // bit, which needs at least 56 bytes.
                        secret.secondKey[55] |= (byte) 0x80;
                    }

                    // compute public key according to type

                    if (secret.isType3()) {
                        // Types 3 and 4 derive firstKey from the unclamped seed with their own
                        // routines, while types 5 and 6 multiply the base point by the clamped
                        // seed; signRaw later requires firstKey and secondKey to have equal
                        // lengths.
                        Payload.derivePublicKey25519(
                                secret.secondKey, secret.firstKey);
                    } else if (secret.isType4()) {
                        Payload.derivePublicKey448(
                                secret.secondKey, secret.firstKey);
                    } else if (secret.isType5()) {
                        Payload.scalarMultBase25519(
                                secret.secondKey, secret.firstKey);
                    } else if (secret.isType6()) {
                        Payload.scalarMultBase448(
                                secret.secondKey, secret.firstKey);
                    } else {
                        throw new CryptoException(
                                StringDecoder.decodeAlt(151,24,33));
                    }
                }

                // keyState is replaced only after generation succeeds, so a failure part-way
                // leaves the previous key installed.
                keyState = secret;
            }

            // The returned object is a different Payload instance from keyState, filled by
            // copyFrom.
            Payload secret = new Payload();

            // return a copy of the key state

            secret.copyFrom(keyState, dumpSeeds);
            return secret;
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached; it lets the compiler
            // accept that the catch block ends without returning a value.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Throws unless keyState has curve parameters that pass every bound, then throws again unless
     * the key is valid for the current hasPrivateKey flag. sign and verify call it before any
     * arithmetic, and the two failures carry different messages.
     */
    public final void checkKeyState() throws CryptoException2 {

        // test for null or non-compatible curve parameters

        boolean ok = false;

        if (keyState.getCurveParams() != null) {

            CurveParams params = keyState.getCurveParams();
            // The accepted kinds, 0x6001 and 0x6002, are exactly the two that sign, verify and
            // deriveKeyBytes have ladder branches for.
            if ((params.levelIndex >= 0) &&
                    (params.levelIndex <= 80)) {
                int curveType = params.kind;
                if (((curveType == 0x6001) ||
                        (curveType == 0x6002))) {
                    if ((params.cofactor >= 24832) &&
                            (params.cofactor <= 24842) &&
                            params.a.length != 0 &&
                            params.b.length != 0 &&
                            params.order.length != 0 &&
                            params.prime.length != 0 &&
                            params.gx.length != 0 &&
                            params.gy.length != 0) {
                        ok = true;
                    }
                }
            }
        }
        // ok stays false when any condition fails, so a missing parameter set and an out-of-range
        // value raise the same exception.
        if (ok == false) {
            throw new CryptoException2(
                    StringDecoder.decode(1029,24,104));
        }

        // test key state compatibility

        if (keyState.isValid(hasPrivateKey) == false) {
            throw new CryptoException2(
                    StringDecoder.decode(1053,18,43));
        }

    }

    /**
     * Writes the type of the installed key, so it changes which curve parameters, sizes and
     * branches every later call uses.
     */
    public void setEncodingMode(int mode) {
        keyState.type = mode;
    }

    /**
     * Passes only when the installed key has a private part, the other key exists with a public
     * part, and both have the same type; the checks run in that order, so the first failing one
     * decides the message.
     */
    public final void checkKeyCompatible(Payload state) throws CryptoException2 {

        // test for Ed delegate with private key

        if (keyState.hasPrivate() == false) {
            throw new CryptoException2(
                    StringDecoder.decode(559,47,53));
        }

        // test other key exists for comparison

        if ((state == null) || (state.hasPublic() == false)) {
            throw new CryptoException2(
                    StringDecoder.decode(606,24,57));
        }

        // compare key types for Ed keys

        if (keyState.type != state.type) {
            throw new CryptoException2(
                    StringDecoder.decode(630,53,22));
        }
    }

    /**
     * Verifies a type 3 (Ed25519-style) or type 4 (Ed448-style) signature against
     * keyState.firstKey. A missing or wrong-sized firstKey, a signature of the wrong total length,
     * bad bits in its last byte or an undecodable point returns false, while a wrong-sized prehash
     * digest, an oversized context or a closed signer throws. Any other key type returns false.
     */
    public boolean verifyPrehashed(byte[] digest, byte[] signatureData)
            throws CryptoException2 {

        // test for closed status

        if (isClosed) {
            throw new CryptoException2(
                    StringDecoder.decode(1918,30,26));
        }

        // verify raw signature

        Payload keysState = keyState;

        // firstKey serves as the public key in both curve paths.
        byte[] state = keysState.firstKey;

        // A missing firstKey, or one whose length differs from getSizeBytes, returns false instead
        // of throwing, unlike the length checks further down.
        if ((state == null) || (state.length !=
                keysState.getSizeBytes())) {
            return false;
        }

        // verify as type 3 key derivation

        if (keyState.isType3()) {
            // A signature that is not 64 bytes is rejected here with false, before the prehash and
            // context checks that throw.
            if (signatureData.length != 64) {
                return false;
            }
            if (prehashEnabled) {
                // In prehash mode the caller's input must already be a 64-byte digest, absorbed
                // last after the tag, the context length, the context, the first 32 signature
                // bytes and the public key.
                int digestLength = digest.length;

                byte[] contextData = context;

                // extract key components for parameters

                byte[] message = keyState.firstKey;

                // test length validity of public key length

                if (message.length != 32) {
                    throw new CryptoException2(MSG_BAD_PUBLIC_KEY_LENGTH);
                }

                // test length validity of signature R and S length

                if (signatureData.length != 64) {
                    throw new CryptoException2(MSG_BAD_SIGNATURE_LENGTH);
                }

                // test length of signature context for overflow

                if (contextData.length > 0xFF) {
                    throw new CryptoException2(MSG_CONTEXT_TOO_LONG);
                }

                // decode key data as public key

                DigestSet publicKey = new DigestSet();
                PointHolder sample = new PointHolder();

                // The top three bits of the signature's last byte must be clear and the public key
                // must decode to a curve point; either failure returns false before any hashing.
                if ((signatureData[63] & 0xE0) != 0 ||
                        (CurveMath.decodePoint(publicKey, message) == false)) {
                    return false;
                }

                // verify R part of signature S,R and convert hash to integer

                Digest digest1 = IntUtil.lookupKeyParams
                        (StringDecoder.decode(2145,6,38));

                // The 64-byte requirement is checked after the public key is decoded, so a bad key
                // returns false before a wrong digest size can throw.
                if (digestLength != 64) {
                    throw new CryptoException2(MSG_BAD_MESSAGE_LENGTH);
                }
                int limitHash = digestLength;

                byte[] shiftHash = new byte[limitHash];
                System.arraycopy(digest, 0, shiftHash, 0, limitHash);
                // Bytes 32–63 are the scalar half of the signature and bytes 0–31 the encoded
                // point half; the scalar half feeds the multiplication, and the point half is both
                // hashed and compared at the end.
                byte[] signatureR = new byte[32];
                System.arraycopy(signatureData, 32, signatureR, 0,
                        signatureR.length);

                // The context length is absorbed before the context bytes themselves; the 255-byte
                // cap above keeps it a small integer.
                byte[] lengthContext = ByteUtil.intToMinBytes
                        (contextData.length);
                byte[] prefix = DOMAIN_PREFIX_ED25519_PH;
                // The prehash domain tag is absorbed first, ahead of the context length.
                digest1.processInto(prefix, 0, prefix.length, prefix, 0);
                int limitContext = lengthContext.length;
                digest1.update(lengthContext, 0,
                        limitContext);
                System.arraycopy(lengthContext, 0, lengthContext, 0,
                        limitContext);
                int limitContextCopy = contextData.length;
                digest1.update(contextData, 0,
                        limitContextCopy);
                System.arraycopy(contextData, 0, contextData, 0,
                        limitContextCopy);
                digest1.update(signatureData, 0, 32);
                System.arraycopy(signatureData, 0, signatureData, 0, 32);
                digest1.update(message, 0, 32);
                System.arraycopy(message, 0, message, 0, 32);
                digest1.processBytes(shiftHash, 0, shiftHash.length);

                // generate key from digest result, and scalar mult base

                byte[] radix = digest1.lastDigest;
                // The digest output is reduced to a scalar and then combined with the decoded
                // public key and the signature's scalar half to give the point that is encoded and
                // compared.
                CurveMath.reduceScalar(radix);

                CurveMath.scalarMulAdd(sample, radix, publicKey, signatureR);

                // encode resulting point and test for equality with input R

                byte[] outputKey = new byte[32];
                CurveMath.encodePoint(outputKey, sample);

                // Acceptance requires all 32 encoded bytes to match the first half of the
                // signature.
                for (int i = 0; i < 32; i++) {
                    if (outputKey[i] !=
                            signatureData[i]) {
                        return false;
                    }
                }

                return true;
            }
            // Without prehash the input is hashed as given, so its length is not checked.
            int limitDigest = digest.length;

            // without context data use the plain digest

            if ((context == null) ||
                    (context.length == 0)) {

                // extract key components for parameters

                byte[] message = keyState.firstKey;

                // test length validity of public key length

                if (message.length != 32) {
                    throw new CryptoException2(MSG_BAD_PUBLIC_KEY_LENGTH);
                }

                // test length validity of signature R and S length

                if (signatureData.length != 64) {
                    throw new CryptoException2(MSG_BAD_SIGNATURE_LENGTH);
                }

                // decode key data as public key

                DigestSet publicKey = new DigestSet();
                PointHolder sample = new PointHolder();

                // With no context, neither a domain tag nor a context length is absorbed: the hash
                // covers only the first 32 signature bytes, the public key and the message.
                Digest digest1 = IntUtil.lookupKeyParams
                        (StringDecoder.decode(2133,6,25));

                if ((signatureData[63] & 0xE0) != 0 ||
                        (CurveMath.decodePoint(publicKey, message) == false)) {
                    return false;
                }

                // verify R part of signature S,R and convert hash to integer

                byte[] signatureR = new byte[32];
                System.arraycopy(signatureData, 32, signatureR, 0,
                        signatureR.length);

                int dataLength = 32;
                digest1.update(signatureData, 0, dataLength);
                System.arraycopy(signatureData, 0, signatureData, 0, 32);
                digest1.update(message, 0, dataLength);
                System.arraycopy(message, 0, message, 0, 32);
                digest1.processBytes(digest, 0, limitDigest);
                byte[] hash = digest1.lastDigest;

                // generate key from digest result, and scalar mult base

                CurveMath.reduceScalar(hash);

                CurveMath.scalarMulAdd(sample, hash, publicKey, signatureR);

                byte[] outputKey = new byte[32];
                CurveMath.encodePoint(outputKey, sample);

                // encode resulting point and test for equality with input R

                for (int i = 0; i < 32; i++) {
                    if (outputKey[i] !=
                            signatureData[i]) {
                        return false;
                    }
                }

                return true;
            }

            // A non-empty context selects the tagged form with the flag-0 tag; the context length
            // and bytes are absorbed between the tag and the signature's first half, as in prehash
            // mode.
            byte[] contextData = context;

            // extract key components for parameters

            byte[] message = keyState.firstKey;

            // test length validity of public key length

            if (message.length != 32) {
                throw new CryptoException2(MSG_BAD_PUBLIC_KEY_LENGTH);
            }

            // test length validity of signature R and S length

            if (signatureData.length != 64) {
                throw new CryptoException2(MSG_BAD_SIGNATURE_LENGTH);
            }

            // test length of signature context for overflow

            if ((contextData.length == 0) || (contextData.length > 0xFF)) {
                throw new CryptoException2(MSG_CONTEXT_TOO_LONG);
            }

            // decode key data as public key

            DigestSet publicKey = new DigestSet();
            PointHolder sample = new PointHolder();

            Digest digest1 = IntUtil.lookupKeyParams
                    (StringDecoder.decode(2139,6,120));

            if ((signatureData[63] & 0xE0) != 0 ||
                    (CurveMath.decodePoint(publicKey, message) == false)) {
                return false;
            }

            // verify R part of signature S,R and convert hash to integer

            byte[] signatureR = new byte[32];
            System.arraycopy(signatureData, 32, signatureR, 0,
                    signatureR.length);

            byte[] lengthContext = ByteUtil.intToMinBytes
                    (contextData.length);
            byte[] prefix = DOMAIN_PREFIX_ED25519;
            digest1.processInto(prefix, 0, prefix.length, prefix, 0);
            int limitContext = lengthContext.length;
            digest1.update(lengthContext, 0, limitContext);
            System.arraycopy(lengthContext, 0, lengthContext, 0,
                    limitContext);
            int limitContextCopy = contextData.length;
            digest1.update(contextData, 0,
                    limitContextCopy);
            System.arraycopy(contextData, 0, contextData, 0,
                    limitContextCopy);
            digest1.update(signatureData, 0, 32);
            System.arraycopy(signatureData, 0, signatureData, 0, 32);
            digest1.update(message, 0, 32);
            System.arraycopy(message, 0, message, 0, 32);
            digest1.processBytes(digest, 0, limitDigest);
            byte[] hash = digest1.lastDigest;

            // generate key from digest result, and scalar mult base

            CurveMath.reduceScalar(hash);
            CurveMath.scalarMulAdd(sample, hash, publicKey, signatureR);

            byte[] outputKey = new byte[32];
            CurveMath.encodePoint(outputKey, sample);

            // encode resulting point and test for equality with input R

            for (int i = 0; i < 32; i++) {
                if (outputKey[i] !=
                        signatureData[i]) {
                    return false;
                }
            }

            return true;
        }

        // The Ed448 path expects a 57-byte public key and a 114-byte signature: a 57-byte point,
        // then the scalar bytes, then a final byte that must be zero.
        if (keyState.isType4()) {
            if (signatureData.length != 114) {
                return false;
            }

            // verify as type 4 key derivation

            if (prehashEnabled) {
                int digestLength = digest.length;

                byte[] contextData = context;

                // extract key components for parameters

                byte[] message = keyState.firstKey;

                // test length validity of public key length

                if (message.length != 57) {
                    throw new CryptoException2(MSG_BAD_PUBLIC_KEY_LENGTH);
                }

                // test length validity of signature R and S length

                if (signatureData.length != 114) {
                    throw new CryptoException2(MSG_BAD_SIGNATURE_LENGTH);
                }

                // test length of signature context for overflow

                if (contextData.length > 0xFF) {
                    throw new CryptoException2(MSG_CONTEXT_TOO_LONG);
                }

                // decode key data as public key

                ProjectivePoint sumPoint = new ProjectivePoint();
                ProjectivePoint rPoint = new ProjectivePoint();
                ProjectivePoint basePoint = new ProjectivePoint();
                PrecomputedPoint rPrecomputed = new PrecomputedPoint();
                HashState publicKey = new HashState();
                HashState sample = new HashState();

                // A non-zero last byte, an undecodable public key or an undecodable point at the
                // start of the signature returns false.
                if (signatureData[113] != 0 ||
                        (CurveMath.decodeFieldEl(publicKey, message) == false) ||
                        (CurveMath.decodeFieldEl(sample, signatureData) == false)) {
                    return false;
                }

                // verify R part of signature S,R and convert hash to integer

                byte[] signatureR = new byte[57];
                int[] x0 = new int[14];
                System.arraycopy(signatureData, 57, signatureR, 0,
                        signatureR.length);

                // Bytes 57–113 are decoded into limbs, and a zero return from decodeLimbs rejects
                // the signature.
                if (CurveMath.decodeLimbs(x0, signatureR) == 0) {
                    return false;
                }

                Keccak512Spec sha3Pure = new Keccak512Spec();

                if (digestLength != 64) {
                    throw new CryptoException2(MSG_BAD_MESSAGE_LENGTH);
                }
                int limitHash = digestLength;
                byte[] shiftHash = new byte[limitHash];
                System.arraycopy(digest, 0, shiftHash, 0, limitHash);

                // generate cross reference hash result, length of value

                sha3Pure.reset();
                sha3Pure.bufferLength = 912;

                // After reset, the hash absorbs the Ed448 prehash tag, the context length, the
                // context, the first 57 signature bytes, the 57-byte public key and finally the
                // 64-byte digest.
                byte[] prefix = DOMAIN_PREFIX_ED448_PH;
                sha3Pure.processInto
                        (prefix, 0, prefix.length, prefix, 0);

                byte[] lengthContext = ByteUtil.intToMinBytes
                        (contextData.length);
                int limitPrefix = lengthContext.length;

                sha3Pure.update(lengthContext, 0,
                        limitPrefix);
                System.arraycopy(lengthContext, 0, lengthContext, 0,
                        limitPrefix);

                int limitContext = contextData.length;
                sha3Pure.update(contextData, 0,
                        limitContext);
                System.arraycopy(contextData, 0, contextData, 0,
                        limitContext);

                sha3Pure.update(signatureData, 0, signatureR.length);
                System.arraycopy(signatureData, 0, signatureData, 0,
                        signatureR.length);

                sha3Pure.update(message, 0, message.length);
                System.arraycopy(message, 0, message, 0, message.length);

                sha3Pure.processBytes
                        (shiftHash, 0, shiftHash.length);

                byte[] digestResult = IntUtil.getKeyData(sha3Pure);
                int[] radix = new int[14];
                int[] lambda = new int[14];

                // generate hash value from digest result, and scalar mult base

                CurveMath.loadLimbs(radix, digestResult,
                        digestResult.length);

                CurveMath.decodeLimbs(lambda, signatureData);

                // basePoint receives the signature scalar through setScalar with 448, and sumPoint
                // becomes the public key times the hash value plus the signature's point; the
                // signature is accepted when both normalize to equal coordinates.
                CurveMath.setScalar(basePoint, x0, 448);

                CurveMath.loadPoint(sumPoint, publicKey);
                CurveMath.scalarMultPoint(sumPoint, radix);
                CurveMath.loadPoint(rPoint, sample);
                CurveMath.precompute(rPrecomputed, rPoint);
                CurveMath.addPrecomputed(sumPoint, rPrecomputed);
                CurveMath.normalizeWork(basePoint);
                CurveMath.normalizeWork(sumPoint);
                return CurveMath.equalLimbs(sumPoint, basePoint);
            }

            // Without prehash the message is hashed as given, yet the Ed448 tag and the context
            // length are still absorbed even for an empty context.
            int digestLength = digest.length;

            byte[] contextData = context;

            // extract key components for parameters

            byte[] message = keyState.firstKey;

            // test length validity of public key length

            if (message.length != 57) {
                throw new CryptoException2(MSG_BAD_PUBLIC_KEY_LENGTH);
            }

            // test length validity of signature R and S length

            if (signatureData.length != 114) {
                throw new CryptoException2(MSG_BAD_SIGNATURE_LENGTH);
            }

            // test length of signature context for overflow

            if (contextData.length > 0xFF) {
                throw new CryptoException2(MSG_CONTEXT_TOO_LONG);
            }

            // decode key data as public key

            ProjectivePoint sumPoint = new ProjectivePoint();
            ProjectivePoint rPoint = new ProjectivePoint();
            ProjectivePoint basePoint = new ProjectivePoint();
            PrecomputedPoint rPrecomputed = new PrecomputedPoint();
            HashState publicKey = new HashState();
            HashState sample = new HashState();

            if (signatureData[113] != 0 ||
                    (CurveMath.decodeFieldEl(publicKey, message) == false) ||
                    (CurveMath.decodeFieldEl(sample, signatureData) == false)) {
                return false;
            }

            // verify R part of signature S,R and convert hash to integer

            byte[] signatureR = new byte[57];
            int[] x0 = new int[14];
            System.arraycopy(signatureData, 57, signatureR, 0,
                    signatureR.length);

            if (CurveMath.decodeLimbs(x0, signatureR) == 0) {
                return false;
            }

            Digest sha3Pure = new Keccak512Spec();

            // generate cross reference hash result

            sha3Pure.bufferLength = 912;

            byte[] prefix = DOMAIN_PREFIX_ED448;
            sha3Pure.processInto
                    (prefix, 0, prefix.length, prefix, 0);

            byte[] lengthContext = ByteUtil.intToMinBytes
                    (contextData.length);
            int limitPrefix = lengthContext.length;

            sha3Pure.update(lengthContext, 0, limitPrefix);
            System.arraycopy(lengthContext, 0, lengthContext, 0,
                    limitPrefix);

            int limitContext = contextData.length;
            sha3Pure.update(contextData, 0,
                    limitContext);
            System.arraycopy(contextData, 0, contextData, 0,
                    limitContext);

            sha3Pure.update(signatureData, 0, signatureR.length);
            System.arraycopy(signatureData, 0, signatureData, 0,
                    signatureR.length);

            sha3Pure.update(message, 0, message.length);
            System.arraycopy(message, 0, message, 0, message.length);

            sha3Pure.processBytes
                    (digest, 0, digestLength);

            // generate hash value from digest result, and scalar mult base

            byte[] digestResult = IntUtil.getKeyData(sha3Pure);
            int[] radix = new int[14];

            CurveMath.loadLimbs(radix, digestResult,
                    digestResult.length);

            int[] lambda = new int[14];
            CurveMath.decodeLimbs(lambda, signatureData);

            CurveMath.setScalar(basePoint, x0, 448);

            CurveMath.loadPoint(sumPoint, publicKey);
            CurveMath.scalarMultPoint(sumPoint, radix);
            CurveMath.loadPoint(rPoint, sample);
            CurveMath.precompute(rPrecomputed, rPoint);
            CurveMath.addPrecomputed(sumPoint, rPrecomputed);
            CurveMath.normalizeWork(basePoint);
            CurveMath.normalizeWork(sumPoint);
            return CurveMath.equalLimbs(sumPoint, basePoint);
        }
        // Key types other than 3 and 4 are not handled here and never verify.
        return false;
    }

    /**
     * Produces a type 3 (64-byte) or type 4 (114-byte) signature from the seed in secondKey and
     * the public key in firstKey, with no random input. Each path hashes the seed, clamps part of
     * the result into the secret scalar, hashes the rest with the message into a nonce, writes the
     * nonce point as the first part of the signature, then hashes that point, the public key and
     * the message into a challenge and writes the scalar part after it.
     */
    public byte[] signRaw(byte[] digest) throws CryptoException2 {

        // test for closed status

        if (isClosed) {
            throw new CryptoException2(
                    StringDecoder.decode(1854,30,101));
        }

        // sign raw signature

        Payload keysState = keyState;
        byte[] seed = keysState.secondKey;

        // Both key halves must be present and of equal length; the per-type checks below then
        // require 32 bytes for type 3 and 57 for type 4.
        if ((seed == null) || (keysState.firstKey == null) ||
                (seed.length != keysState.firstKey.length)) {
            throw new CryptoException2(
                    StringDecoder.decode(1884,17,31));
        }

        // compute signature data for type 3 key derivation

        byte[] signature;

        if (keyState.isType3()) {

            signature = new byte[64];

            if (prehashEnabled) {
                int digestLength = digest.length;

                byte[] contextData = context;

                // fetch Ed keys primary and secondary values

                byte[] keys = keyState.firstKey;

                byte[] message = keyState.secondKey;

                // test primary and secondary values for length mismatch

                if ((message.length != 32) || (keys.length != 32)) {
                    throw new CryptoException2(MSG_BAD_KEY_LENGTH);
                }

                // test context data for length overflow

                if (contextData.length > 0xFF) {
                    throw new CryptoException2(MSG_CONTEXT_TOO_LONG);
                }
                DigestSet generatedKey = new DigestSet();

                Digest digest1 = IntUtil.lookupKeyParams
                        (StringDecoder.decode(2127,6,115));

                if (digestLength != 64) {
                    throw new CryptoException2(MSG_BAD_MESSAGE_LENGTH);
                }

                // generate prefixed key as hash of key seed value

                int lengthMessage = digestLength;

                byte[] shiftMessage = new byte[lengthMessage];
                System.arraycopy(digest, 0, shiftMessage, 0,
                        lengthMessage);

                // The seed's digest supplies two parts: bytes 0–31 are clamped into the secret
                // scalar and bytes 32–63 are absorbed into the nonce hash.
                byte[] lengthKey = digest1.digestRange
                        (message, 0, message.length);

                // Clamping clears the low three bits of byte 0 and the top two bits of byte 31 and
                // sets bit 6, so the secret scalar is a multiple of 8 with a fixed top bit.
                lengthKey[0] &= (byte)0xF8;
                lengthKey[31] &= (byte)0x3F;
                lengthKey[31] |= (byte)0x40;
                digest1.reset();

                byte[] lengthContext = ByteUtil.intToMinBytes
                        (contextData.length);
                // Nonce hash: prehash tag, context length, context, the seed digest's second half,
                // then the caller's 64-byte digest.
                byte[] prefix = DOMAIN_PREFIX_ED25519_PH;
                digest1.processInto(prefix, 0, prefix.length, prefix, 0);

                int limitContext = lengthContext.length;
                digest1.update(lengthContext, 0,
                        limitContext);
                System.arraycopy(lengthContext, 0, lengthContext, 0,
                        limitContext);
                int limitContextCopy = contextData.length;
                digest1.update(contextData, 0,
                        limitContextCopy);
                System.arraycopy(contextData, 0, contextData, 0,
                        limitContextCopy);
                digest1.update(lengthKey, 32, 32);
                System.arraycopy(lengthKey, 32, lengthKey, 32, 32);
                digest1.processBytes(shiftMessage, 0, shiftMessage.length);

                // compute signature R component from the nonce digest

                byte[] radix = digest1.lastDigest;
                CurveMath.reduceScalar(radix);
                CurveMath.scalarMultBase(generatedKey, radix);
                // The nonce point's 32-byte encoding is written into the first half of the
                // signature, and those same bytes are hashed next.
                CurveMath.encodeSetPoint(signature, generatedKey);
                digest1.reset();
                digest1.processInto(prefix, 0, prefix.length, prefix, 0);

                digest1.update(lengthContext, 0,
                        limitContext);
                System.arraycopy(lengthContext, 0, lengthContext, 0,
                        limitContext);
                digest1.update(contextData, 0,
                        limitContextCopy);
                System.arraycopy(contextData, 0, contextData, 0,
                        limitContextCopy);
                digest1.update(signature, 0, 32);
                System.arraycopy(signature, 0, signature, 0, 32);

                digest1.update(keys, 0, 32);
                System.arraycopy(keys, 0, keys, 0, 32);

                // compute signature S component based on signature R and hash result

                digest1.processBytes(shiftMessage, 0, shiftMessage.length);
                byte[] hash = digest1.lastDigest;
                CurveMath.reduceScalar(hash);

                // Arguments are (challenge, secret scalar, nonce) in every type 3 branch, although
                // the variable holding each swaps between hash and radix; the result is written at
                // offset 32.
                CurveMath.mulAddScalars(signature, 32, hash, lengthKey, radix);
            } else {
                byte[] contextData = context;

                // A null or empty context selects the plain form with no tag, and a non-empty one
                // uses the flag-0 tag, mirroring the choice in verifyPrehashed.
                if ((contextData != null) && (contextData.length != 0)) {
                    int digestLength = digest.length;

                    // fetch Ed keys primary and secondary values

                    byte[] keys = keyState.firstKey;

                    byte[] message = keyState.secondKey;

                    // test primary and secondary values for length mismatch

                    if ((message.length != 32) || (keys.length != 32)) {
                        throw new CryptoException2(MSG_BAD_KEY_LENGTH);
                    }

                    // test context data for length

                    if ((contextData.length == 0) || (contextData.length > 0xFF)) {
                        throw new CryptoException2(MSG_CONTEXT_TOO_LONG);
                    }

                    DigestSet generatedKey = new DigestSet();

                    Digest digest1 = IntUtil.lookupKeyParams
                            (StringDecoder.decode(2121,6,90));

                    // generate prefixed key as hash of key seed value

                    byte[] lengthKey = digest1.digest(message);

                    // Same clamping as the prehash branch; only the bytes hashed around it differ.
                    lengthKey[0] &= (byte)0xF8;
                    lengthKey[31] &= (byte)0x3F;
                    lengthKey[31] |= (byte)0x40;
                    digest1.reset();

                    byte[] prefix = DOMAIN_PREFIX_ED25519;
                    digest1.processInto(prefix, 0, prefix.length, prefix, 0);
                    byte[] lengthContext = ByteUtil.intToMinBytes
                            (contextData.length);

                    int limitContext = lengthContext.length;
                    digest1.update(lengthContext, 0,
                            limitContext);
                    System.arraycopy(lengthContext, 0, lengthContext, 0,
                            limitContext);
                    int limitContextCopy = contextData.length;
                    digest1.update(contextData, 0,
                            limitContextCopy);
                    System.arraycopy(contextData, 0, contextData, 0,
                            limitContextCopy);

                    digest1.update(lengthKey, 32, 32);
                    System.arraycopy(lengthKey, 32, lengthKey, 32, 32);

                    digest1.processBytes(digest, 0, digestLength);
                    byte[] hash = digest1.lastDigest;

                    // compute signature R component from the nonce digest

                    CurveMath.reduceScalar(hash);
                    CurveMath.scalarMultBase(generatedKey, hash);
                    CurveMath.encodeSetPoint(signature, generatedKey);
                    digest1.reset();
                    digest1.processInto(prefix, 0, prefix.length, prefix, 0);

                    digest1.update(lengthContext, 0,
                            limitContext);
                    System.arraycopy(lengthContext, 0, lengthContext, 0,
                            limitContext);
                    int limitContextCopyNotPh = contextData.length;
                    digest1.update(contextData, 0,
                            limitContextCopyNotPh);
                    System.arraycopy(contextData, 0, contextData, 0,
                            limitContextCopyNotPh);
                    digest1.update(signature, 0, 32);
                    System.arraycopy(signature, 0, signature, 0, 32);
                    int dataLength = 32;
                    digest1.update(keys, 0, dataLength);
                    System.arraycopy(keys, 0, keys, 0, 32);
                    digest1.processBytes(digest, 0, digestLength);
                    byte[] radix = digest1.lastDigest;

                    // compute signature S component based on signature R and hash result

                    CurveMath.reduceScalar(radix);

                    CurveMath.mulAddScalars(signature, 32, radix, lengthKey, hash);
                } else {
                    // Plain form: the nonce hash covers only the seed digest's second half and the
                    // message, and the challenge hash only the nonce point, the public key and the
                    // message.
                    int digestLength = digest.length;

                    // fetch Ed keys primary and secondary values

                    byte[] keys = keyState.firstKey;

                    byte[] message = keyState.secondKey;

                    // test primary and secondary values for length mismatch

                    if ((message.length != 32) || (keys.length != 32)) {
                        throw new CryptoException2(MSG_BAD_KEY_LENGTH);
                    }

                    DigestSet generatedKey = new DigestSet();

                    Digest digest1 = IntUtil.lookupKeyParams
                            (StringDecoder.decode(2115,6,18));

                    // generate prefixed key as hash of key seed value

                    byte[] lengthKey = digest1.digestRange
                            (message, 0, message.length);

                    lengthKey[0] &= (byte)0xF8;
                    lengthKey[31] &= (byte)0x3F;
                    lengthKey[31] |= (byte)0x40;
                    digest1.reset();

                    digest1.update(lengthKey, 32, 32);
                    System.arraycopy(lengthKey, 32, lengthKey, 32, 32);

                    digest1.processBytes(digest, 0, digestLength);
                    byte[] hash = digest1.lastDigest;

                    // compute signature R component from the nonce digest

                    CurveMath.reduceScalar(hash);
                    CurveMath.scalarMultBase(generatedKey, hash);
                    CurveMath.encodeSetPoint(signature, generatedKey);
                    digest1.reset();

                    digest1.update(signature, 0, 32);
                    System.arraycopy(signature, 0, signature, 0, 32);
                    digest1.update(keys, 0, 32);
                    System.arraycopy(keys, 0, keys, 0, 32);
                    digest1.processBytes(digest, 0, digestLength);
                    byte[] radix = digest1.lastDigest;

                    // compute signature S component based on signature R and hash result

                    CurveMath.reduceScalar(radix);

                    CurveMath.mulAddScalars(signature, 32, radix, lengthKey, hash);
                }
            }
        } else if (keyState.isType4()) {
            int messageLength = digest.length;

            byte[] contextData = context;

            // Type 4 output is 114 bytes: a 57-byte point, 56 scalar bytes and a zero final byte.
            signature = new byte[114];

            // fetch Ed keys primary and secondary values

            byte[] keys = keyState.firstKey;

            byte[] message = keyState.secondKey;

            if (prehashEnabled) {

                // test primary and secondary values for length mismatch

                if ((message.length != 57) || (keys.length != 57)) {
                    throw new CryptoException2(MSG_BAD_KEY_LENGTH);
                }

                // test context data for length overflow

                if (contextData.length > 0xFF) {
                    throw new CryptoException2(MSG_CONTEXT_TOO_LONG);
                }

                HashState generatedKey = new HashState();

                Keccak512Spec sha3Pure = new Keccak512Spec();

                if (messageLength != 64) {
                    throw new CryptoException2(MSG_BAD_MESSAGE_LENGTH);
                }

                int lengthMessage = messageLength;

                byte[] shiftMessage = new byte[lengthMessage];
                System.arraycopy(digest, 0, shiftMessage, 0,
                        lengthMessage);

                sha3Pure.reset();
                sha3Pure.bufferLength = 912;

                // generate prefixed key as hash of key seed value

                byte[] lengthKey = sha3Pure.digestRange
                        (message, 0, message.length);

                // Ed448 clamping clears the low two bits of byte 0 and sets the top bit of byte
                // 55; the clamped digest is decoded into secret scalar limbs, and its bytes 57–113
                // go into the nonce hash.
                lengthKey[0] &= (byte)0xFC;
                lengthKey[55] |= (byte)0x80;

                int[] radix = new int[14];

                // expand secret scalar as limb data

                CurveMath.decodeLimbs(radix, lengthKey);

                // The hash is reset and its bufferLength set again before each of the three
                // absorption sequences in this branch.
                sha3Pure.reset();
                sha3Pure.bufferLength = 912;

                byte[] prefix = DOMAIN_PREFIX_ED448_PH;
                sha3Pure.processInto
                        (prefix, 0, prefix.length, prefix, 0);

                byte[] lengthContext = ByteUtil.intToMinBytes
                        (contextData.length);
                int limitContext = lengthContext.length;
                sha3Pure.update(lengthContext, 0,
                        limitContext);
                System.arraycopy(lengthContext, 0, lengthContext, 0,
                        limitContext);

                int limitContextCopy = contextData.length;
                sha3Pure.update(contextData, 0,
                        limitContextCopy);
                System.arraycopy(contextData, 0, contextData, 0,
                        limitContextCopy);

                // Nonce hash: prehash tag, context length, context, seed digest bytes 57–113, then
                // the 64-byte caller digest.
                sha3Pure.update(lengthKey, 57, 57);
                System.arraycopy(lengthKey, 57, lengthKey, 57, 57);

                sha3Pure.processBytes(shiftMessage, 0, shiftMessage.length);
                byte[] algHash = IntUtil.getKeyData(sha3Pure);
                int[] hash = new int[14];

                // compute signature R component from the nonce digest

                CurveMath.loadLimbs(hash, algHash, algHash.length);

                // The nonce limbs give the point that is encoded into signature bytes 0–56.
                CurveMath.storeHashLimbs(generatedKey, hash);
                CurveMath.storeHash(signature, generatedKey);
                sha3Pure.reset();
                sha3Pure.bufferLength = 912;

                sha3Pure.processInto(prefix, 0, prefix.length, prefix, 0);
                sha3Pure.update(lengthContext, 0, limitContext);
                System.arraycopy(lengthContext, 0, lengthContext, 0,
                        limitContext);

                // compute signature S component based on signature R and hash result

                sha3Pure.update(contextData, 0,
                        limitContextCopy);
                System.arraycopy(contextData, 0, contextData, 0,
                        limitContextCopy);
                // Challenge hash: tag, context length, context, the 57-byte nonce point, the
                // 57-byte public key, then the message digest.
                sha3Pure.update(signature, 0, 57);
                System.arraycopy(signature, 0, signature, 0, 57);
                int dataLength = 57;
                sha3Pure.update(keys, 0, dataLength);
                System.arraycopy(keys, 0, keys, 0, dataLength);
                sha3Pure.processBytes(shiftMessage, 0, shiftMessage.length);
                byte[] radixAlg = sha3Pure.lastDigest;
                int[] algNumber = new int[14];

                CurveMath.loadLimbs(algNumber, radixAlg, radixAlg.length);
                // mulLimbs combines the nonce limbs in hash with the challenge limbs and the
                // secret scalar limbs, and storeBytes then writes 56 bytes of hash into signature
                // bytes 57–112.
                CurveMath.mulLimbs
                        (hash, hash.length, algNumber, algNumber.length,
                                radix, radix.length, -1);

                byte[] radixLimb = new byte[56];
                CurveMath.storeBytes(radixLimb, hash, radixLimb.length);
                System.arraycopy
                        (radixLimb, 0, signature, 57, radixLimb.length);

                // The last byte is set to zero, which verifyPrehashed requires.
                signature[113] = 0;
            } else {

                // test primary and secondary values for length mismatch

                if ((message.length != 57) ||
                        (keys.length != 57)) {
                    throw new CryptoException2(MSG_BAD_KEY_LENGTH);
                }

                // test context data for length overflow

                if (contextData.length > 0xFF) {
                    throw new CryptoException2(MSG_CONTEXT_TOO_LONG);
                }

                HashState generatedKey = new HashState();

                Keccak512Spec sha3Pure = new Keccak512Spec();

                // This branch differs from prehash only in the flag-0 tag and in absorbing the
                // caller's input as given, of any length, where the prehash branch demands a
                // 64-byte digest.
                sha3Pure.bufferLength = 912;

                // generate prefixed key as hash of key seed value

                byte[] lengthKey = sha3Pure.digestRange
                        (message, 0, message.length);

                lengthKey[0] &= (byte)0xFC;
                lengthKey[55] |= (byte)0x80;

                int[] radix = new int[14];

                CurveMath.decodeLimbs(radix, lengthKey);

                sha3Pure.reset();
                sha3Pure.bufferLength = 912;

                byte[] prefix = DOMAIN_PREFIX_ED448;
                sha3Pure.processInto
                        (prefix, 0, prefix.length, prefix, 0);

                byte[] lengthContext = ByteUtil.intToMinBytes
                        (contextData.length);
                int limitContext = lengthContext.length;
                sha3Pure.update(lengthContext, 0, limitContext);
                System.arraycopy(lengthContext, 0, lengthContext, 0,
                        limitContext);

                int limitContextCopy = contextData.length;
                sha3Pure.update(contextData, 0,
                        limitContextCopy);
                System.arraycopy(contextData, 0, contextData, 0,
                        limitContextCopy);
                sha3Pure.update(lengthKey, 57, 57);
                System.arraycopy(lengthKey, 57, lengthKey, 57, 57);

                sha3Pure.processBytes(digest, 0, messageLength);
                byte[] algHash = IntUtil.getKeyData(sha3Pure);
                int[] hash = new int[14];

                // compute signature R component from the nonce digest

                CurveMath.loadLimbs(hash, algHash, algHash.length);

                CurveMath.storeHashLimbs(generatedKey, hash);
                CurveMath.storeHash(signature, generatedKey);
                sha3Pure.reset();
                sha3Pure.bufferLength = 912;

                sha3Pure.processInto(prefix, 0, prefix.length, prefix, 0);
                sha3Pure.update(lengthContext, 0, limitContext);
                System.arraycopy(lengthContext, 0, lengthContext, 0,
                        limitContext);
                int limitContextCopyNotPh = contextData.length;
                sha3Pure.update(contextData, 0,
                        limitContextCopyNotPh);
                System.arraycopy(contextData, 0, contextData, 0,
                        limitContextCopyNotPh);
                sha3Pure.update(signature, 0, 57);
                System.arraycopy(signature, 0, signature, 0, 57);
                sha3Pure.update(keys, 0, 57);
                System.arraycopy(keys, 0, keys, 0, 57);

                // compute signature S component based on signature R and hash result

                sha3Pure.processBytes(digest, 0, messageLength);
                byte[] radixAlg = sha3Pure.lastDigest;
                int[] algNumber = new int[14];

                CurveMath.loadLimbs(algNumber, radixAlg, radixAlg.length);

                CurveMath.mulLimbs
                        (hash, hash.length, algNumber, algNumber.length,
                                radix, radix.length, -1);
                byte[] radixLimbNotPh = new byte[56];
                CurveMath.storeBytes
                        (radixLimbNotPh, hash, radixLimbNotPh.length);
                System.arraycopy
                        (radixLimbNotPh, 0, signature, 57, radixLimbNotPh.length);
                signature[113] = 0;
            }
        } else {
            // Key types other than 3 and 4 throw rather than produce a signature.
            throw new CryptoException2(
                    StringDecoder.decode(1901,17,17));
        }
        return signature;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call in generateKey, and the unchecked cast is
        // erased, so a checked exception such as CryptoException2 leaves generateKey without being
        // declared. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
