/*
 * Implements RSA block operations over a BigInteger key: OAEP and PKCS#1 v1.5 encryption padding,
 * PKCS#1 v1.5 and PSS signature padding, and the raw modular exponentiations beneath them.
 * setKeyData must run first. It fills the modulus, the exponents and the optional CRT parts that
 * every other method reads. Encryption and signature verification pad the data, then call
 * rawEncrypt, which uses the public exponent. Decryption and signing call rawDecrypt, which uses
 * the private key, then strip or build the padding. The CRT path in rawDecrypt is used only when
 * all five CRT values are present; otherwise it falls back to the private exponent.
 */
package app.text;

import java.math.BigInteger;

/**
 * Holds one RSA key in public mutable fields. All fields stay null until setKeyData runs, and
 * every padding method rejects a null modulus with a CryptoException2.
 */
public class LegacyDelegate extends AsymmetricCipher {
    /**
     * crtCoefficient, exponentP and exponentQ are the CRT values that rawDecrypt uses only when
     * all of them are set together with primeP and primeQ.
     */
    public BigInteger crtCoefficient;
    public BigInteger exponentP;
    public BigInteger exponentQ;
    public BigInteger modulus;
    public BigInteger primeP;
    public BigInteger primeQ;
    public BigInteger privateExponent;
    public BigInteger publicExponent;
    /**
     * When true, setKeyData rejects a modulus whose bit length falls outside keySizes; the
     * constructor leaves it false, so by default any nonzero modulus is accepted.
     */
    public boolean checkKeySize;

    /**
     * Starts with no key; keySize holds 1024 only as a default until setKeyData replaces it with
     * the real modulus bit length.
     */
    public LegacyDelegate() {
        this.modulus = null;
        this.publicExponent = null;
        this.privateExponent = null;
        this.primeP = null;
        this.primeQ = null;
        this.crtCoefficient = null;
        this.exponentP = null;
        this.exponentQ = null;
        this.checkKeySize = false;
        // A single range from 384 to 4096 bits, consulted by setKeyData only when checkKeySize is
        // set.
        this.keySizes = new KeySizeRange[]{new KeySizeRange(384, 4096, 8)};
        this.keySize = 1024;
    }

    /**
     * Removes the padding from a block that was decrypted with the private key. OAEP decoding
     * unmasks the seed and data block and checks the label hash, then returns the bytes after the
     * 0x01 separator. PKCS#1 v1.5 decoding skips the nonzero padding up to the zero separator. A
     * null input throws CryptoArgumentException; a missing modulus or bad padding throws
     * CryptoException2.
     */
    @Override
    public byte[] decodeBlock(byte[] input, boolean usesOaep, byte[] label, Object oaepDigest, String maskGenName) throws CryptoException2 {
        if (usesOaep) {
            // Holds the digest output length in bytes for whatever digest is in use, despite the
            // variable's name.
            int SHA224HASHLENGTH;
            byte[] defaultLabel;
            Digest oaep = null;
            if (input == null) {
                throw new CryptoArgumentException(StringDecoder2.decodeLast(393, 3, 40));
            } else if (this.modulus != null) {
                if (oaepDigest != null) {
                    oaep = asDigest(oaepDigest);
                    // Derives the hash length from the digest's reported bit length; with no
                    // digest given it falls back to 20 bytes.
                    SHA224HASHLENGTH = IntUtil.getKeyLength(oaep) / 8;
                } else {
                    SHA224HASHLENGTH = 20;
                }
                // The encoded message length is the modulus length rounded up to whole bytes, e.g.
                // a 1024-bit modulus gives 128 and a 1025-bit one gives 129.
                int emSize = (this.modulus.bitLength() + 7) / 8;
                // OAEP needs room for a seed, a label hash and two more bytes, so with a 20-byte
                // hash the modulus must give at least 42 bytes.
                if (emSize >= (SHA224HASHLENGTH * 2) + 2) {
                    // rawDecrypt drops leading zero bytes of the number, so the result is
                    // right-aligned into em, which puts the mandatory leading zero back at em[0].
                    byte[] decrypted = rawDecrypt(input);
                    if (decrypted.length <= emSize) {
                        byte[] em = new byte[emSize];
                        System.arraycopy(decrypted, 0, em, emSize - decrypted.length, decrypted.length);
                        MaskGenerator mask = new MaskGenerator();
                        // An empty or null name leaves the MaskGenerator on its default algorithm;
                        // an unknown name surfaces as CryptoException2 carrying the original
                        // message.
                        if (!ByteUtil.isNullOrEmpty(maskGenName)) {
                            try {
                                mask.setAlgorithm(maskGenName);
                            } catch (Exception e) {
                                throw new CryptoException2(e.getMessage());
                            }
                        }
                        // The layout is em[0], then the masked seed at em[1..hLen], then the
                        // masked data block in the remaining dbLen bytes. For example, emSize 128
                        // with a 32-byte hash gives a seed at 1..32 and a 95-byte block at
                        // 33..127.
                        int dbLen = (emSize - SHA224HASHLENGTH) - 1;
                        byte[] db = new byte[dbLen];
                        int seedLen = SHA224HASHLENGTH;
                        System.arraycopy(em, seedLen + 1, db, 0, db.length);
                        // The unmasking runs in the reverse order of encodeBlock: the seed mask
                        // comes from the still-masked data block, and only then is the recovered
                        // seed used to unmask the block.
                        byte[] seedMask = mask.generateMask(db, seedLen);
                        byte[] seed = new byte[seedLen];
                        for (int j = 0; j < seed.length; j++) {
                            seed[j] = (byte) (em[j + 1] ^ seedMask[j]);
                        }
                        byte[] dbMask = mask.generateMask(seed, db.length);
                        for (int j = 0; j < db.length; j++) {
                            db[j] = (byte) (db[j] ^ dbMask[j]);
                        }
                        // mismatches are accumulated so the padding check does not branch early
                        int temp = em[0];
                        // An empty label uses a precomputed table chosen by hash length, with the
                        // same fallback as encodeBlock, so the two sides always agree. A non-empty
                        // label is hashed with the OAEP digest, or with a new Encoder when none
                        // was given.
                        if (label == null || label.length <= 0) {
                            switch (seedLen) {
                                case 20:
                                    defaultLabel = emptyLabelSha1;
                                    break;
                                case 28:
                                    defaultLabel = emptyLabelSha224;
                                    break;
                                case 32:
                                    defaultLabel = emptyLabelSha256;
                                    break;
                                case 48:
                                    defaultLabel = emptyLabelSha384;
                                    break;
                                case 64:
                                    defaultLabel = emptyLabelSha512;
                                    break;
                                default:
                                    defaultLabel = emptyLabelSha1;
                                    break;
                            }
                        } else if (oaep != null) {
                            defaultLabel = oaep.digest(label);
                        } else {
                            defaultLabel = new Encoder().digest(label);
                        }
                        // Any difference in the first hLen bytes of the block, or a nonzero em[0],
                        // leaves temp nonzero.
                        for (int index = 0; index < seedLen; index++) {
                            temp |= db[index] ^ defaultLabel[index];
                        }
                        // Skips the zero padding after the label hash. The scan stops at the last
                        // byte of the block (index dbLen - 1), so db[index] never reads past the
                        // end.
                        int index = seedLen;
                        while (index < (emSize - seedLen) - 2 && db[index] == 0) {
                            index++;
                        }
                        // A single combined check: the leading byte and the label hash must match,
                        // and the first nonzero byte after the label hash must be exactly 1.
                        if ((temp | (db[index] ^ 1)) != 0) {
                            throw new CryptoException2(StringDecoder2.decodeLast(464, 27, 28));
                        }
                        // The message is everything after the separator. With hLen 20 and emSize
                        // 128, dbLen is 107; a separator at index 96 yields 107 - 97 = 10 bytes.
                        byte[] output = new byte[(dbLen - (index + 1))];
                        System.arraycopy(db, index + 1, output, 0, output.length);
                        return output;
                    }
                    throw new CryptoException2(StringDecoder2.decodeLast(437, 27, 48));
                }
                throw new CryptoException2(StringDecoder2.decodeLast(419, 18, 64));
            } else {
                throw new CryptoException2(StringDecoder2.decodeLast(396, 23, 55));
            }
        } else if (input == null) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(491, 3, 32));
        } else if (this.modulus != null) {
            // Example: a 1024-bit modulus gives 128 bytes, so the check below requires at least 11
            // bytes, the minimum for the 0x00 0x02 header, eight padding bytes and a separator.
            int emSize = (this.modulus.bitLength() + 7) / 8;
            if (emSize >= 11) {
                // Because rawDecrypt strips the leading zero byte, em[0] here is the block-type
                // byte, and the checks below count positions from that byte.
                byte[] em = rawDecrypt(input);
                if (em.length > emSize) {
                    throw new CryptoException2(StringDecoder2.decodeLast(554, 27, 14));
                } else if ((em[0] & 255) <= 2) {
                    // skip the non-zero padding up to the zero separator
                    int i = 1;
                    while (i < em.length && em[i] != 0) {
                        i++;
                    }
                    // The zero separator must be at index 9 or later, so at least eight padding
                    // bytes (indexes 1 to 8) precede it.
                    if (i < 9) {
                        throw new CryptoException2(invalidPaddingMessage);
                    } else if (i != em.length) {
                        int start = i + 1;
                        byte[] output = new byte[(em.length - start)];
                        System.arraycopy(em, start, output, 0, output.length);
                        return output;
                    } else {
                        throw new CryptoException2(invalidPaddingMessage);
                    }
                } else {
                    throw new CryptoException2(invalidPaddingMessage);
                }
            } else {
                throw new CryptoException2(StringDecoder2.decodeLast(517, 37, 31));
            }
        } else {
            throw new CryptoException2(StringDecoder2.decodeLast(494, 23, 84));
        }
    }

    /**
     * Pads input for encryption and applies the public-key operation. OAEP builds the label hash,
     * zero padding, a 0x01 separator and the message, then masks it with a random seed. PKCS#1
     * v1.5 builds 0x00 0x02, nonzero random bytes, 0x00 and the message. The result is always
     * rawEncrypt of an emSize-byte block.
     */
    @Override
    public byte[] encodeBlock(byte[] input, boolean usesOaep, byte[] label, Object oaepDigest, String maskGenName) throws CryptoException2 {
        byte[] temp;
        if (usesOaep) {
            byte[] labelHash;
            if (input == null) {
                throw new CryptoArgumentException(StringDecoder2.decodeLast(581, 3, 99));
            } else if (this.modulus != null) {
                Digest oaepDigestInstance = null;
                boolean hasDigest = oaepDigest != null;
                if (hasDigest) {
                    oaepDigestInstance = asDigest(oaepDigest);
                }
                // The same hash-length rule as decodeBlock: the digest's bit length divided by 8,
                // or 20 bytes without a digest.
                int SHA224HASHLENGTH = hasDigest ? IntUtil.getKeyLength(oaepDigestInstance) / 8 : 20;
                int emSize = (this.modulus.bitLength() + 7) / 8;
                // The largest message is emSize - 2*hLen - 2, e.g. 128 - 40 - 2 = 86 bytes for a
                // 1024-bit key with a 20-byte hash.
                if (input.length > (emSize - (SHA224HASHLENGTH * 2)) - 2) {
                    throw new CryptoException2(StringDecoder2.decodeLast(607, 17, 10));
                }
                int dbLen = (emSize - SHA224HASHLENGTH) - 1;
                byte[] db = new byte[dbLen];
                // The empty-label choice must match decodeBlock's switch, including the fallback
                // to emptyLabelSha1 for unlisted lengths, or decryption will reject every block.
                if (label == null || label.length <= 0) {
                    int pointer = SHA224HASHLENGTH;
                    if (pointer == 28) {
                        labelHash = emptyLabelSha224;
                    } else if (pointer == 32) {
                        labelHash = emptyLabelSha256;
                    } else if (pointer == 48) {
                        labelHash = emptyLabelSha384;
                    } else if (pointer == 64) {
                        labelHash = emptyLabelSha512;
                    } else {
                        labelHash = emptyLabelSha1;
                    }
                } else if (hasDigest) {
                    labelHash = oaepDigestInstance.digest(label);
                } else {
                    labelHash = new Encoder().digest(label);
                }
                // The block starts as label hash, then zeros; a new array's zero bytes supply the
                // padding without an explicit fill.
                System.arraycopy(labelHash, 0, db, 0, labelHash.length);
                // The separator sits just before the right-aligned message. Example: emSize 128,
                // hLen 20, input 10 gives 20 + (128 - 10 - 40 - 2) = 96, so db[96] = 1 and the
                // message fills 97..106 of the 107-byte block.
                int separatorIndex = SHA224HASHLENGTH + 0 + (((emSize - input.length) - (SHA224HASHLENGTH * 2)) - 2);
                db[separatorIndex] = 1;
                System.arraycopy(input, 0, db, separatorIndex + 1, input.length);
                MaskGenerator mask = new MaskGenerator();
                if (!ByteUtil.isNullOrEmpty(maskGenName)) {
                    try {
                        mask.setAlgorithm(maskGenName);
                    } catch (Exception e) {
                        throw new CryptoException2(e.getMessage());
                    }
                }
                // The seed must be fresh random bytes for every call; decoding recovers it from
                // the block, so it is never stored.
                byte[] seed = IntUtil.randomBytes(SHA224HASHLENGTH);
                // The block is masked first, and the seed mask is then derived from the masked
                // block; decodeBlock relies on this order when it reverses the steps.
                byte[] dbMask = mask.generateMask(seed, dbLen);
                for (int j = 0; j < dbLen; j++) {
                    db[j] = (byte) (db[j] ^ dbMask[j]);
                }
                byte[] maskedSeed = mask.generateMask(db, SHA224HASHLENGTH);
                for (int j = 0; j < SHA224HASHLENGTH; j++) {
                    seed[j] = (byte) (seed[j] ^ maskedSeed[j]);
                }
                // temp[0] is left as zero so the block's value stays below the modulus; the seed
                // goes at 1..hLen and the masked block follows.
                temp = new byte[emSize];
                System.arraycopy(seed, 0, temp, 1, SHA224HASHLENGTH);
                System.arraycopy(db, 0, temp, SHA224HASHLENGTH + 1, dbLen);
            } else {
                throw new CryptoException2(StringDecoder2.decodeLast(584, 23, 1));
            }
        } else if (input == null) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(624, 3, 75));
        } else if (this.modulus != null) {
            int emSize = (this.modulus.bitLength() + 7) / 8;
            // The input plus 11 bytes of framing must fit, e.g. at most 117 bytes for a 128-byte
            // modulus.
            if (input.length <= emSize - 11) {
                temp = new byte[emSize];
                // temp[0] stays zero; block type 2 marks random padding, which decodeBlock checks
                // through the leading byte.
                temp[1] = 2;
                // Random bytes start at index 2. The loop below covers indexes 2 through emSize -
                // input.length - 2, leaving the byte just before the message as the zero
                // separator.
                IntUtil.fillRandom(temp, 2, emSize - input.length - 3);
                // the random padding must not contain zero bytes
                for (int i = 2; i < (emSize - input.length) - 1; i++) {
                    if (temp[i] == 0) {
                        temp[i] = 1;
                    }
                }
                // Example: emSize 128, input 10 gives padding at 2..116, the zero separator at 117
                // and the message at 118..127.
                System.arraycopy(input, 0, temp, emSize - input.length, input.length);
            } else {
                throw new CryptoException2(StringDecoder2.decodeLast(650, 17, 89));
            }
        } else {
            throw new CryptoException2(StringDecoder2.decodeLast(627, 23, 11));
        }
        return rawEncrypt(temp);
    }

    /**
     * Loads a key from CipherParams, reusing its fields: iv is the modulus, key the public
     * exponent, signature the private exponent, salt and nonce the primes, tag and payload the CRT
     * exponents, and aad the CRT coefficient. All values are read as unsigned big-endian numbers.
     */
    @Override
    public void setKeyData(CipherParams params) {
        try {
            byte[] modulusBytes = params.iv;
            if (modulusBytes == null) {
                throw new CryptoException2(StringDecoder2.decodeLast(667, 31, 21));
            }
            // All validation runs before any field is written, so a rejected modulus or exponent
            // leaves the previously loaded key in place.
            BigInteger modulusValue = new BigInteger(1, modulusBytes);
            if (modulusValue.equals(BigInteger.ZERO)) {
                throw new CryptoException2(StringDecoder2.decodeLast(698, 46, 70));
            }
            // At least one exponent is required; a key with only the public exponent can encrypt
            // and verify but not decrypt or sign.
            if (params.key == null && params.signature == null) {
                throw new CryptoException2(StringDecoder2.decodeLast(744, 67, 29));
            }
            BigInteger publicExponentValue = null;
            if (params.key != null) {
                publicExponentValue = new BigInteger(1, params.key);
                if (publicExponentValue.equals(BigInteger.ZERO)) {
                    throw new CryptoException2(StringDecoder2.decodeLast(811, 47, 87));
                }
            }
            BigInteger privateExponentValue = null;
            if (params.signature != null) {
                privateExponentValue = new BigInteger(1, params.signature);
                if (privateExponentValue.equals(BigInteger.ZERO)) {
                    throw new CryptoException2(StringDecoder2.decodeLast(858, 39, 63));
                }
            }
            // The range check runs only when checkKeySize is set; the constructor leaves it false.
            if (this.checkKeySize && !IntUtil.isInRange(this.keySizes, modulusValue.bitLength())) {
                IntUtil.throwRangeError(this.keySizes);
                throw null;
            }
            // keySize is set to the exact bit length, which rawEncrypt later divides by 8 to size
            // its output.
            this.keySize = modulusValue.bitLength();
            this.modulus = modulusValue;
            this.publicExponent = publicExponentValue;
            this.privateExponent = privateExponentValue;
            // The CRT fields are cleared before being refilled, so parts left over from an earlier
            // key never mix with the new modulus.
            this.primeP = this.primeQ = this.exponentP = this.exponentQ = this.crtCoefficient = null;
            if (params.salt != null && params.salt.length > 0) {
                this.primeP = new BigInteger(1, params.salt);
            }
            if (params.nonce != null && params.nonce.length > 0) {
                this.primeQ = new BigInteger(1, params.nonce);
            }
            if (params.tag != null && params.tag.length > 0) {
                this.exponentP = new BigInteger(1, params.tag);
            } else if (this.privateExponent != null && this.primeP != null) {
                this.exponentP = this.privateExponent.mod(this.primeP.subtract(BigInteger.ONE));
            }
            if (params.payload != null && params.payload.length > 0) {
                this.exponentQ = new BigInteger(1, params.payload);
            } else if (this.privateExponent != null && this.primeQ != null) {
                this.exponentQ = this.privateExponent.mod(this.primeQ.subtract(BigInteger.ONE));
            }
            if (params.aad != null && params.aad.length > 0) {
                this.crtCoefficient = new BigInteger(1, params.aad);
            } else if (this.primeP != null && this.primeQ != null) {
                // A missing coefficient is computed as q's inverse mod p, matching the
                // recombination formula in rawDecrypt.
                this.crtCoefficient = this.primeQ.modInverse(this.primeP);
            }
        } catch (Throwable thrown) {
            // Any exception, including a checked CryptoException2, is rethrown unchanged without
            // being declared by this override.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Checks a signature with the public key. Here hash is the signature block that goes through
     * rawEncrypt, and input is the digest value expected at the end of the recovered block. With
     * usesPss the work passes to verifyPssBlock; otherwise the block must be 0x00 0x01, 0xFF
     * padding, 0x00, the DigestInfo prefix and the digest.
     */
    @Override
    public boolean verifyPkcs1Block(byte[] input, String digestAlg, byte[] hash, boolean usesPss, String maskGenName, int pssSalt, boolean legacy) throws CryptoException2 {
        if (usesPss) {
            return verifyPssBlock(input, digestAlg, maskGenName, hash, pssSalt);
        }
        // The prefix's last byte is the digest length the prefix announces, and the check below
        // requires input to be exactly that long.
        byte[] digestPrefix = getDigestPrefix(digestAlg);
        if (input == null) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(1155, 7, 60));
        } else if (hash == null) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(1162, 12, 51));
        } else if (input.length == digestPrefix[digestPrefix.length - 1]) {
            if (this.modulus != null) {
                int emLen = (this.modulus.bitLength() + 7) / 8;
                // Example: emLen 128, a 19-byte prefix and a 32-byte digest need 128 >= 62, so
                // smaller keys are rejected before any exponentiation.
                if (emLen >= digestPrefix.length + input.length + 11) {
                    // The public-key result is left-padded to emLen so the fixed offsets below
                    // line up even when the top bytes are zero.
                    byte[] em = padToLength(rawEncrypt(hash), emLen);
                    if (em[0] != 0 || em[1] != 1) {
                        return false;
                    }
                    // Example: emLen 128, prefix 19, digest 32 gives separator 76, so bytes 2..75
                    // must be 0xFF, em[76] zero, the prefix at 77..95 and the digest at 96..127.
                    int separator = emLen - digestPrefix.length - input.length - 1;
                    for (int i = 2; i < separator; i++) {
                        if (em[i] != -1) {
                            return false;
                        }
                    }
                    int rStart = separator + 1;
                    // noLabelMarker is matched by reference, not by content. For it, the layout
                    // shifts by one: the byte at the separator position must be 0xFF and the zero
                    // separator sits right after it.
                    if (digestPrefix != noLabelMarker) {
                        if (em[separator] != 0) {
                            return false;
                        }
                        for (int i = 0; i < digestPrefix.length; i++) {
                            if (digestPrefix[i] != em[rStart + i]) {
                                return false;
                            }
                        }
                    } else if (em[separator] != -1 || em[rStart] != 0) {
                        return false;
                    }
                    // In both branches the digest starts prefix-length bytes after rStart; for the
                    // marker this skips the single zero separator.
                    rStart += digestPrefix.length;
                    for (int i = 0; i < input.length; i++) {
                        if (em[rStart + i] != input[i]) {
                            return false;
                        }
                    }
                    return true;
                }
                throw new CryptoException2(StringDecoder2.decodeLast(1215, 37, 83));
            }
            throw new CryptoException2(StringDecoder2.decodeLast(1192, 23, 33));
        } else {
            throw new CryptoException2(StringDecoder2.decodeLast(1174, 18, 66));
        }
    }

    /**
     * Builds a PKCS#1 v1.5 signature block, 0x00 0x01, 0xFF bytes, 0x00, the prefix and the input,
     * then applies the private-key operation and left-pads the result to the modulus length. An
     * empty prefix skips the length check against the prefix's last byte.
     */
    public final byte[] encodePkcs1Block(byte[] input, byte[] digestPrefix) throws CryptoException2 {
        if (input != null) {
            if (digestPrefix.length <= 0 || input.length == digestPrefix[digestPrefix.length - 1]) {
                BigInteger bigInteger = this.modulus;
                if (bigInteger != null) {
                    int outputLength = (bigInteger.bitLength() + 7) / 8;
                    if (outputLength >= digestPrefix.length + input.length + 11) {
                        byte[] inputBytes = new byte[outputLength];
                        inputBytes[1] = 1;
                        if (digestPrefix != noLabelMarker) {
                            // Example: outputLength 128, prefix 19, input 32 gives pointer 77, so
                            // 0xFF fills 2..75, index 76 stays zero and the prefix starts at 77.
                            int pointer = (outputLength - digestPrefix.length) - input.length;
                            for (int i = 2; i < pointer - 1; i++) {
                                inputBytes[i] = -1;
                            }
                            System.arraycopy(digestPrefix, 0, inputBytes, pointer, digestPrefix.length);
                            System.arraycopy(input, 0, inputBytes, pointer + digestPrefix.length, input.length);
                        } else {
                            // For the marker, nothing is copied from the prefix: 0xFF fills up to
                            // outputLength - input.length - 2, one zero follows, and then the
                            // input. This is the layout verifyPkcs1Block accepts for the marker.
                            int pointer = ((outputLength - input.length) - 3) + 2;
                            for (int i = 2; i < pointer; i++) {
                                inputBytes[i] = -1;
                            }
                            System.arraycopy(input, 0, inputBytes, pointer + 1, input.length);
                        }
                        // rawDecrypt may return fewer bytes than the modulus, so padding restores
                        // a fixed-length signature.
                        return padToLength(rawDecrypt(inputBytes), outputLength);
                    }
                    throw new CryptoException2(StringDecoder2.decodeLast(945, 34, 123));
                }
                throw new CryptoException2(StringDecoder2.decodeLast(922, 23, 15));
            }
            throw new CryptoException2(StringDecoder2.decodeLast(904, 18, 47));
        }
        throw new CryptoArgumentException(StringDecoder2.decodeLast(897, 7, 75));
    }

    /**
     * Builds a PSS signature. Input is the message digest. It hashes eight zero bytes, the digest
     * and a random salt, uses that hash as the mask seed, and masks a block holding zero padding,
     * a 0x01 byte and the salt. The result is block, hash and trailer, run through the private-key
     * operation.
     */
    public final byte[] encodePssBlock(byte[] input, Object digestSpec, String maskGenName, int saltLength) throws CryptoException2 {
        if (maskGenName == null || maskGenName.length() == 0) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(979, 11, 26));
        } else if (input != null) {
            BigInteger bigInteger = this.modulus;
            if (bigInteger != null) {
                // PSS encodes into modBits = bitLength - 1 bits, so the encoded length can be one
                // byte shorter than the modulus, e.g. 1025 bits gives modBits 1024 and 128 bytes
                // against 129.
                int modBits = bigInteger.bitLength() - 1;
                Digest digest = asDigest(digestSpec);
                int outputLength = (modBits + 7) / 8;
                // A negative salt length means the salt is as long as the digest output.
                if (saltLength < 0) {
                    saltLength = IntUtil.getKeyLength(digest) / 8;
                }
                // The block must hold the hash (as long as input), the salt, the 0x01 byte and the
                // trailer.
                if (outputLength >= input.length + saltLength + 2) {
                    byte[] salt = new byte[0];
                    if (saltLength > 0) {
                        salt = IntUtil.randomBytes(saltLength);
                    }
                    byte[] input2 = new byte[input.length];
                    byte[] zeroPadding = {0, 0, 0, 0, 0, 0, 0, 0};
                    digest.update(zeroPadding, 0, zeroPadding.length);
                    System.arraycopy(zeroPadding, 0, input2, 0, zeroPadding.length);
                    digest.update(input, 0, input.length);
                    System.arraycopy(input, 0, input2, 0, input.length);
                    digest.processBytes(salt, 0, salt.length);
                    // The combined hash is read from lastDigest once processBytes has consumed the
                    // salt; it becomes both the mask seed and the stored hash.
                    byte[] seed = digest.lastDigest;
                    // dbLen leaves room for the hash and the trailer byte. Example: emLen 128 with
                    // a 32-byte hash gives 95.
                    int dbLen = (outputLength - input.length) - 1;
                    MaskGenerator maskGen = new MaskGenerator();
                    try {
                        maskGen.setAlgorithm(maskGenName);
                    } catch (Exception e) {
                        throw new CryptoException2(e.getMessage());
                    }
                    byte[] dbMask = maskGen.generateMask(seed, dbLen);
                    byte[] maskedDb = new byte[dbLen];
                    // The 0x01 byte sits just before the salt, with zero bytes ahead of it.
                    int maskLength = dbLen - saltLength;
                    maskedDb[maskLength - 1] = 1;
                    System.arraycopy(salt, 0, maskedDb, maskLength, saltLength);
                    for (int j = 0; j < maskedDb.length; j++) {
                        maskedDb[j] = (byte) (maskedDb[j] ^ dbMask[j]);
                    }
                    // Clears the bits above modBits in the first byte. Example: a 1024-bit modulus
                    // gives shift 7, so 255 >> 1 keeps the low seven bits; a shift of 0 means the
                    // byte boundary already fits.
                    int shift = (this.modulus.bitLength() - 1) & 7;
                    if (shift > 0) {
                        maskedDb[0] = (byte) (maskedDb[0] & ((byte) (255 >> (8 - shift))));
                    }
                    // temp is dbLen + hLen + 1 = emLen bytes long.
                    byte[] temp = new byte[(maskedDb.length + seed.length + 1)];
                    System.arraycopy(maskedDb, 0, temp, 0, maskedDb.length);
                    System.arraycopy(seed, 0, temp, maskedDb.length, seed.length);
                    // PSS trailer field 0xBC
                    temp[temp.length - 1] = -68;
                    // The final length is the full modulus byte length, so when emLen is one byte
                    // shorter the extra leading zero is restored here.
                    return padToLength(rawDecrypt(temp), (this.modulus.bitLength() + 7) / 8);
                } else {
                    throw new CryptoException2(StringDecoder2.decodeLast(1020, 34, 54));
                }
            } else {
                throw new CryptoException2(StringDecoder2.decodeLast(997, 23, 92));
            }
        } else {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(990, 7, 78));
        }
    }

    /**
     * Left-pads with zero bytes to the given length and never truncates. An array already long
     * enough is returned as is, e.g. 126 bytes padded to 128 gain two leading zeros.
     */
    public final byte[] padToLength(byte[] data, int length) {
        if (data.length >= length) {
            return data;
        }
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, length - data.length, data.length);
        return result;
    }

    /**
     * Checks a PSS signature against the message digest in input. It recovers the encoded block
     * with the public key, then checks the trailer and top bits. Next it unmasks the block, finds
     * the 0x01 separator and the salt, and recomputes the hash over eight zero bytes, the digest
     * and the salt. Any structural mismatch returns false; missing arguments or a missing key
     * throw.
     */
    public final boolean verifyPssBlock(byte[] input, Object digestSpec, String maskGenName, byte[] signature, int saltLength) throws CryptoException2 {
        if (input == null) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(1084, 7, 7));
        } else if (signature == null) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(1091, 12, 61));
        } else if (maskGenName == null || maskGenName.length() == 0) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(1103, 11, 27));
        } else if (this.modulus != null) {
            int outputLength = (this.modulus.bitLength() + 7) / 8;
            // A signature must be exactly the modulus byte length; any other size throws instead
            // of returning false.
            if (signature.length == outputLength) {
                // em is always outputLength bytes. When emLen is one shorter, the offset em.length
                // - emLen below skips that extra leading byte.
                byte[] em = padToLength(rawEncrypt(signature), outputLength);
                int modBits = this.modulus.bitLength() - 1;
                Digest digest = asDigest(digestSpec);
                int hLen = input.length;
                int emLen = (modBits + 7) / 8;
                // A negative salt length means digest length. A zero or negative value after that
                // disables the salt-length check below, so the salt length is then inferred from
                // where the 0x01 byte is found.
                if (saltLength < 0) {
                    saltLength = IntUtil.getKeyLength(digest) / 8;
                }
                // PSS trailer field 0xBC
                if (emLen >= hLen + saltLength + 2 && em[em.length - 1] == -68) {
                    // The top bits that the encoder cleared must be zero here. Example: a 1024-bit
                    // modulus gives shift 7, so the top bit of em[0] must be clear.
                    int shift = 7 & (this.modulus.bitLength() - 1);
                    if ((em[0] & (255 << shift)) == 0) {
                        int dbLen = (emLen - hLen) - 1;
                        byte[] mask = new byte[dbLen];
                        byte[] hash = new byte[hLen];
                        // The block is split into the masked data block followed by the hash; the
                        // trailer byte after them is excluded.
                        System.arraycopy(em, em.length - emLen, mask, 0, dbLen);
                        System.arraycopy(em, em.length - emLen + dbLen, hash, 0, hLen);
                        MaskGenerator maskGen = new MaskGenerator();
                        try {
                            maskGen.setAlgorithm(maskGenName);
                        } catch (Exception e) {
                            throw new CryptoException2(e.getMessage());
                        }
                        // The mask seed is the stored hash, as in encodePssBlock, so unmasking is
                        // the same XOR.
                        byte[] dbMask = maskGen.generateMask(hash, dbLen);
                        byte[] db = new byte[dbLen];
                        for (int j = 0; j < dbLen; j++) {
                            db[j] = (byte) (mask[j] ^ dbMask[j]);
                        }
                        // The top bits are cleared again after unmasking, since the mask may have
                        // set them.
                        if (shift > 0) {
                            db[0] &= (byte) (255 >> (8 - shift));
                        }
                        // The scan stops at the last index, so db[i] stays in range even when the
                        // whole block is zero.
                        int i = 0;
                        while (db[i] == 0 && i < dbLen - 1) {
                            i++;
                        }
                        // The first nonzero byte must be 1. With a positive salt length, exactly
                        // saltLength bytes must follow it; the salt is taken from the end of the
                        // block.
                        if (db[i] == 1 && (saltLength <= 0 || dbLen - (i + 1) == saltLength)) {
                            byte[] salt = new byte[saltLength];
                            System.arraycopy(db, dbLen - saltLength, salt, 0, saltLength);
                            byte[] zeroPadding = {0, 0, 0, 0, 0, 0, 0, 0};
                            byte[] input2 = new byte[hLen];
                            // The digest is reset because asDigest may return a caller-supplied
                            // object that has already been used.
                            digest.reset();
                            digest.update(zeroPadding, 0, 8);
                            System.arraycopy(zeroPadding, 0, input2, 0, 8);
                            digest.update(input, 0, input.length);
                            System.arraycopy(input, 0, input2, 0, input.length);
                            digest.processBytes(salt, 0, saltLength);
                            // The signature is valid only if every byte of the recomputed hash
                            // equals the recovered one.
                            byte[] hashT = digest.lastDigest;
                            for (int j = 0; j < hLen; j++) {
                                if (hash[j] != hashT[j]) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }
                }
                return false;
            } else {
                throw new CryptoException2(StringDecoder2.decodeLast(1137, 18, 76));
            }
        } else {
            throw new CryptoException2(StringDecoder2.decodeLast(1114, 23, 38));
        }
    }

    /**
     * Maps a digest name, compared in upper case, to its DigestInfo prefix for PKCS#1 v1.5
     * signatures. A null name, or the first name tested, gives sha1DigestInfo. Two names map to
     * ripemd160DigestInfo, one to noLabelMarker, and any other name throws CryptoException2.
     */
    public static byte[] getDigestPrefix(String digestAlg) throws CryptoException2 {
        String digestName = digestAlg;
        if (digestAlg != null) {
            digestName = digestAlg.toUpperCase();
        }
        if (digestName != null) {
            if (!digestName.equals(StringDecoder2.decodeLast(143, 4, 91))) {
                if (digestName.equals(StringDecoder2.decodeLast(147, 3, 29))) {
                    return md5DigestInfo;
                }
                if (digestName.equals(StringDecoder2.decodeLast(150, 3, 15))) {
                    return md2DigestInfo;
                }
                if (digestName.equals(StringDecoder2.decodeLast(153, 6, 112))) {
                    return sha256DigestInfo;
                }
                if (digestName.equals(StringDecoder2.decodeLast(159, 6, 29))) {
                    return sha384DigestInfo;
                }
                if (digestName.equals(StringDecoder2.decodeLast(165, 6, 127))) {
                    return sha512DigestInfo;
                }
                if (digestName.equals(StringDecoder2.decodeLast(171, 6, 122))) {
                    return sha224DigestInfo;
                }
                if (!digestName.equals(StringDecoder2.decodeLast(177, 9, 6)) && !digestName.equals(StringDecoder2.decodeLast(186, 10, 5))) {
                    if (digestName.equals(StringDecoder2.decodeLast(196, 7, 51))) {
                        return noLabelMarker;
                    }
                    throw new CryptoException2(StringDecoder2.decodeLast(203, 17, 64));
                }
                return ripemd160DigestInfo;
            }
        }
        return sha1DigestInfo;
    }

    /**
     * The public-key operation, data to the power e mod n. It needs both the modulus and the
     * public exponent.
     */
    public final byte[] rawEncrypt(byte[] data) throws CryptoException2 {
        if (this.modulus == null || this.publicExponent == null) {
            throw new CryptoException2(StringDecoder2.decodeLast(244, 49, 119));
        }
        byte[] result = IntUtil.toUnsignedBytes(new BigInteger(1, data).modPow(this.publicExponent, this.modulus));
        // The result is left-padded to keySize / 8 bytes. keySize comes from the modulus bit
        // length, so a 1024-bit key gives 128 bytes; a longer result is returned as is.
        int expectedLength = this.keySize / 8;
        return result.length < expectedLength ? padToLength(result, expectedLength) : result;
    }

    /**
     * The private-key operation, data to the power d mod n. It uses CRT when all CRT parts exist,
     * and needs either d with the modulus or p, q and the coefficient.
     */
    public final byte[] rawDecrypt(byte[] data) throws CryptoException2 {
        // The first check lets through a key with primes and coefficient but no d. The CRT branch
        // also needs both CRT exponents, so such a key with those exponents missing fails at the
        // second check.
        if ((this.privateExponent == null || this.modulus == null) && (this.primeP == null || this.primeQ == null || this.crtCoefficient == null)) {
            throw new CryptoException2(StringDecoder2.decodeLast(293, 50, 49));
        }
        BigInteger x_value = new BigInteger(1, data);
        // If any CRT part is missing, the plain exponentiation is used, which needs d and the
        // modulus.
        if (this.exponentP == null || this.exponentQ == null || this.primeP == null || this.primeQ == null || this.crtCoefficient == null) {
            if (this.privateExponent == null || this.modulus == null) {
                throw new CryptoException2(StringDecoder2.decodeLast(343, 50, 99));
            }
            x_value = x_value.modPow(this.privateExponent, this.modulus);
        } else {
            // CRT recombination: m2 + q * ((m1 - m2) * qInv mod p)
            BigInteger m1 = x_value.modPow(this.exponentP, this.primeP);
            BigInteger m2 = x_value.modPow(this.exponentQ, this.primeQ);
            // BigInteger.mod is never negative, so this works when m1 < m2. Example: p = 11, q =
            // 13, qInv = 6, m1 = 3, m2 = 5 gives h = (-2 * 6) mod 11 = 10 and x = 5 + 13 * 10 =
            // 135, which is 3 mod 11 and 5 mod 13.
            BigInteger h = m1.subtract(m2).multiply(this.crtCoefficient).mod(this.primeP);
            x_value = m2.add(this.primeQ.multiply(h));
        }
        // toByteArray adds a zero sign byte when the top bit is set; only that one byte is
        // removed, so the result is not padded and can be shorter than the modulus.
        byte[] result = x_value.toByteArray();
        if (result[0] == 0) {
            byte[] tmp = new byte[(result.length - 1)];
            System.arraycopy(result, 1, tmp, 0, tmp.length);
            result = tmp;
        }
        return result;
    }

    /**
     * Accepts a Digest as is, or a String looked up through IntUtil.lookupKeyParams; null throws
     * CryptoArgumentException and any other type throws IllegalArgumentException.
     */
    public static Digest asDigest(Object obj) {
        Digest result;
        if (obj == null) {
            throw new CryptoArgumentException(StringDecoder2.decodeLast(220, 4, 79));
        } else if (obj instanceof String) {
            result = IntUtil.lookupKeyParams((String) obj);
        } else if (obj instanceof Digest) {
            result = (Digest) obj;
        } else {
            throw new IllegalArgumentException(StringDecoder2.decodeLast(224, 20, 120));
        }
        return result;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so no cast check runs and the throwable passes through
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(e) so
        // the compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Precomputed label hashes for an empty OAEP label, selected by hash length in both
     * encodeBlock and decodeBlock.
     */
    public static final byte[] emptyLabelSha1 = {-38, 57, -93, -18, 94, 107, 75, 13, 50, 85, -65, -17, -107, 96, 24, -112, -81, -40, 7, 9};
    public static final byte[] emptyLabelSha224 = {-47, 74, 2, -116, 42, 58, 43, -55, 71, 97, 2, -69, 40, -126, 52, -60, 21, -94, -80, 31, -126, -114, -90, 42, -59, -77, -28, 47};
    public static final byte[] emptyLabelSha256 = {-29, -80, -60, 66, -104, -4, 28, 20, -102, -5, -12, -56, -103, 111, -71, 36, 39, -82, 65, -28, 100, -101, -109, 76, -92, -107, -103, 27, 120, 82, -72, 85};
    public static final byte[] emptyLabelSha384 = {56, -80, 96, -89, 81, -84, -106, 56, 76, -39, 50, 126, -79, -79, -29, 106, 33, -3, -73, 17, 20, -66, 7, 67, 76, 12, -57, -65, 99, -10, -31, -38, 39, 78, -34, -65, -25, 111, 101, -5, -43, 26, -46, -15, 72, -104, -71, 91};
    public static final byte[] emptyLabelSha512 = {-49, -125, -31, 53, 126, -17, -72, -67, -15, 84, 40, 80, -42, 109, -128, 7, -42, 32, -28, 5, 11, 87, 21, -36, -125, -12, -87, 33, -45, 108, -23, -50, 71, -48, -47, 60, 93, -123, -14, -80, -1, -125, 24, -46, -121, 126, -20, 47, 99, -71, 49, -67, 71, 65, 122, -127, -91, 56, 50, 122, -7, 39, -38, 62};
    /**
     * DigestInfo prefixes for PKCS#1 v1.5 signatures; both signature methods read each prefix's
     * last byte as the required digest length.
     */
    public static final byte[] md2DigestInfo = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 2, 5, 0, 4, 16};
    public static final byte[] md5DigestInfo = new byte[]{48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16};
    /**
     * Compared by reference in both signature methods; its single byte is also the input length
     * they require.
     */
    public static final byte[] noLabelMarker = new byte[]{36};
    public static final byte[] ripemd160DigestInfo = new byte[]{48, 33, 48, 9, 6, 5, 43, 36, 3, 2, 1, 5, 0, 4, 20};
    public static final byte[] sha1DigestInfo = new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
    public static final byte[] sha224DigestInfo = new byte[]{48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28};
    public static final byte[] sha256DigestInfo = new byte[]{48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
    public static final byte[] sha384DigestInfo = new byte[]{48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48};
    public static final byte[] sha512DigestInfo = new byte[]{48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64};
    /**
     * Shared message for every PKCS#1 v1.5 decryption padding failure, so the cases cannot be told
     * apart by message.
     */
    public static final String invalidPaddingMessage = StringDecoder2.decodeLast(0, 126, 25);
    public static final byte[] emptyBytes = new byte[0];
}
