/*
 * Static helpers that sign, verify, encrypt, decrypt, agree keys, derive keys and generate key
 * material, choosing on each call between a native path and in-library engines through
 * CryptoProvider.isNativeProvider(). Engines come from the shared CryptoProvider.provider via
 * getEngineByName and are loaded with the caller's key object, whose runtime type (CipherParams,
 * DsaKey or Payload) picks both the branch and the engine name. On the in-library path,
 * processCipher and verifyWithMode hash the data first, except for agreement-type Payload keys
 * with an empty digest name, and pass the digest to signOrEncrypt or verifyInternal. Key
 * generation uses findRandomPrime and findPrime for prime search, and alignRsaKey and alignDsaKey
 * resize the exported fields with padLeft. Checked failures escape unchecked through rethrow.
 */
package app.text;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class IntUtil {

    /**
     * Built once when the class loads and shared by decodeKeyParameter and parseKeyParameter,
     * which both take its first group as the cipher name; changing it changes which algorithm
     * strings those two accept.
     */
    public static RegexPattern parser = new RegexPattern(
            StringDecoder.decodeString(0, 239, 74), 4);

    public static CipherEngine2 getDigest(String digestName) {
        return CryptoProvider.provider.getSigner(digestName);
    }

    /**
     * Reads the field directly without computing anything, so the result is whatever the digest's
     * last operation left there.
     */
    public static byte[] getKeyData(Digest digest) {
        return digest.lastDigest;
    }

    public static Digest lookupKeyParams(String digestName) {
        return CryptoProvider.provider.getDigest(digestName);
    }

    /**
     * Hashes the whole input in one call, using a digest looked up afresh for digestName.
     */
    public static byte[] processWithEngine(String digestName, byte[] input) {
        int size = input.length;
        return lookupKeyParams(digestName).digestRange(input, 0, size);
    }

    /**
     * Signs bytes with keyParams. The native path feeds the raw bytes to a signature engine
     * initialised with algorithm. The in-library path either signs agreement-type Payload keys
     * directly or hashes the bytes with algorithm and passes the digest to processCipherMode. Any
     * throwable, checked or not, leaves through rethrow.
     */
    public static byte[] processCipher(Object keyParams, byte[] bytes, String algorithm) {
        try {
            byte[] sig;

            // The engine name starts from a default and is replaced when the key is a DsaKey or a
            // Payload, so every other key type uses the default engine.
            if (CryptoProvider.isNativeProvider()) {
                String keyName = StringDecoder.decodeString(467, 3, 50);
                if (keyParams instanceof DsaKey) {
                    keyName = StringDecoder.decodeString(470, 3, 77);
                } else if (keyParams instanceof Payload) {
                    keyName = StringDecoder.decodeString(473, 5, 59);
                }

                // loadKey must come before initSignature, because the engine signs with whatever
                // key was loaded last.
                ModernDelegate signer = (ModernDelegate) getEngineByName(keyName);
                signer.loadKey(keyParams);

                try {
                    signer.initSignature(algorithm, true, false, -1);
                    signer.updateSignature(bytes, 0, bytes.length);
                    sig = signer.sign();
                } catch (CryptoException2 e) {
                    // The new exception keeps only the message, not the original cause.
                    throw new CryptoException2(e.getMessage());
                }
            } else {
                if (keyParams instanceof Payload) {
                    Payload sKey = (Payload) keyParams;
                    if (sKey.isAgreementType()) {
                        // For agreement-type keys an empty or null algorithm means the message is
                        // signed without the digest step below.
                        if (ByteUtil.isNullOrEmpty(algorithm)) {

                            EdSigner signer = (EdSigner) getEngineByName(StringDecoder.decodeString(478, 5, 49));
                            // Prehash is switched off before the key is set, so checkAndSetKey
                            // sees the engine in its final mode.
                            signer.prehashEnabled = false;
                            signer.checkAndSetKey(sKey);

                            // keyState is read after checkAndSetKey. If it is still
                            // agreement-type, the raw bytes are signed; otherwise the bytes go
                            // through Encoder.digest first and the result is signed.
                            if (signer.keyState.isAgreementType()) {
                                return signer.signRaw(bytes);
                            } else {
                                Encoder encoding = new Encoder();
                                byte[] encoded = encoding.digest(bytes);
                                return signer.sign(encoded);
                            }
                        }
                    }
                }

                // Every other key reaches this point, and the message is hashed with algorithm
                // here, so signOrEncrypt receives a digest and not the message itself.
                Digest digest = lookupKeyParams(algorithm);
                byte[] prepared = digest.digest(bytes);

                // signatureMode false selects the non-PSS encodings inside signOrEncrypt.
                sig = processCipherMode(keyParams, prepared, algorithm, false);
            }

            return sig;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Fills in the rest of signOrEncrypt's arguments: the same name in both digest slots,
     * saltLength -1, opaqueMode false and pkcsEncoding true.
     */
    public static byte[] processCipherMode(Object cipherParams, byte[] bytes, String digestName, boolean signatureMode) {

            return signOrEncrypt(cipherParams, bytes, digestName, signatureMode, digestName, -1, false, true);
    }

    /**
     * Signs data that callers have already prepared. The native path uses a JCA Signature. The
     * in-library path dispatches on the key type: CipherParams to LegacyDelegate block encoding,
     * DsaKey to the r/s computation in this method, and Payload to EdSigner. Any other key is
     * rejected with a message that includes key.toString().
     */
    public static byte[] signOrEncrypt(Object key, byte[] bytes, String digestName, boolean signatureMode, String digestName2, int saltLength, boolean opaqueMode, boolean pkcsEncoding) {
        try {
            if (CryptoProvider.isNativeProvider()) {
                String keyName = StringDecoder.decodeString(483, 3, 91);
                if (key instanceof DsaKey) {
                    keyName = StringDecoder.decodeString(486, 3, 85);
                } else if (key instanceof Payload) {
                    keyName = StringDecoder.decodeString(489, 5, 93);
                }

                ModernDelegate signer = (ModernDelegate) getEngineByName(keyName);
                signer.loadKey(key);

                try {
                    // The Signature is created once per engine object and reused on later calls.
                    // Its name is a decoded prefix joined with signer.algorithm, taken from a
                    // named provider.
                    if (signer.signature == null) {
                        signer.signature = Signature.getInstance(
                                IntFormatter.joinIntParts(500, 8, 24) + signer.algorithm,
                                IntFormatter.joinIntParts(508, 6, 39));
                    }

                    // initSign runs on every call, which resets a reused Signature before new data
                    // is fed to it.
                    signer.signature.initSign(signer.privateKey);
                    // For one algorithm a digest prefix from digestPrefix(digestName) goes in
                    // ahead of the bytes, and signatureMode is refused on that path. The refusal
                    // is a CryptoException2 that the catch below re-wraps, keeping its message.
                    if (signer.algorithm.equals(IntFormatter.joinIntParts(514, 3, 8))) {
                        if (signatureMode) {
                            throw new CryptoException2(
                                    IntFormatter.joinIntParts(517, 41,
                                            100));
                        }

                        byte[] prefix = signer.digestPrefix(digestName);
                        signer.signature.update(prefix);
                    }
                    signer.signature.update(bytes);
                    byte[] sig = signer.signature.sign();

                    // For another algorithm, when the engine's mode is 0, the signature is passed
                    // through EdSigner.withPadding with the engine's curveId before it is
                    // returned.
                    if (signer.algorithm.equals(IntFormatter.joinIntParts(558, 5, 27)) && signer.mode == 0) {
                        sig = EdSigner.withPadding(sig, signer.curveId);
                    }

                    return sig;
                } catch (Exception e) {
                    throw new CryptoException2(e.getMessage());
                }
            }

            if (key instanceof CipherParams) {
                LegacyDelegate signer =
                        (LegacyDelegate) getEngineByName(StringDecoder.decodeString(494, 3, 104));
                signer.setKeyData((CipherParams) key);

                // With pkcsEncoding, digestName reaches the encoder. signatureMode selects PSS,
                // with both digest names and saltLength; otherwise PKCS#1 is used with the prefix
                // from getDigestPrefix(digestName).
                if (pkcsEncoding) {
                    if (signatureMode) {
                        return signer.encodePssBlock(bytes, digestName, digestName2, saltLength);
                    }
                    return signer.encodePkcs1Block(bytes, LegacyDelegate.getDigestPrefix(digestName));
                }

                // Without pkcsEncoding the empty LegacyDelegate.emptyBytes takes the place of the
                // digest name or prefix in both encodings.
                byte[] newDigestLabel = LegacyDelegate.emptyBytes;

                if (signatureMode) {
                    return signer.encodePssBlock(bytes, newDigestLabel, digestName2, saltLength);
                }
                return signer.encodePkcs1Block(bytes, newDigestLabel);
            }

            if (key instanceof DsaKey) {
                RsaSignatureVerifier signer = (RsaSignatureVerifier) getEngineByName(StringDecoder.decodeString(497, 3, 14));
                signer.setKeyParameters((DsaKey) key);

                // paramCount chooses the output format below: 0 gives r and s concatenated, 1
                // gives a DER sequence. opaqueMode forces 1.
                if (opaqueMode) {
                    signer.paramCount = 1;
                }

                if (bytes == null) {
                    throw new CryptoArgumentException(
                            StringDecoder.decodeStringAlt(125, 7, 116));
                }

                // digestName must equal one of eleven decoded names; null or any other value is
                // rejected before any random value is drawn.
                if (digestName == null || (!digestName.equals(
                        StringDecoder.decodeStringAlt(132, 4, 17)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(136, 13, 125)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(149, 6, 73)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(155, 22, 21)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(177, 6, 75)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(183, 22, 123)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(205, 6, 63)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(211, 22, 52)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(233, 6, 10)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(239, 22, 10)) &&
                        !digestName.equals(
                                StringDecoder.decodeStringAlt(261, 9, 111)))) {
                    throw new CryptoException2(
                            StringDecoder.decodeStringAlt(270, 74, 51));
                }

                // base acts as g in r = g^k mod modulus mod prime, and extraValue acts as the
                // secret x in s, so a key missing either value cannot sign.
                if (signer.base == null) {
                    throw new CryptoException2(
                            StringDecoder.decodeStringAlt(7, 23, 49));
                }

                if (signer.extraValue == null) {
                    throw new CryptoException2(
                            StringDecoder.decodeStringAlt(30, 34, 77));
                }

                // Length of each output half in bytes, the bit length of prime divided by 8 and
                // rounded down; a 160-bit prime gives 20 and a 256-bit prime gives 32.
                int keySize = signer.prime.bitLength() / 8;

                byte[] rBuffer;
                BigInteger kInverse;
                BigInteger kValue;
                BigInteger rValue;
                BigInteger sValue;
                byte[] rawR;
                byte[] rawS;

                // Draws a new k on each pass. The loop ends only when both r and s encode to
                // exactly keySize bytes, so a too-short value means a new k is drawn and never a
                // padded one.
                while (true) {
                    rBuffer = randomBytes(keySize);
                    // Despite its name, kInverse holds k itself; its inverse is taken only inside
                    // the s computation. k must be nonzero and below prime, otherwise it is drawn
                    // again.
                    kInverse = new BigInteger(1, rBuffer);

                    if (!kInverse.equals(BigInteger.ZERO) &&
                            kInverse.compareTo(signer.prime) < 0) {
                        // kValue holds the hash, not k. A 32-byte hash with a 160-bit prime is
                        // shifted right by 256 - 160 = 96 bits, and a hash no longer than prime is
                        // not shifted at all.
                        kValue = new BigInteger(1, bytes).shiftRight(Math.max(0, bytes.length * 8 - signer.prime.bitLength()));
                        rValue = signer.base.modPow(kInverse, signer.modulus).mod(signer.prime);
                        // s = k^-1 * (hash + x * r) mod q. A hash longer than q keeps only its
                        // leftmost bits, as many as q has.
                        sValue = kInverse.modInverse(signer.prime).multiply(kValue.add(signer.extraValue.multiply(rValue))).mod(signer.prime);

                        rawR = toUnsignedBytes(rValue);
                        rawS = toUnsignedBytes(sValue);

                        // For example, with a 160-bit prime an r below 2^152 encodes to 19 bytes
                        // after toUnsignedBytes, so this check fails and a new k is drawn.
                        if (rawR.length == keySize && rawS.length == keySize) {
                            break;
                        }
                    }
                }

                int signatureMode2 = signer.paramCount;
                byte[] sig;

                // Mode 0 gives r || s, 40 bytes for a 160-bit prime. Mode 1 gives DER via
                // encodeDsaSignature. Any other paramCount is an error.
                if (signatureMode2 == 0) {
                    sig = new byte[rawR.length + rawS.length];

                    System.arraycopy(rawR, 0, sig, 0, rawR.length);
                    System.arraycopy(rawS, 0, sig, rawR.length, rawS.length);
                } else if (signatureMode2 == 1) {
                    sig = encodeDsaSignature(rawR, rawS);
                } else {
                    throw new CryptoException2(
                            StringDecoder.decodeStringAlt(64, 24, 35));
                }

                return sig;
            }

            // Only Payload keys are left at this point. Anything else, including null, is reported
            // here; a null key makes key.toString() throw a NullPointerException instead.
            if (!(key instanceof Payload)) {
                throw new CryptoException2(
                        StringBuilderFactory.appendCode(522, 29, 88,
                                new StringBuilder().append(StringDecoder.decodeString(510, 12, 98))
                                        .append(key.toString())));
            }

            Payload sKey = (Payload) key;
            // The EdSigner engine name depends on whether the Payload is agreement-type.
            EdSigner nSigner = (EdSigner) getEngineByName(
                    sKey.isAgreementType() ? StringDecoder.decodeString(500, 5, 31) : StringDecoder.decodeString(505, 5, 86));
            nSigner.checkAndSetKey(sKey);

            // encodingMode 1 is set only for opaqueMode; otherwise the engine keeps its current
            // encodingMode.
            if (opaqueMode) {
                nSigner.encodingMode = 1;
            }
            return nSigner.sign(bytes);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Maps a digest name, ignoring case, to a bit size: one name each for 160 and 128, and two
     * names each for 256, 224, 384 and 512. Any other name gives -1. The names are checked in
     * order and the first match wins.
     */
    public static int keySizeOf(String algorithm) {
        if (ByteUtil.equalsNoCase(algorithm, StringDecoder.decodeString(295, 4, 76))) {
            return 160;
        }
        if (algorithm.equalsIgnoreCase(StringDecoder.decodeString(299, 6, 24)) ||
                algorithm.equalsIgnoreCase(StringDecoder.decodeString(305, 7, 109))) {
            return 256;
        }
        if (algorithm.equalsIgnoreCase(StringDecoder.decodeString(312, 6, 111)) ||
                algorithm.equalsIgnoreCase(StringDecoder.decodeString(318, 7, 12))) {
            return 224;
        }
        if (algorithm.equalsIgnoreCase(StringDecoder.decodeString(325, 6, 98)) ||
                algorithm.equalsIgnoreCase(StringDecoder.decodeString(331, 7, 13))) {
            return 384;
        }
        if (algorithm.equalsIgnoreCase(StringDecoder.decodeString(338, 6, 58)) ||
                algorithm.equalsIgnoreCase(StringDecoder.decodeString(344, 7, 49))) {
            return 512;
        }
        if (algorithm.equalsIgnoreCase(StringDecoder.decodeString(351, 3, 117))) {
            return 128;
        }
        return -1;
    }

    /**
     * Encrypts with a CipherParams key only. A DsaKey or any other type is rejected, and the
     * message names the key kind. bulkMode is passed through, and the three trailing options are
     * always null.
     */
    public static byte[] rsaEncrypt(Object rsaKey, byte[] bytes, boolean bulkMode) {
        try {
            String mode = StringDecoder.decodeString(589, 7, 92);
            // The type check comes before the engine lookup, so a rejected key never touches the
            // provider.
            if (!(rsaKey instanceof CipherParams)) {
                String keyType = rsaKey instanceof DsaKey ? StringDecoder.decodeString(599, 3, 97) : mode;
                throw new CryptoException2(
                        StringBuilderFactory.appendCode(613, 51, 55,
                                StringBuilderFactory.appendCodeAndSuffix(602, 11, 15,
                                        new StringBuilder(), keyType)));
            }

            Delegate encoder = getEngineByName(StringDecoder.decodeString(596, 3, 31));
            byte[] result;

            // The native path loads the key object itself, while the in-library path takes it as
            // CipherParams; both return the engine's result unchanged.
            if (CryptoProvider.isNativeProvider()) {
                ModernDelegate cryptor = (ModernDelegate) encoder;
                cryptor.loadKey(rsaKey);

                result = cryptor.wrapKey(bytes, bulkMode, null, null, null);
            } else {
                LegacyDelegate cryptor = (LegacyDelegate) encoder;
                cryptor.setKeyData((CipherParams) rsaKey);

                result = cryptor.encodeBlock(bytes, bulkMode, null, null, null);
            }

            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Mirror of rsaEncrypt with the same key check, but decrypts through unwrapKey or decodeBlock.
     */
    public static byte[] rsaDecrypt(Object rsaKey, byte[] bytes, boolean bulkMode) {
        try {
            String mode = StringDecoder.decodeString(664, 7, 123);
            if (!(rsaKey instanceof CipherParams)) {
                String keyType = rsaKey instanceof DsaKey ? StringDecoder.decodeString(674, 3, 4) : mode;
                throw new CryptoException2(
                        StringBuilderFactory.appendCode(688, 51, 93,
                                StringBuilderFactory.appendCodeAndSuffix(677, 11, 108,
                                        new StringBuilder(), keyType)));
            }

            Delegate decoder = getEngineByName(StringDecoder.decodeString(671, 3, 83));
            byte[] result;

            // Unlike rsaEncrypt, the branch follows the engine's runtime type and not
            // CryptoProvider.isNativeProvider(), so whichever engine the provider returns decides
            // the path.
            if (decoder instanceof ModernDelegate) {
                ModernDelegate cryptor = (ModernDelegate) decoder;
                cryptor.loadKey(rsaKey);

                result = cryptor.unwrapKey(bytes, bulkMode, null, null, null);
            } else {
                LegacyDelegate cryptor = (LegacyDelegate) decoder;
                cryptor.setKeyData((CipherParams) rsaKey);

                result = cryptor.decodeBlock(bytes, bulkMode, null, null, null);
            }

            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Fits bytes to exactly size bytes at the low end. Shorter input gets leading zeros, so size 4
     * and {1,2} give {0,0,1,2}. Longer input loses its leading bytes, so size 2 and {9,1,2} give
     * {1,2}. Input already of length size comes back as the same array, and null stays null.
     */
    public static byte[] padLeft(int size, byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        int diff = size - bytes.length;
        if (diff == 0) {
            return bytes;
        }

        // bytes.length + diff always equals the requested size, so the new array has exactly that
        // length.
        size = bytes.length + diff;
        byte[] cBytes = new byte[size];
        if (diff > 0) {
            System.arraycopy(bytes, 0, cBytes, diff, bytes.length);
        } else { // less than 0
            // Copies the last size bytes; the first -diff bytes of the input are dropped whatever
            // they hold.
            System.arraycopy(bytes, -diff, cBytes, 0, cBytes.length);
        }

        return cBytes;
    }

    /**
     * Verification with signingMode false.
     */
    public static boolean verify(Object key, byte[] bytes, byte[] signature, String digestName) {

        return verifyWithMode(key, bytes, signature, digestName, false);
    }

    /**
     * Verifies a signature on either path. On both paths the code treats the parameter named
     * signature as the signed data and the parameter named bytes as the signature value. Lookup
     * failures reported as CryptoException2 give false, and so does any Exception during the
     * native check.
     */
    public static boolean verifyWithMode(Object key, byte[] bytes, byte[] signature, String digestName, boolean signingMode) {
        ModernDelegate cryptor;

        try {
            // The in-library path mirrors processCipher: agreement-type Payload keys with an empty
            // digest name are checked directly, and everything else is hashed here and checked by
            // verifyInternal.
            if (!CryptoProvider.isNativeProvider()) {
                if (key instanceof Payload) {
                    Payload sKey = (Payload) key;
                    if (sKey.isAgreementType()) {
                        // As in processCipher, keyState after checkAndSetKey decides whether the
                        // data is checked raw or after Encoder.digest.
                        if (ByteUtil.isNullOrEmpty(digestName)) {

                            EdSigner signer = (EdSigner) getEngineByName(StringDecoder.decodeString(562, 5, 9));
                            signer.prehashEnabled = false;
                            signer.checkAndSetKey(sKey);

                            if (signer.keyState.isAgreementType()) {
                                return signer.verifyPrehashed(signature, bytes);
                            } else {
                                Encoder encoding = new Encoder();
                                byte[] encoded = encoding.digest(signature);
                                return signer.verify(encoded, bytes);
                            }
                        }
                    }
                }

                // Hashes the signed data; verifyInternal then receives the signature value as
                // session and this hash as bytes.
                Digest digest = lookupKeyParams(digestName);
                byte[] hashBytes = digest.digest(signature);

                return verifyInternal(key, bytes, hashBytes, digestName, signingMode, digestName, -1, true);
            }

            String mode = StringDecoder.decodeString(551, 3, 86);
            if (key instanceof DsaKey) {
                mode = StringDecoder.decodeString(554, 3, 101);
            } else if (key instanceof Payload) {
                mode = StringDecoder.decodeString(557, 5, 97);
            }

            cryptor = (ModernDelegate) getEngineByName(mode);
            cryptor.loadKey(key);
        } catch (CryptoException2 e) {
            return false;
        }

        // The data is fed whole, and the signature is checked afterwards against the initialised
        // engine.
        try {
            cryptor.initSignature(digestName, false, signingMode, -1);
            cryptor.updateSignature(signature, 0, signature.length);

            // For one algorithm the signature is passed unchanged; for all others one leading zero
            // byte is removed. An empty signature makes stripLeadingZero throw, which is caught
            // below and gives false.
            if (cryptor.algorithm.equals(IntFormatter.joinIntParts(495, 5, 81))) {
                return cryptor.verifySignature(bytes);
            }

            return cryptor.verifySignature(stripLeadingZero(bytes));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks a signature against a precomputed hash: session carries the signature value and bytes
     * the hash, as verifyWithMode passes them. digestName, signingMode, hashAlgorithm, opaqueMode
     * and pkcsDecoding only reach the LegacyDelegate check.
     */
    public static boolean verifyInternal(Object key, byte[] session, byte[] bytes, String digestName, boolean signingMode, String hashAlgorithm, int opaqueMode, boolean pkcsDecoding) {
        try {
            // Here the alternate engine names are chosen for CipherParams and Payload keys, and
            // every other key type uses the default.
            if (CryptoProvider.isNativeProvider()) {
                String mode = StringDecoder.decodeString(567, 3, 41);
                if (key instanceof CipherParams) {
                    mode = StringDecoder.decodeString(570, 3, 1);
                } else if (key instanceof Payload) {
                    mode = StringDecoder.decodeString(573, 5, 109);
                }

                ModernDelegate verifier = (ModernDelegate) getEngineByName(mode);
                verifier.loadKey(key);

                return verifier.verify(bytes, digestName, session, false);
            }

            // The mode flags are passed unchanged to the block check.
            if (key instanceof CipherParams) {
                LegacyDelegate verifier = (LegacyDelegate) getEngineByName(StringDecoder.decodeString(578, 3, 1));
                verifier.setKeyData((CipherParams) key);

                return verifier.verifyPkcs1Block(bytes, digestName, session, signingMode, hashAlgorithm, opaqueMode, pkcsDecoding);
            }

            // EdSigner takes the hash first and the signature second.
            if (key instanceof Payload) {
                EdSigner nSigner = (EdSigner) getEngineByName(StringDecoder.decodeString(581, 5, 90));
                nSigner.checkAndSetKey((Payload) key);
                return nSigner.verify(bytes, session);
            }

            // Any key that is neither CipherParams nor Payload is cast to DsaKey, so a different
            // type ends in ClassCastException, which the catch below does not turn into false.
            RsaSignatureVerifier nVerifier = (RsaSignatureVerifier) getEngineByName(StringDecoder.decodeString(586, 3, 43));
            nVerifier.setKeyParameters((DsaKey) key);
            return nVerifier.verifySignature(bytes, digestName, session);
        } catch (CryptoException2 e) {
            return false;
        }
    }

    /**
     * Adjusts a big-endian magnitude for use as DER INTEGER content. A zero byte is added when the
     * top bit is set, so {0x80,0x01} becomes {0x00,0x80,0x01}. A redundant leading zero is
     * removed, so {0x00,0x12,0x34} becomes {0x12,0x34}. Only one byte is ever added or removed.
     */
    public static byte[] normalizeInteger(byte[] v) {
        byte[] result;
        int vLen = v.length;

        // Needs at least two bytes, so a single byte with its top bit set is returned unchanged.
        boolean padInt = (vLen > 1 && (v[0] & 0xff) >= 128);
        // Needs at least three bytes, so a two-byte {0x00,0x12} is also returned unchanged.
        boolean unPadInt = (vLen > 2 && v[0] == 0 && (v[1] & 0xff) < 128);

        if (padInt) {
            result = new byte[vLen + 1];
            System.arraycopy(v, 0, result, 1, vLen);
        } else {
            if (unPadInt) {
                result = new byte[vLen - 1];
                System.arraycopy(v, 1, result, 0, result.length);
            } else {
                result = v;
            }
        }

        return result;
    }

    /**
     * Builds SEQUENCE { INTEGER r, INTEGER s }. byteLen is the content length: both values plus
     * one tag byte and one length byte each. A 20-byte r and a 21-byte s give byteLen 45 and a
     * 47-byte result starting 0x30 0x2D 0x02 0x14.
     */
    public static byte[] encodeDsaSignature(byte[] rValue, byte[] sValue) {
        int idx = 0;
        byte[] result;

        byte[] encodedR = normalizeInteger(rValue);
        byte[] encodedS = normalizeInteger(sValue);

        int byteLen = encodedR.length + encodedS.length + 4;

        // When bit 7 of the content length is set, the length is written in long form as 0x81
        // followed by one byte. For example, 64 + 65 + 4 = 133 gives the header 0x30 0x81 0x85.
        boolean longFormat = (byteLen & 128) > 0;

        if (longFormat) {
            result = new byte[byteLen + 3];
            result[idx++] = (byte) 48;
            result[idx++] = (byte) 0x81;
        } else {
            result = new byte[byteLen + 2];
            result[idx++] = (byte) 48;
        }

        result[idx++] = (byte) (byteLen & 0xff);

        // place R in the array
        result[idx++] = 2;
        // Each INTEGER length is a single byte, so each normalized value must be shorter than 128
        // bytes.
        result[idx++] = (byte) (encodedR.length & 0xff);
        System.arraycopy(encodedR, 0, result, idx, encodedR.length);
        idx += encodedR.length;

        result[idx++] = 2;
        result[idx++] = (byte) (encodedS.length & 0xff);
        System.arraycopy(encodedS, 0, result, idx, encodedS.length);

        return result;
    }

    /**
     * Splits a DER SEQUENCE of two INTEGERs into pair, putting the first into secondaryBytes and
     * the second into primaryBytes. Only the structure is checked, not the signature math. Any
     * bounds or tag failure returns false, and pair may already hold the first value by then.
     */
    public static boolean verifyDsaSignature(byte[] dsaSignature, BytePair pair) {
        int maxLen = dsaSignature == null ? 0 : dsaSignature.length;
        // Six bytes is the least a sequence of two empty INTEGERs can take: a tag and a length for
        // the sequence and for each INTEGER.
        if (maxLen < 6) {
            return false;
        }

        if (dsaSignature[0] != 48) {
            return false;
        }

        // Short form gives the length at once, so 0x30 0x2C means 44 content bytes from index 2.
        // In long form the low bits count the length bytes that follow, so 0x30 0x81 0x85 means
        // one length byte, a length of 133 and content from index 3.
        int len = dsaSignature[1] & 0xff;
        int idx = 2;

        // At most four length bytes are accepted, which keeps the shifted length within an int.
        if ((len & 0x80) > 0) {
            len &= ~0x80;
            if (len > 4) {
                return false;
            }

            int length = 0;
            for (int i = 0; i < len; i++) {
                if (idx >= maxLen) {
                    return false;
                }
                length <<= 8;
                length |= (dsaSignature[idx++] & 0xff);
            }

            len = length;
        }

        // check the sequence length
        if ((idx + len) > maxLen) {
            return false;
        }

        if (dsaSignature[idx++] != 2) {
            return false;
        }

        // The INTEGER length is always read as one byte; it is checked only against the end of the
        // array.
        len = dsaSignature[idx++] & 0xff;
        if ((idx + len) > maxLen) {
            return false;
        }

        byte[] buffer = new byte[len];
        System.arraycopy(dsaSignature, idx, buffer, 0, len);
        // The first INTEGER is stored before the second one is checked, so a later false still
        // leaves this value in pair.
        pair.secondaryBytes = buffer;

        idx += len;

        // Makes sure the tag and length bytes of the second INTEGER are left before they are read.
        if (idx + 1 >= maxLen) {
            return false;
        }

        if (dsaSignature[idx++] != 2) {
            return false;
        }

        // As with the first INTEGER, this length is bounded by the array end and not by the
        // sequence length.
        len = dsaSignature[idx++] & 0xff;

        if ((idx + len) > maxLen) {
            return false;
        }

        buffer = new byte[len];
        System.arraycopy(dsaSignature, idx, buffer, 0, len);
        pair.primaryBytes = buffer;

        return true;
    }

    /**
     * Derives keySize bytes from a byte password. The native path uses PBKDF2 through pbkdf2; the
     * in-library path uses kdfCounter with the raw bytes.
     */
    public static byte[] deriveKey(int iterations, String type, byte[] passwordBytes, byte[] salt, int keySize) throws CryptoException2 {
            if (CryptoProvider.isNativeProvider()) {
                // The native path needs characters, so the bytes must be valid UTF-8. They are
                // decoded with decodeTrimmedNul before conversion.
                if (!ByteUtil.isValidUtf8(passwordBytes)) {
                    throw new CryptoException2(
                            StringDecoder.decodeString(739, 39, 95));
                }
                char[] password = ByteUtil.decodeTrimmedNul(passwordBytes).toCharArray();
                return pbkdf2(iterations, type, password, salt, keySize);
            } else {
                return kdfCounter(iterations, type, passwordBytes, salt, keySize);
            }

    }

    /**
     * Same split as deriveKey, for a password that is already a String, so no UTF-8 check is
     * needed. The in-library path converts it with stringToBytesAlt.
     */
    public static byte[] deriveKeyFromString(int iterations, String type, String password, byte[] salt, int keySize) throws CryptoException2 {

            if (CryptoProvider.isNativeProvider()) {
                char[] passwordChars = password.toCharArray();
                return pbkdf2(iterations, type, passwordChars, salt, keySize);
            } else {
                byte[] passwordBytes = ByteUtil.stringToBytesAlt(password);
                return kdfCounter(iterations, type, passwordBytes, salt, keySize);
            }

    }

    /**
     * Counter-mode derivation. Each output block is the XOR of `iterations` chained MACs keyed
     * with prfKey over the previous value. The first value is fixedInfo || a 4-byte big-endian
     * counter that starts at 1. The result is cut to keySize bytes.
     */
    public static byte[] kdfCounter(int iterations, String digestName, byte[] passwordBytes, byte[] salt, int keySize) {
            KdfParams kdfParams = new KdfParams();
            kdfParams.digestName = digestName;
            kdfParams.lengthBits = keySize * 8;
            kdfParams.key = passwordBytes;
            kdfParams.iterations = iterations;
            kdfParams.fixedInfo = salt;

            // The engine is looked up once and then reset and re-keyed for every MAC below.
            CipherEngine2 internalDigest = getDigest(kdfParams.digestName);
            byte[] prfKey = kdfParams.key;
            byte[] fixedInfo = kdfParams.fixedInfo;
            int cycles = kdfParams.iterations;
            int lengthBytes = kdfParams.lengthBits / 8;
            // iSize is the byte length of one block; an engine whose bufferLength is 256 gives
            // 32-byte blocks.
            int iSize = getKeyLength(internalDigest) / 8;

            kdfParams.output = new byte[lengthBytes];

            // In this implementation the counter is a 32bit number
            double result =
                    (Math.pow(2.0, 32.0) - 1) * iSize;
            // The 32-bit counter bounds the output at (2^32 - 1) * iSize bytes, and longer
            // requests fail with code 200 before any work is done.
            if (lengthBytes > result) {
                throw new CryptoException(200, MessageTable.formatInts11(8, 20, 22));
            }

            // A null password or salt is treated as empty, so derivation still runs.
            if (prfKey == null) {
                prfKey = KdfParams.emptyBytes;
            }

            if (fixedInfo == null) {
                fixedInfo = KdfParams.emptyBytes;
            }

            // Calculate the number of blocks
            int iters;
            // Block count rounded up: 40 requested bytes with 32-byte blocks gives 2 blocks, a
            // 64-byte buffer, and the first 40 bytes as the result.
            iters = lengthBytes / iSize;
            if (lengthBytes % iSize > 0) {
                iters++;
            }

            int iCounter = 0;
            // The buffer holds whole blocks so that each MAC can be copied in full; the cut to
            // lengthBytes happens at the end.
            byte[] buffer = new byte[iters * iSize];
            int offset = 0;
            while (iCounter < iters) {
                iCounter += 1;
                byte[] msg = new byte[fixedInfo.length + 4];
                System.arraycopy(fixedInfo, 0, msg, 0, fixedInfo.length);

                // copy the counter into the end of the message
                msg[fixedInfo.length + 0] = (byte) ((iCounter & 0xFF000000) >> 24);
                msg[fixedInfo.length + 1] = (byte) ((iCounter & 0xff0000) >> 16);
                msg[fixedInfo.length + 2] = (byte) ((iCounter & 0xff00) >> 8);
                msg[fixedInfo.length + 3] = (byte) (iCounter & 0xff);

                int outputSize = getKeyLength(internalDigest) / 8;
                byte[] mac = new byte[outputSize];

                // Each cycle feeds the previous output back in. With cycles 1 a block is a single
                // MAC of fixedInfo || counter, and with cycles 0 the block stays all zeros.
                for (int i = 0; i < cycles; i++) {
                    internalDigest.reset();
                    internalDigest.setKey(prfKey);
                    internalDigest.processBytes(msg, 0, msg.length);

                    // msg now refers to the engine's lastDigest array, which the next cycle MACs
                    // again.
                    msg = internalDigest.lastDigest;
                    for (int v = 0; v < mac.length; v++) {
                        mac[v] ^= msg[v];
                    }
                }
                // Blocks are laid out in counter order, block n at offset (n-1) * iSize.
                System.arraycopy(mac, 0, buffer, offset, mac.length);
                offset += iSize;
            }
            // Trims the whole blocks to the requested length; a request that is an exact multiple
            // of iSize keeps every byte.
            System.arraycopy(buffer, 0, kdfParams.output, 0, lengthBytes);

            return kdfParams.output;
    }

    /**
     * Matches algName against the shared pattern and builds the cipher named by group 1 from a
     * provider created for providerType. A non-matching name fails with a message that includes
     * algName.
     */
    public static CipherFactory decodeKeyParameter(String algName, int providerType) throws CryptoException2 {
        CipherFactory cipher;
        RegexScanner matcher = new RegexScanner(algName, parser.pattern.matcher(algName));

        if (!matcher.matched) {
            throw new CryptoException2(
                    StringBuilderFactory.appendCode(415, 19, 23,
                            StringBuilderFactory.appendCodeAndSuffix(394, 21, 58,
                                    new StringBuilder(), algName)));
        }

        CryptoProvider provider = CryptoProvider.createProvider(providerType);
        // A fresh provider is created on each call, unlike parseKeyParameter, which uses the
        // shared one.
        cipher = provider.getCipher(matcher.group(1));
        return cipher;
    }

    /**
     * Same parsing as decodeKeyParameter, with the cipher taken from the shared
     * CryptoProvider.provider.
     */
    public static CipherFactory parseKeyParameter(String algName) throws CryptoException2 {
        CipherFactory cipher;
        RegexScanner matcher = new RegexScanner(algName, parser.pattern.matcher(algName));

        if (!matcher.matched) {
            throw new CryptoException2(
                    StringBuilderFactory.appendCode(375, 19, 40,
                            StringBuilderFactory.appendCodeAndSuffix(354, 21, 75,
                                    new StringBuilder(), algName)));
        }
        cipher = CryptoProvider.provider.getCipher(matcher.group(1));
        return cipher;
    }

    /**
     * Passes the given bytes to the cipher's setKey.
     */
    public static void applyNonce(CipherFactory c, byte[] nonce) {
        c.setKey(nonce);
    }

    /**
     * Passes the given bytes to the cipher's setIv.
     */
    public static void applySalt(CipherFactory c, byte[] salt) {
        c.setIv(salt);
    }

    /** Writes the fixed salt into the leading bytes of the IV (the implicit part of a record nonce). */
    public static void setSalt(byte[] salt, byte[] iv) {
        // iv must be at least salt.length long or arraycopy throws; bytes of iv after salt.length
        // are left untouched.
        System.arraycopy(salt, 0, iv, 0, salt.length);
    }

    /**
     * Computes a shared secret from two keys of the same type. A null myKey and a type mismatch
     * are reported as CryptoException2, while a null theirKey fails with NullPointerException at
     * the type comparison. All of these pass through rethrow.
     */
    public static byte[] agreeKey(Payload myKey, Payload theirKey) {
        try {
            byte[] value;

            if (myKey == null) {
                throw new CryptoException2(
                        StringDecoder.decodeString(918, 42, 28));
            }

            // The type check runs before any engine is touched, so mismatched key kinds never
            // reach derivation.
            if (myKey.type != theirKey.type) {
                throw new CryptoException2(
                        StringDecoder.decodeString(960, 41, 8));
            }

            // The native path hands both whole keys over. The in-library path picks one of myKey's
            // fields, depending on isLegacyType, and passes it with theirKey.
            if (CryptoProvider.isNativeProvider()) {
                value = ModernDelegate.deriveSecret(myKey, theirKey, null, false, false, null);
            } else {
                if (myKey.isLegacyType()) {
                    value = EdSigner.deriveKeyBytes(myKey.publicKey, theirKey, false);
                } else {
                    value = EdSigner.deriveKeyBytes(myKey.secondKey, theirKey, false);
                }
            }

            return value;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a key for the given type on the engine named by the decoded string. type must be set
     * on the engine before generateKey, as curveId on the native engine or as keyState.type on
     * EdSigner. The secret part is always included.
     */
    public static Object generateKeyPair(int type) {
        Delegate engine = getEngineByName(StringDecoder.decodeString(1001, 4, 12));
        if (CryptoProvider.isNativeProvider()) {
            ModernDelegate agreement = (ModernDelegate) engine;
            agreement.curveId = type;
            return agreement.generateKey(true);
        } else {
            EdSigner nAgreement = (EdSigner) engine;
            nAgreement.prehashEnabled = false;
            nAgreement.keyState.type = type;
            return nAgreement.generateKey(true);
        }
    }

    /**
     * Dispatches on the engine's runtime type. The LegacyDelegate, RsaSignatureVerifier and
     * DiffieHellmanEngine branches generate values only while the engine holds none (modulus or
     * base still null), so later calls on the same engine export the stored values again. Unknown
     * engine types are rejected.
     */
    public static Object generateKey(Delegate keyPairGen, boolean includeSecret) {

            try {
                if ((keyPairGen instanceof ModernDelegate)) {
                    ModernDelegate signer = (ModernDelegate) keyPairGen;

                    return signer.generateKey(includeSecret);
                } else if (keyPairGen instanceof LegacyDelegate) {
                    LegacyDelegate signer = (LegacyDelegate) keyPairGen;

                    if (signer.modulus == null) {
                        // The public exponent is parsed from a decoded decimal string before any
                        // prime is drawn.
                        signer.publicExponent = new BigInteger(StringDecoder2.decodeLast(1257, 5, 107));

                        SecureRandom random = new SecureRandom();

                        while (true) {
                            // Both primes have keySize/2 bits and certainty 100, so the chance
                            // that either is composite is below 2^-100.
                            signer.primeP = new BigInteger(signer.keySize / 2, 100, random);
                            signer.primeQ = new BigInteger(signer.keySize / 2, 100, random);

                            // After the swap primeP is at least primeQ, which is the order the CRT
                            // coefficient below uses.
                            if (signer.primeP.compareTo(signer.primeQ) < 0) {
                                BigInteger swap = signer.primeP;
                                signer.primeP = signer.primeQ;
                                signer.primeQ = swap;
                            }

                            signer.modulus = signer.primeP.multiply(signer.primeQ);
                            // A product of two keySize/2-bit primes has keySize or keySize-1 bits;
                            // for example, two 1024-bit primes can give a 2047-bit modulus, which
                            // is retried with new primes.
                            if (signer.modulus.bitLength() != signer.keySize)
                                continue;

                            BigInteger p1 = signer.primeP.subtract(BigInteger.ONE);
                            BigInteger q1 = signer.primeQ.subtract(BigInteger.ONE);
                            BigInteger phi = p1.multiply(q1);

                            // The exponent must be coprime to phi for modInverse to exist.
                            // exponentP and exponentQ are the CRT exponents e^-1 mod (p-1) and
                            // e^-1 mod (q-1), and crtCoefficient is q^-1 mod p.
                            if (signer.publicExponent.gcd(phi).equals(BigInteger.ONE)) {
                                signer.privateExponent = signer.publicExponent.modInverse(phi);
                                signer.exponentP = signer.publicExponent.modInverse(p1);
                                signer.exponentQ = signer.publicExponent.modInverse(q1);
                                signer.crtCoefficient = signer.primeQ.modInverse(signer.primeP);

                                // Retries unless the private exponent takes exactly keySize/8
                                // bytes; for a 2048-bit key that means a bit length from 2041 to
                                // 2048.
                                if ((signer.privateExponent.bitLength() + 7) / 8 == signer.keySize / 8) {
                                    break;
                                }
                            }
                        }
                    }
                    CipherParams cipherParams = new CipherParams();
                    // Field mapping used by alignRsaKey: iv is the modulus, key is e, salt and
                    // nonce are p and q, tag and payload are the CRT exponents, aad is the
                    // coefficient, and signature is d, set only with includeSecret. The modulus
                    // keeps toByteArray's sign byte, so a 2048-bit modulus is stored as 257 bytes.
                    cipherParams.iv = signer.modulus.toByteArray();
                    cipherParams.key = toUnsignedBytes(signer.publicExponent);

                    cipherParams.salt = toUnsignedBytes(signer.primeP);
                    cipherParams.nonce = toUnsignedBytes(signer.primeQ);
                    cipherParams.tag = toUnsignedBytes(signer.exponentP);
                    cipherParams.payload = toUnsignedBytes(signer.exponentQ);
                    cipherParams.aad = toUnsignedBytes(signer.crtCoefficient);
                    if (includeSecret) {
                        cipherParams.signature = toUnsignedBytes(signer.privateExponent);
                    }

                    return cipherParams;
                } else {
                    if (keyPairGen instanceof RsaSignatureVerifier) {
                        RsaSignatureVerifier cryptor = (RsaSignatureVerifier) keyPairGen;
                        if (cryptor.base == null) {
                            int p = 0;
                            Random random = new SecureRandom();
                            int N = cryptor.keySize;

                            // The subgroup size follows keySize: 1024 gives 160 bits and 3072
                            // gives 256. Sizes below 512, above 4096 or not a multiple of 64 give
                            // p = 0, and pow(p - 1) then has a negative exponent, which
                            // BigInteger.pow rejects with ArithmeticException.
                            if ((N < 512) || (N > 4096) || N % 64 != 0) {
                                p = 0;
                            } else if (N < 2048) {
                                p = 160;
                            } else {
                                p = 256;
                            }

                            // The subgroup prime q is drawn from [2^(p-1), 2^p - 1], and the
                            // modulus from [2^(L-1), 2^L - 1] with modulus ≡ 1 mod q. This assumes
                            // twoPow160 is 2.
                            BigInteger b1 = RsaSignatureVerifier.twoPow160.pow(p - 1);
                            BigInteger b2 = RsaSignatureVerifier.twoPow160.pow(p).subtract(BigInteger.ONE);
                            BigInteger z1 = RsaSignatureVerifier.twoPow160.pow(cryptor.keySize - 1);
                            BigInteger z2 = RsaSignatureVerifier.twoPow160.pow(cryptor.keySize).subtract(BigInteger.ONE);

                            do {
                                // generate a set of domain params
                                cryptor.prime = findRandomPrime(b1, b2, BigInteger.ZERO, BigInteger.ONE, random);
                                // For the subgroup prime, step 0 and discriminator 1 become step 1
                                // and discriminator 2 inside findPrime, so only odd numbers are
                                // tried. For the modulus, step 1 and discriminator prime become
                                // step 1 and discriminator 2·prime. A null modulus makes both
                                // values be drawn again.
                                cryptor.modulus = findRandomPrime(z1, z2, BigInteger.ONE, cryptor.prime, random);
                            } while (cryptor.modulus == null);

                            BigInteger generator = RsaSignatureVerifier.twoPow160;
                            // g = h^((modulus-1)/q) mod modulus. h goes up from twoPow160 until g
                            // > 1, which gives g order q.
                            BigInteger generatorFactor = cryptor.modulus.subtract(BigInteger.ONE).divide(cryptor.prime);

                            // Each test both assigns base and compares it. The loop stops at the
                            // first h that gives a base above 1, or once h reaches modulus - 1.
                            while (generator.compareTo(cryptor.modulus.subtract(BigInteger.ONE)) < 0 &&
                                    (cryptor.base = generator.modPow(generatorFactor, cryptor.modulus)).
                                            compareTo(BigInteger.ONE) <= 0) {
                                generator = generator.add(BigInteger.ONE);
                            }

                            // finally generate x, y
                            cryptor.extraValue = new BigInteger(p, random);
                            // The secret is redrawn until 0 < x < prime, and the public value
                            // secondBase is base^x mod modulus.
                            while (cryptor.extraValue.compareTo(BigInteger.ZERO) <= 0 ||
                                    cryptor.extraValue.compareTo(cryptor.prime) >= 0) {
                                cryptor.extraValue = new BigInteger(p, random);
                            }
                            cryptor.secondBase = cryptor.base.modPow(cryptor.extraValue, cryptor.modulus);
                        }

                        // The exported fields are unsigned minimal bytes. secondBase is copied
                        // only when present, and extraValue only with includeSecret.
                        DsaKey dsaKey = new DsaKey();
                        dsaKey.modulus = toUnsignedBytes(cryptor.modulus);
                        dsaKey.prime = toUnsignedBytes(cryptor.prime);
                        dsaKey.base = toUnsignedBytes(cryptor.base);

                        if (cryptor.secondBase != null) {
                            dsaKey.secondBase = toUnsignedBytes(cryptor.secondBase);
                        }


                        if (includeSecret) {
                            dsaKey.extraValue = toUnsignedBytes(cryptor.extraValue);
                        }
                        return dsaKey;
                    } else if (keyPairGen instanceof DiffieHellmanEngine) {
                        DiffieHellmanEngine nCryptor = (DiffieHellmanEngine) keyPairGen;
                        if (nCryptor.base == null) {
                            Random random = new SecureRandom();

                            // q has keySize-1 bits and prime has keySize bits; both are
                            // independent probable primes.
                            int p = nCryptor.keySize - 1;
                            BigInteger q = new BigInteger(p, 100, random);
                            nCryptor.prime = new BigInteger(nCryptor.keySize, 100, random);

                            // pick a base whose square and q-th power are both not 1
                            do {
                                // Each pass draws a keySize/2-bit base and tests it with a random
                                // exponent from 0 to 3 and with q. An exponent of 0 gives 1, so
                                // that draw is rejected.
                                nCryptor.base = new BigInteger(nCryptor.keySize / 2, random);
                                BigInteger g2 = nCryptor.base.modPow(new BigInteger(2, random), nCryptor.prime);
                                BigInteger g3 = nCryptor.base.modPow(q, nCryptor.prime);
                                if (g2.intValue() != 1 && g3.intValue() != 1) {
                                    break;
                                }
                            } while (true);

                            // The private value is redrawn until it is below prime - 1.
                            do {
                                nCryptor.privateValue = new BigInteger(nCryptor.keySize, random);
                            } while (nCryptor.privateValue.compareTo(nCryptor.prime.subtract(BigInteger.ONE)) >= 0);

                            // The public value is base^privateValue mod prime.
                            nCryptor.publicValue = nCryptor.base.modPow(nCryptor.privateValue, nCryptor.prime);
                        }

                        UnusedMarker dKey = new UnusedMarker();
                        toUnsignedBytes(nCryptor.prime);
                        toUnsignedBytes(nCryptor.base);
                        toUnsignedBytes(nCryptor.publicValue);

                        if (includeSecret) {
                            toUnsignedBytes(nCryptor.privateValue);
                        }

                        return dKey;
                    } else if (keyPairGen instanceof EdSigner) {
                        // Key creation is left to the engine itself.
                        EdSigner ed24KeyPairGenerator = (EdSigner) keyPairGen;
                        return ed24KeyPairGenerator.generateKey(includeSecret);
                    } else {
                        // Any other engine type ends here with a CryptoException2.
                        throw new CryptoException2(
                                StringDecoder.decodeString(267, 28,
                                        57));
                    }
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
    }

    /**
     * Searches the progression of numbers congruent to step modulo discriminator within [min, max]
     * and returns the first probable prime, or null if there is none.
     */
    public static BigInteger findPrime(BigInteger min, BigInteger max, BigInteger step, BigInteger discriminator)
            throws CryptoException2 {
        // When step and discriminator share a factor, every term shares it too, so the gcd itself
        // is returned if it lies in [min, max]; otherwise the result is null.
        BigInteger GCD = step.gcd(discriminator);

        if (!GCD.equals(BigInteger.ONE)) {
            if (min.compareTo(GCD) > 0 || GCD.compareTo(max) > 0) {
                return null;
            }
            return GCD;
        }

        // An odd discriminator is doubled so that the search can skip even terms; the call then
        // recurses with the new step.
        if (discriminator.testBit(0)) {
            step = BigInteger.ONE.subtract(step).multiply(discriminator).
                    mod(BigInteger.valueOf(2)).add(step);
            discriminator = discriminator.multiply(BigInteger.valueOf(2));
            return findPrime(min, max, step, discriminator);
        }

        BigInteger result;
        // The first term at or above min: with min 10, step 1 and discriminator 6, (1 - 10) mod 6
        // = 3 gives 13, which is 1 mod 6.
        BigInteger initialValue = step.subtract(min).mod(discriminator).add(min);
        if (initialValue.compareTo(max) == 1) {
            return null;
        }

        ProgressionSieve sieve = new ProgressionSieve(initialValue, max, discriminator);
        // The sieve yields candidates until nextValue returns null, which ends the search with
        // null. Each candidate is tested with isProbablePrime(20), an error chance below 2^-20.
        do {
            result = sieve.nextValue();
            if (result == null) {
                return null;
            }
        } while (!result.isProbablePrime(20));
        return result;
    }

    /**
     * Picks a random start in [min, max] and searches a short window above it; the window and the
     * start are drawn again until a prime is found.
     */
    public static BigInteger findRandomPrime(BigInteger min, BigInteger max, BigInteger step, BigInteger discriminator, Random r)
            throws CryptoException2 {
        int tries = 0;
        BigInteger prime;
        do {

            // if a prime cannot be found after a certain number of random tries, use the "finding first prime" strategy
            if (++tries == 16) {
                // Only the 16th pass searches from min itself. If nothing is found in the whole
                // range, the method returns null; otherwise the random passes go on unless the
                // follow-up search from that prime returns null.
                prime = findPrime(min, max, step, discriminator);
                if (prime == null) {
                    return null;
                } else if (findPrime(prime, max, step, discriminator) == null)
                    return prime;
            }

            BigInteger range = max.subtract(min);
            BigInteger intermediate;
            do {
                // Rejection sampling gives a uniform offset in [0, range]: a range of 100 draws
                // 7-bit values from 0 to 127 and discards those above 100.
                intermediate = new BigInteger(range.bitLength(), r);
            } while (intermediate.compareTo(range) > 0);

            BigInteger primeMin = intermediate.add(min);
            // The window spans max.bitLength() terms of the progression and is capped at max.
            BigInteger primeMax = primeMin.add(discriminator.multiply(BigInteger.valueOf(max.bitLength())));
            if (primeMax.compareTo(max) > 0) {
                primeMax = max;
            }
            prime = findPrime(primeMin, primeMax, step, discriminator);
        }
        while (prime == null);
        return prime;
    }

    public static void nextBytes(byte[] data) {
        fillRandom(data, 0, data.length);
    }

    public static byte[] randomBytes(int size) {
        byte[] buffer = new byte[size];
        fillRandom(buffer, 0, buffer.length);
        return buffer;
    }

    /**
     * Fills len bytes of data from off with bytes from the provider's random source.
     */
    public static void fillRandom(byte[] data, int off, int len) {
        ByteSink nRandom = null;
        try {
            nRandom = getRandomSource();
        } catch (CryptoException2 e) {
            // the source stays null when it cannot be created
        }
        fillFromSource(nRandom, data, off, len);
    }

    /**
     * The random source fills a temporary buffer through write, which is then copied into data.
     * The length is clamped to what fits after off, so with a 10-byte array, off 4 and len 10 only
     * 6 bytes are written.
     */
    public static void fillFromSource(ByteSink nRandom, byte[] data, int off, int len) {
        byte[] buffer;
        buffer = new byte[Math.min(len, data.length - off)];
        nRandom.write(buffer);
        System.arraycopy(buffer, 0, data, off, buffer.length);
    }

    public static ByteSink getRandomSource() throws CryptoException2 {
        CryptoProvider provider = CryptoProvider.provider;
        int offset;
        int length;
        int key;

        // The random algorithm name depends on Constants.level.
        if (Constants.level == 2) {
            offset = 434;
            length = 9;
            key = 116;
        } else {
            offset = 443;
            length = 3;
            key = 64;
        }

        // The source is looked up on every call, so a change to Constants.level applies to the
        // next fill.
        return provider.getKeyFactory(StringDecoder.decodeString(offset, length, key));
    }

    /**
     * A null algorithm picks a decoded default name. Constants.nativeRandom adds an explicit
     * provider name.
     */
    public static SecureRandom newSecureRandom(String algorithm) {
        try {

            if (Constants.nativeRandom) {
                return SecureRandom.getInstance((algorithm == null ? StringDecoder.decodeString(446, 7, 71) : algorithm),
                        StringDecoder.decodeString(453, 6, 71));
            } else {
                return SecureRandom.getInstance((algorithm == null ? StringDecoder.decodeString(459, 8, 104) : algorithm));
            }

        } catch (Exception e) {
            // Lookup failures, such as an unknown algorithm or provider, become an unchecked
            // CryptoException that keeps only the message.
            throw new CryptoException(e.getMessage());
        }
    }

    public static Delegate getEngineByName(String name) {
        return CryptoProvider.provider.getParameters(name);
    }

    public static byte[] getKeyBytes(CipherFactory cipher) {
        return cipher.keyBytes;
    }

    public static int getKeyLength(Digest digest) {
        return digest.bufferLength;
    }

    /**
     * Writes the padding field; setRounds below is the method that writes mode.
     */
    public static void setMode(CipherFactory cipher, int mode) {
        cipher.padding = mode;
    }

    public static void setRounds(CipherFactory cipher, int rounds) {
        cipher.mode = rounds;
    }

    public static Digest getKeySpec(String algorithmName) {
        return CryptoProvider.provider.getDigestById(algorithmName);
    }

    public static void digestUpdate(CipherEngine2 output, byte[] targetData) {
        output.update(targetData);
    }

    public static Digest getKeyParams(String digestName, int providerType) {
        return CryptoProvider.createProvider(providerType).getDigest(digestName);
    }

    public static int getSize(CipherFactory cipher) {
        return cipher.blockSize;
    }

    public static int getParamSize(CipherFactory cipher) {
        return cipher.keySize;
    }

    public static int getCapacity(Delegate cipher) {
        return cipher.keySize;
    }

    /**
     * Resizes every exported RSA field to the rounded key size. The modulus byte length rounds to
     * the nearest multiple of 8: 257 bytes, including a sign byte, and 255 bytes both become 256.
     * A null modulus leaves the key unchanged.
     */
    public static void alignRsaKey(CipherParams cipherParams) {

        if (cipherParams.iv == null) return;

        // round the modulus length to whole 8-byte blocks
        int keySize = cipherParams.iv.length;
        // A remainder below 4 rounds down and one of 4 or more rounds up; 260 bytes gives 256 and
        // 261 gives 264.
        int remainder = keySize % 8;

        keySize -= remainder;
        keySize += (remainder < 4) ? 0 : 8;
        keySize *= 8;

        // Lengthen size of all parameters
        int byteSize = keySize / 8;
        // The modulus and the private exponent take the full length, so a 257-byte modulus loses
        // its leading sign byte here. A missing private exponent stays null.
        cipherParams.iv = padLeft(byteSize, cipherParams.iv);
        cipherParams.signature = padLeft(byteSize, cipherParams.signature);

        byteSize = keySize / 16; // prime p and prime q
        cipherParams.salt = padLeft(byteSize, cipherParams.salt);
        cipherParams.nonce = padLeft(byteSize, cipherParams.nonce);
        cipherParams.payload = padLeft(byteSize, cipherParams.payload);
        cipherParams.aad = padLeft(byteSize, cipherParams.aad);

        // The second CRT exponent is padded to the same half length as the primes.
        cipherParams.tag = padLeft(byteSize, cipherParams.tag);
    }

    /**
     * Resizes the DSA fields to the rounded modulus size, then sizes prime and extraValue from it.
     * The modulus must be non-null, and the prime must be non-null when the rounded size falls
     * between 2048 and 3071 bits.
     */
    public static void alignDsaKey(DsaKey key) {

        // Lengthen size of all parameters
        int dsaSize = key.modulus.length * 8 + 8;
        // Adds 8 bits and then rounds down to a multiple of 64: 127, 128 or 129 modulus bytes all
        // give 1024 bits.
        dsaSize = dsaSize / 64 * 64;

        int byteSize = dsaSize / 8;

        key.secondBase = padLeft(byteSize, key.secondBase);
        key.base = padLeft(byteSize, key.base);
        key.modulus = padLeft(byteSize, key.modulus);

        byte[] bytes = key.prime;
        // Below 2048 bits the prime gets 20 bytes. From 2048 up to 3071 it gets 28 bytes, unless
        // it is already 31 to 33 bytes long, in which case it gets 32. At 3072 and above it gets
        // 32.
        if (dsaSize < 2048) {
            dsaSize = 160;
        } else if (dsaSize < 3072) {
            if (bytes.length > 33 || bytes.length < 31) {
                dsaSize = 224;
            } else {
                dsaSize = 256;
            }
        } else {
            dsaSize = 256;
        }

        byteSize = dsaSize / 8;

        key.prime = padLeft(byteSize, key.prime);
        key.extraValue = padLeft(byteSize, key.extraValue);
    }

    /**
     * Removes one leading zero byte at most, so {0,0,5} becomes {0,5}. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] stripLeadingZero(byte[] bytes) {
        if (bytes[0] == 0) {
            int newLength = bytes.length - 1;
            byte[] unsignedBytes = new byte[newLength];
            System.arraycopy(bytes, 1, unsignedBytes, 0, newLength);
            return unsignedBytes;
        }
        return bytes;
    }

    /**
     * toByteArray adds a zero sign byte when the top bit is set, and stripping it gives the
     * minimal unsigned magnitude. A value of zero comes back as an empty array.
     */
    public static byte[] toUnsignedBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return stripLeadingZero(bytes);
    }

    /**
     * Always throws. The message reports the smallest min, the largest max and a step taken from
     * the ranges.
     */
    public static void throwRangeError(KeySizeRange[] cipherKeySize) {
        // determine min size, max size and combination factor

        try {
            int min = 0;
            int max = 0;
            int comboFactor = 0;

            for (int i = 0; i < cipherKeySize.length; i++) {
                int maxRange = cipherKeySize[i].max;
                int minRange = cipherKeySize[i].min;
                int linearStep = cipherKeySize[i].step;

                // A running value of 0 counts as unset, so a range whose min is 0 is replaced by
                // the next entry's min.
                if (min == 0 || minRange < min) {
                    min = minRange;
                }

                if (max == 0 || maxRange > max) {
                    max = maxRange;
                }

                // The step is taken from the first entry with a nonzero step; {128..256 step 64}
                // followed by {512..512 step 0} reports step 64, min 128 and max 512. An empty
                // array reports zeros.
                if (comboFactor == 0) {
                    comboFactor = linearStep;
                }
            }

            // The exception thrown here is caught by the catch below and passed on unchanged
            // through rethrow.
            throw new CryptoException2(
                    StringDecoder.decodeString(1005, 40, 44) + comboFactor +
                            StringDecoder.decodeString(1045, 14, 74) + min +
                            StringDecoder.decodeString(1059, 5, 114) + max + '.');
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * True when size lies in some entry's [min, max] on that entry's step grid: {128..256 step 64}
     * accepts 192 and rejects 200. An entry with step 0 whose range contains size throws
     * ArithmeticException.
     */
    public static boolean isInRange(KeySizeRange[] keyRange, int size) {
        boolean success = false;

        for (int i = 0; i < keyRange.length; i++) {
            KeySizeRange kRange = keyRange[i];

            int min = kRange.min;
            int max = kRange.max;
            int step = kRange.step;

            if (size >= min && size <= max) {
                // The first matching entry ends the search; later entries are not checked.
                if ((size - min) % step == 0) {
                    success = true;
                    break;
                }
            }
        }

        return success;
    }

    /**
     * Runs PBKDF2 with an HMAC named from a decoded prefix and digestName, taken from a named
     * provider. keyLength is in bytes, and the spec gets keyLength * 8 bits, so 32 gives 256 bits.
     */
    public static byte[] pbkdf2(int iterations, String digestName,
                                char[] password, byte[] salt,
                                int keyLength) throws CryptoException2 {
            SecretKeyFactory factory;
            byte[] secret;

            // Passwords shorter than 14 characters are refused before any provider call, and the
            // message includes the length that was given.
            if (password.length < 14) {
                throw new CryptoException2(
                        StringBuilderFactory.appendCode(895, 7, 110,
                                new StringBuilder().append(
                                                StringDecoder.decodeString(778, 117,
                                                        30))
                                        .append(password.length)));
            }

            try {
                factory =
                        SecretKeyFactory.getInstance(StringDecoder.decodeString(902, 10, 42) + digestName,
                                StringDecoder.decodeString(912, 6, 116));
                // Any failure from the factory, the spec or key generation is wrapped in
                // CryptoException2, keeping only its message.
                PBEKeySpec spec =
                        new PBEKeySpec(password, salt, iterations, keyLength * 8);

                secret = factory.generateSecret(spec).getEncoded();
            } catch (Exception e) {
                throw new CryptoException2(e.getMessage());
            }

            return secret;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException, so throw rethrow(t) compiles
        // without a throws clause, while the original throwable reaches the caller unwrapped. The
        // method never returns a value.
        throw (T) thrown;
    }

}
