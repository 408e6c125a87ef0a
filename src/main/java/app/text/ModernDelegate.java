/*
 * Wraps the Java security APIs for one asymmetric algorithm picked by a type string. It turns key
 * containers (CipherParams, Payload, DsaKey) into PrivateKey and PublicKey objects and back,
 * generates key pairs, signs and verifies, wraps and unwraps secret keys, and derives shared
 * secrets by key agreement. The keys, the cached Cipher and Signature, and curveId are instance
 * state shared by these methods, so loadKey or generateKey must fill privateKey or publicKey
 * before any sign, verify, wrap or derive call uses them. Caught provider exceptions are re-raised
 * as CryptoException2 with only their message, while generateKey rethrows what it catches
 * unchanged.
 */
package app.text;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances are stateful and unsynchronized: the cached cipher and signature objects are reused
 * across calls, so interleaved calls on one instance share the same Signature or Cipher state.
 */
public class ModernDelegate extends Delegate {
    // DER DigestInfo prefixes for the supported digests
    public static final byte[] sha1Prefix = {48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
    /**
     * digestPrefix returns these same array objects, not copies, so callers must treat its result
     * as read-only or every instance sees the change.
     */
    public static final byte[] sha256Prefix = {48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
    public static final byte[] sha384Prefix = {48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 2, 5, 0, 4, 48};
    public static final byte[] sha512Prefix = {48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 3, 5, 0, 4, 64};
    public static final byte[] sha224Prefix = {48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 4, 5, 0, 4, 28};
    /**
     * Holds the upper-cased constructor type, and every algorithm branch compares against it with
     * exact equals. It therefore selects the key factory, generator, wrap support and the name
     * built in initSignature.
     */
    public String algorithm;
    /**
     * Shared by wrapKey and unwrapKey; it is replaced only when the requested transformation name
     * differs from getAlgorithm(), and it is re-initialized on every call.
     */
    public Cipher cipher;
    public PrivateKey privateKey;
    public PublicKey publicKey;
    /**
     * Shared by initSignature and verify; it is replaced only when the wanted name differs from
     * the cached instance's getAlgorithm().
     */
    public Signature signature;
    /**
     * Only sign reads this, and only the value 0 turns on the EdSigner.withPadding step, so with
     * the starting value 1 that step is off until a caller changes it.
     */
    public int mode = 1;
    /**
     * Set by applyKeySpec from a Payload's type. generateKey reads it to choose the curve name and
     * exportKey reads it to size coordinates; it stays 0 until set.
     */
    public int curveId;

    /**
     * Only the two matched types get a key-size range and a default size of 2048. Any other type
     * returns early and keeps whatever keySizes and keySize the parent set.
     */
    public ModernDelegate(String type) {
        // toUpperCase() uses the default locale, and callers may pass any letter case because all
        // later comparisons use this upper-cased value.
        String norm = type.toUpperCase();
        this.algorithm = norm;
        if (norm.equals(StringPool.joinIntParts(74, 3, 30))) {
            this.keySizes = new KeySizeRange[]{new KeySizeRange(384, 4096, 8)};
        } else if (norm.equals(StringPool.joinIntParts(77, 3, 108))) {
            this.keySizes = new KeySizeRange[]{new KeySizeRange(512, 4096, 64)};
        } else {
            return;
        }
        this.keySize = 2048;
    }

    /**
     * Maps five specific upper-cased spellings to replacement names and returns any other input
     * upper-cased. The label-aware wrap and unwrap paths use it for their OAEP and MGF1 digest
     * names. A null str fails at toUpperCase with NullPointerException.
     */
    public static String normalizeDigestName(String str) {
        String upperCase = str.toUpperCase();
        if (upperCase.equals(StringPool.joinIntParts(739, 4, 101))) {
            return StringPool.joinIntParts(743, 5, 24);
        }
        if (upperCase.equals(StringPool.joinIntParts(748, 6, 127))) {
            return StringPool.joinIntParts(754, 7, 76);
        }
        if (upperCase.equals(StringPool.joinIntParts(761, 6, 8))) {
            return StringPool.joinIntParts(767, 7, 106);
        }
        if (upperCase.equals(StringPool.joinIntParts(774, 6, 36))) {
            return StringPool.joinIntParts(780, 7, 115);
        }
        if (upperCase.equals(StringPool.joinIntParts(787, 6, 124))) {
            return StringPool.joinIntParts(793, 7, 6);
        }
        return upperCase;
    }

    /**
     * Null and zero-length arrays mean the same thing here: the field is absent. toBigInteger and
     * applyKeySpec rely on that.
     */
    public static boolean isEmpty(byte[] bArr) {
        return bArr == null || bArr.length == 0;
    }

    /**
     * Reads the bytes as unsigned big-endian (signum 1), so a high first byte stays positive:
     * {0x80} gives 128, not -128. Absent input gives null rather than zero.
     */
    public static BigInteger toBigInteger(byte[] bArr) {
        if (isEmpty(bArr)) {
            return null;
        }
        return new BigInteger(1, bArr);
    }

    /**
     * Builds a private key from privatePayload and a public point from publicPayload, then runs a
     * single-phase KeyAgreement and returns the raw shared secret. With useUked set, the agreement
     * name embeds digestName and is initialized with userKeyData. Otherwise useC chooses between
     * two fixed agreement names and digestName and userKeyData are ignored. Any failure, including
     * reflection errors, becomes CryptoException2.
     */
    public static byte[] deriveSecret(Payload privatePayload, Payload publicPayload, String digestName, boolean useC, boolean useUked, byte[] userKeyData) throws CryptoException2 {
        try {
            String typeName = Payload.typeNameOf(privatePayload.type);
            ECParameterSpec params = EcCurveCodec.buildSpec(privatePayload.type);
            // Legacy (EC) types keep the private scalar in publicKey, the others in secondKey.
            // Both keys share one parameter spec, built from the private payload's type, so the
            // peer payload's own type is never consulted.
            EcPrivateKeyImpl privateKey2 = new EcPrivateKeyImpl(toBigInteger(privatePayload.isLegacyType() ? privatePayload.publicKey : privatePayload.secondKey), toBigInteger(privatePayload.encodedA), toBigInteger(privatePayload.encodedB), params, typeName);
            // The peer's encodedA and encodedB are the affine coordinates, and an empty field
            // reaches EcPublicKey as null because of toBigInteger.
            EcPublicKey publicKey2 = new EcPublicKey(toBigInteger(publicPayload.encodedA), toBigInteger(publicPayload.encodedB), params, typeName);
            // Both branches name a specific provider for getInstance instead of taking the default
            // provider lookup order.
            KeyAgreement keyAgreement = useUked ? KeyAgreement.getInstance(StringPool.joinIntParts(1072, 9, 28) + digestName + StringPool.joinIntParts(1081, 4, 17), StringPool.joinIntParts(1085, 6, 34)) : KeyAgreement.getInstance(useC ? StringPool.joinIntParts(1091, 5, 43) : StringPool.joinIntParts(1096, 4, 49), StringPool.joinIntParts(1100, 6, 64));
            if (useUked) {
                // The parameter class is loaded by name at run time and must have a public
                // constructor taking one byte[]. userKeyData is passed as that single argument.
                keyAgreement.init(privateKey2, (AlgorithmParameterSpec) Class.forName(StringPool.joinIntParts(1118, 51, 79)).getConstructor(byte[].class).newInstance(new Object[]{userKeyData}));
            } else {
                keyAgreement.init(privateKey2);
            }
            // lastPhase is true because exactly one peer key takes part, and generateSecret then
            // returns the secret at the full length the provider produces.
            keyAgreement.doPhase(publicKey2, true);
            return keyAgreement.generateSecret();
        } catch (Exception e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /**
     * Lets callers see only CryptoException2. A null obj leaves both keys unchanged because
     * applyKeySpec returns early.
     */
    public void loadKey(Object obj) throws CryptoException2 {
        try {
            applyKeySpec(obj);
        } catch (Exception e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /**
     * Only one algorithm name is accepted, and the method encrypts with publicKey, so a public key
     * must be loaded first. withLabel selects a transformation whose name embeds digest; without
     * it a fixed transformation is used. Mode 3 is Cipher.WRAP_MODE, and inputData is wrapped as a
     * SecretKeySpec.
     */
    public byte[] wrapKey(byte[] inputData, boolean withLabel, byte[] label, Object label2, String digest) throws CryptoException2 {
        if (!this.algorithm.equals(StringPool.joinIntParts(800, 3, 50))) {
            throw new CryptoException2(StringPool.joinIntParts(803, 25, 54));
        } else if (withLabel) {
            try {
                String key = StringPool.joinIntParts(828, 17, 115) + digest + StringPool.joinIntParts(845, 14, 27);
                Cipher cipher2 = this.cipher;
                // Because init below runs on every call, a reused cipher keeps no parameters from
                // an earlier wrap.
                if (cipher2 == null || !key.equals(cipher2.getAlgorithm())) {
                    this.cipher = Cipher.getInstance(key, StringPool.joinIntParts(859, 6, 77));
                }
                // Without label2, init applies the provider's default OAEP parameters and label is
                // ignored. With label2, its toString names the main digest, digest names the MGF1
                // digest, and label becomes the OAEP encoding source.
                if (label2 == null) {
                    this.cipher.init(3, this.publicKey);
                } else {
                    this.cipher.init(3, this.publicKey, new OAEPParameterSpec(normalizeDigestName(label2.toString()), StringPool.joinIntParts(865, 4, 61), new MGF1ParameterSpec(normalizeDigestName(digest)), new PSource.PSpecified(label)));
                }
                return this.cipher.wrap(new SecretKeySpec(inputData, StringPool.joinIntParts(869, 3, 66)));
            } catch (Exception e) {
                throw new CryptoException2(e.getMessage());
            }
        } else {
            try {
                if (this.cipher == null || !StringPool.joinIntParts(872, 21, 80).equals(this.cipher.getAlgorithm())) {
                    this.cipher = Cipher.getInstance(StringPool.joinIntParts(872, 21, 80), StringPool.joinIntParts(893, 6, 75));
                }
                this.cipher.init(3, this.publicKey);
                return this.cipher.wrap(new SecretKeySpec(inputData, StringPool.joinIntParts(899, 3, 118)));
            } catch (Exception e2) {
                throw new CryptoException2(e2.getMessage());
            }
        }
    }

    /**
     * Reverses applyKeySpec, choosing the container by the public key's class, so publicKey2 must
     * be non-null for any output; a private key alone returns null. The private key is cast to the
     * matching interface, so a mismatched pair throws ClassCastException.
     */
    public final Object exportKey(PrivateKey privateKey2, PublicKey publicKey2) {
        DsaKey dsaKey = null;
        if (privateKey2 == null && publicKey2 == null) {
            return null;
        }
        if (publicKey2 instanceof ECPublicKey) {
            Payload payload = new Payload();
            if (privateKey2 != null) {
                // The private scalar goes into the publicKey field, the same field applyKeySpec
                // reads back as the private value. Each value passes through Payload.resizeBytes
                // because toByteArray may add a sign byte: a 32-byte value with its top bit set
                // yields 33 bytes.
                payload.publicKey = Payload.resizeBytes(((ECPrivateKey) privateKey2).getS().toByteArray(), Payload.typeSize(this.curveId));
            }
            ECPublicKey ecPublicKey = (ECPublicKey) publicKey2;
            payload.encodedA = Payload.resizeBytes(ecPublicKey.getW().getAffineX().toByteArray(), Payload.typeSize(this.curveId));
            payload.encodedB = Payload.resizeBytes(ecPublicKey.getW().getAffineY().toByteArray(), Payload.typeSize(this.curveId));
            payload.type = this.curveId;
            return payload;
        }
        if (publicKey2 instanceof RSAPublicKey) {
            CipherParams cipherParams = new CipherParams();
            if (privateKey2 != null) {
                // Field use matches applyKeySpec: signature holds the private exponent, key the
                // public exponent and iv the modulus. CRT factors are not written, so re-importing
                // this object takes the plain RSAPrivateKeySpec path.
                cipherParams.signature = ((RSAPrivateKey) privateKey2).getPrivateExponent().toByteArray();
            }
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey2;
            cipherParams.key = rsaPublicKey.getPublicExponent().toByteArray();
            cipherParams.iv = rsaPublicKey.getModulus().toByteArray();
            return cipherParams;
        }
        if (publicKey2 instanceof DSAPublicKey) {
            // modulus holds p, prime q, base g, secondBase y and extraValue x, the same mapping
            // applyKeySpec reads. A public key of any other class leaves dsaKey null, so null is
            // returned.
            dsaKey = new DsaKey();
            DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey2;
            DSAParams params = dsaPublicKey.getParams();
            dsaKey.modulus = params.getP().toByteArray();
            dsaKey.prime = params.getQ().toByteArray();
            dsaKey.base = params.getG().toByteArray();
            dsaKey.secondBase = dsaPublicKey.getY().toByteArray();
            if (privateKey2 != null) {
                dsaKey.extraValue = ((DSAPrivateKey) privateKey2).getX().toByteArray();
            }
        }
        return dsaKey;
    }

    /**
     * A pair is generated only while publicKey is null, so after loadKey or an earlier generation
     * the existing keys are just exported again. The private part is exported only when
     * exportPrivate is true. Each generator is seeded from a SecureRandom obtained by algorithm
     * and provider name.
     */
    public Object generateKey(boolean exportPrivate) {
        try {
            PrivateKey exportedPrivate = null;
            if (this.publicKey == null) {
                KeyPairGenerator instance = null;
                if (this.algorithm.equals(StringPool.joinIntParts(199, 4, 40)) || this.algorithm.equals(StringPool.joinIntParts(203, 5, 106))) {
                    // curve name selected by curve id; unknown ids give an empty name
                    ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(this.curveId == 0 ? StringPool.joinIntParts(676, 9, 120) : this.curveId == 1 ? StringPool.joinIntParts(685, 9, 84) : this.curveId == 2 ? StringPool.joinIntParts(694, 9, 87) : this.curveId == 10 ? StringPool.joinIntParts(703, 9, 111) : this.curveId == 9 ? StringPool.joinIntParts(712, 9, 122) : this.curveId == 8 ? StringPool.joinIntParts(721, 9, 77) : this.curveId == 7 ? StringPool.joinIntParts(730, 9, 25) : "");
                    // The curve comes from curveId, so curveId must be set before this call; at
                    // its default of 0 the first name in the chain is used.
                    try {
                        instance = KeyPairGenerator.getInstance(this.algorithm, StringPool.joinIntParts(208, 6, 40));
                        instance.initialize(ecGenParameterSpec, SecureRandom.getInstance(StringPool.joinIntParts(214, 7, 100), StringPool.joinIntParts(221, 6, 16)));
                    } catch (Exception e) {
                        throw new CryptoException2(e.getMessage());
                    }
                } else if (this.algorithm.equals(StringPool.joinIntParts(227, 3, 57))) {
                    // The public exponent is F4 (65537), and the modulus size comes from keySize
                    // as left by the constructor or the parent class.
                    RSAKeyGenParameterSpec rsaKeyGenParameterSpec = new RSAKeyGenParameterSpec(this.keySize, RSAKeyGenParameterSpec.F4);
                    try {
                        instance = KeyPairGenerator.getInstance(this.algorithm, StringPool.joinIntParts(230, 6, 54));
                        instance.initialize(rsaKeyGenParameterSpec, SecureRandom.getInstance(StringPool.joinIntParts(236, 7, 98), StringPool.joinIntParts(243, 6, 110)));
                    } catch (Exception e2) {
                        throw new CryptoException2(e2.getMessage());
                    }
                } else if (this.algorithm.equals(StringPool.joinIntParts(249, 3, 46))) {
                    try {
                        instance = KeyPairGenerator.getInstance(this.algorithm, StringPool.joinIntParts(252, 6, 112));
                        // Only a bit size is given here, so the provider supplies the remaining
                        // domain parameters.
                        instance.initialize(this.keySize, SecureRandom.getInstance(StringPool.joinIntParts(258, 7, 10), StringPool.joinIntParts(265, 6, 36)));
                    } catch (Exception e3) {
                        throw new CryptoException2(e3.getMessage());
                    }
                }
                KeyPair generateKeyPair = instance.generateKeyPair();
                this.privateKey = generateKeyPair.getPrivate();
                this.publicKey = generateKeyPair.getPublic();
            }
            if (exportPrivate) {
                exportedPrivate = this.privateKey;
            }
            // The container type returned follows the generated public key's class, as exportKey
            // decides.
            return exportKey(exportedPrivate, this.publicKey);
        } catch (Throwable thrown) {
            // Rethrows unchanged, so a CryptoException2 from the inner catches reaches callers
            // even though this method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Turns one of three container types into KeySpecs and builds keys through a KeyFactory. Each
     * key is replaced only when its spec could be built, so a public-only container keeps any
     * earlier private key. An obj of any other type leaves both specs null and changes nothing.
     */
    public final void applyKeySpec(Object obj) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, CryptoException2 {
        if (obj == null) {
            return;
        }
        KeySpec publicSpec = null;
        KeySpec privateSpec = null;
        KeyFactory keyFactory = null;
        if (obj instanceof CipherParams) {
            CipherParams cipherParams = (CipherParams) obj;
            keyFactory = KeyFactory.getInstance(StringPool.joinIntParts(271, 3, 73), StringPool.joinIntParts(274, 6, 119));
            // The public spec is built only when the public exponent is present, and the modulus
            // always comes from iv.
            publicSpec = !isEmpty(cipherParams.key) ? new RSAPublicKeySpec(toBigInteger(cipherParams.iv), toBigInteger(cipherParams.key)) : null;
            // Worked example with p = salt = 11, q = nonce = 3 and d = signature = 7. dP = 7 mod 10
            // = 7, dQ = 7 mod 2 = 1, and qInv = 3^-1 mod 11 = 4, since 3 × 4 = 12 ≡ 1.
            if (!isEmpty(cipherParams.signature)) {
                // CRT form when both primes are present; missing CRT values are computed
                privateSpec = !isEmpty(cipherParams.key) && !isEmpty(cipherParams.salt) && !isEmpty(cipherParams.nonce) ? new RSAPrivateCrtKeySpec(toBigInteger(cipherParams.iv), toBigInteger(cipherParams.key), toBigInteger(cipherParams.signature), toBigInteger(cipherParams.salt), toBigInteger(cipherParams.nonce), !isEmpty(cipherParams.tag) ? toBigInteger(cipherParams.tag) : toBigInteger(cipherParams.signature).mod(toBigInteger(cipherParams.salt).subtract(BigInteger.ONE)), !isEmpty(cipherParams.payload) ? toBigInteger(cipherParams.payload) : toBigInteger(cipherParams.signature).mod(toBigInteger(cipherParams.nonce).subtract(BigInteger.ONE)), !isEmpty(cipherParams.aad) ? toBigInteger(cipherParams.aad) : toBigInteger(cipherParams.nonce).modInverse(toBigInteger(cipherParams.salt))) : new RSAPrivateKeySpec(toBigInteger(cipherParams.iv), toBigInteger(cipherParams.signature));
            }
        } else if (obj instanceof Payload) {
            Payload payload = (Payload) obj;
            KeyFactory instance2 = KeyFactory.getInstance(StringPool.joinIntParts(280, 5, 36), StringPool.joinIntParts(285, 6, 72));
            // Coordinates count only as a pair: if either is empty, both are treated as absent and
            // no public spec is built.
            BigInteger bigInteger = !isEmpty(payload.encodedA) && !isEmpty(payload.encodedB) ? toBigInteger(payload.encodedA) : null;
            BigInteger bigInteger2 = !isEmpty(payload.encodedA) && !isEmpty(payload.encodedB) ? toBigInteger(payload.encodedB) : null;
            BigInteger bigInteger3 = !isEmpty(payload.publicKey) ? toBigInteger(payload.publicKey) : null;
            // A full point or a private scalar is required; with neither, the method throws before
            // any key changes.
            if ((bigInteger != null && bigInteger2 != null) || bigInteger3 != null) {
                ECParameterSpec buildSpec = EcCurveCodec.buildSpec(payload.type);
                publicSpec = (bigInteger == null || bigInteger2 == null) ? null : new ECPublicKeySpec(new ECPoint(bigInteger, bigInteger2), buildSpec);
                privateSpec = bigInteger3 != null ? new ECPrivateKeySpec(bigInteger3, buildSpec) : null;
                // curveId is updated before the KeyFactory calls, so if key generation fails later
                // the new curveId still stays set.
                this.curveId = payload.type;
                keyFactory = instance2;
            } else {
                throw new CryptoException2(StringPool.joinIntParts(291, 50, 56));
            }
        } else if (obj instanceof DsaKey) {
            DsaKey dsaKey = (DsaKey) obj;
            BigInteger bigInteger4 = !isEmpty(dsaKey.modulus) ? toBigInteger(dsaKey.modulus) : null;
            BigInteger bigInteger5 = !isEmpty(dsaKey.prime) ? toBigInteger(dsaKey.prime) : null;
            BigInteger bigInteger6 = !isEmpty(dsaKey.base) ? toBigInteger(dsaKey.base) : null;
            BigInteger bigInteger7 = !isEmpty(dsaKey.secondBase) ? toBigInteger(dsaKey.secondBase) : null;
            BigInteger bigInteger8 = !isEmpty(dsaKey.extraValue) ? toBigInteger(dsaKey.extraValue) : null;
            // p, q and g are all mandatory, and beyond them y or x must be present, or one of two
            // CryptoException2 messages is thrown.
            if (bigInteger4 == null || bigInteger5 == null || bigInteger6 == null) {
                throw new CryptoException2(StringPool.joinIntParts(341, 47, 6));
            } else if (bigInteger7 != null || bigInteger8 != null) {
                // derive y = g^x mod p when only the private value is given
                if (bigInteger7 == null) {
                    // Example with p = 23, g = 5 and x = 6: y = 5^6 mod 23 = 15625 mod 23 = 8.
                    bigInteger7 = bigInteger6.modPow(bigInteger8, bigInteger4);
                }
                keyFactory = KeyFactory.getInstance(StringPool.joinIntParts(439, 3, 69), StringPool.joinIntParts(442, 6, 89));
                publicSpec = new DSAPublicKeySpec(bigInteger7, bigInteger4, bigInteger5, bigInteger6);
                privateSpec = bigInteger8 != null ? new DSAPrivateKeySpec(bigInteger8, bigInteger4, bigInteger5, bigInteger6) : null;
            } else {
                throw new CryptoException2(StringPool.joinIntParts(388, 51, 55));
            }
        }
        // Each branch that builds a spec also sets keyFactory, so keyFactory is non-null whenever
        // a spec is.
        if (publicSpec != null) {
            this.publicKey = keyFactory.generatePublic(publicSpec);
        }
        if (privateSpec != null) {
            this.privateKey = keyFactory.generatePrivate(privateSpec);
        }
    }

    /**
     * Picks and caches a Signature, then initializes it to sign with privateKey or to verify with
     * publicKey. updateSignature, then sign or verifySignature, must follow in that order. A
     * non-PSS name is digestName, a fixed separator, then algorithm.
     */
    public void initSignature(String digestName, boolean forSigning, boolean usePss, int saltLength) throws CryptoException2 {
        String key;
        try {
            if (!usePss) {
                key = digestName + StringPool.joinIntParts(472, 4, 105) + this.algorithm;
                Signature signature2 = this.signature;
                if (signature2 == null || !key.equals(signature2.getAlgorithm())) {
                    this.signature = Signature.getInstance(key, StringPool.joinIntParts(476, 6, 107));
                }
            } else {
                String str = digestName + StringPool.joinIntParts(448, 14, 99);
                Signature signature3 = this.signature;
                if (signature3 == null || !str.equals(signature3.getAlgorithm())) {
                    this.signature = Signature.getInstance(str, StringPool.joinIntParts(462, 6, 18));
                }
                // A negative saltLength means the digest length in bytes; for example, if
                // keySizeOf returns 256, the salt is 32 bytes.
                if (saltLength < 0) {
                    saltLength = IntUtil.keySizeOf(digestName) / 8;
                }
                // The parameters are set on every PSS call, even when the cached instance is
                // reused. digestName serves for both the message digest and MGF1, with the
                // standard trailer field.
                this.signature.setParameter(new PSSParameterSpec(digestName, StringPool.joinIntParts(468, 4, 35), new MGF1ParameterSpec(digestName), saltLength, PSSParameterSpec.DEFAULT.getTrailerField()));
            }
            if (forSigning) {
                this.signature.initSign(this.privateKey);
            } else {
                this.signature.initVerify(this.publicKey);
            }
        } catch (Exception e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /**
     * Requires a prior initSignature. The slice of bArr from offset i with length i2 is fed in,
     * and calls can repeat to stream data.
     */
    public void updateSignature(byte[] bArr, int i, int i2) throws CryptoException2 {
        try {
            this.signature.update(bArr, i, i2);
        } catch (SignatureException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    public boolean verifySignature(byte[] signature2) throws CryptoException2 {
        try {
            // For the two matched algorithms, a signature that verifyDsaSignature does not accept
            // is first converted with EdSigner.combineHalves, then verified.
            byte[] signature3 = (this.algorithm.equals(StringPool.joinIntParts(487, 5, 111)) || this.algorithm.equals(StringPool.joinIntParts(492, 3, 35))) && !IntUtil.verifyDsaSignature(signature2, new BytePair()) ? EdSigner.combineHalves(signature2) : signature2;
            // A completed verify resets the object to its verify-initialized state, so the same
            // key can check another signature after fresh updates.
            return this.signature.verify(signature3);
        } catch (SignatureException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /**
     * Requires initSignature with forSigning true. The output is post-processed with curveId only
     * for one algorithm and only when mode is 0.
     */
    public byte[] sign() throws CryptoException2 {
        try {
            byte[] sign = this.signature.sign();
            return (this.algorithm.equals(StringPool.joinIntParts(482, 5, 107)) && this.mode == 0) ? EdSigner.withPadding(sign, this.curveId) : sign;
        } catch (SignatureException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /**
     * Names are compared after upper-casing, so letter case does not matter. A null digest returns
     * sha1Prefix, and any unmatched name throws.
     */
    public final byte[] digestPrefix(String digest) throws CryptoException2 {
        if (!ByteUtil.isNullOrEmpty(digest)) {
            digest = digest.toUpperCase();
        }
        if (digest == null || digest.equals(StringPool.joinIntParts(631, 4, 96))) {
            return sha1Prefix;
        }
        if (digest.equals(StringPool.joinIntParts(635, 6, 77))) {
            return sha256Prefix;
        }
        if (digest.equals(StringPool.joinIntParts(641, 6, 68))) {
            return sha384Prefix;
        }
        if (digest.equals(StringPool.joinIntParts(647, 6, 41))) {
            return sha512Prefix;
        }
        if (digest.equals(StringPool.joinIntParts(653, 6, 1))) {
            return sha224Prefix;
        }
        throw new CryptoException2(StringPool.joinIntParts(659, 17, 98));
    }

    /**
     * Verifies signature2 over ukm in one call, using a Signature named by a fixed prefix plus
     * algorithm and always re-initialized with publicKey. For one algorithm, the DigestInfo prefix
     * for digestName is fed in before ukm, and withNone is rejected there.
     */
    public boolean verify(byte[] ukm, String digestName, byte[] signature2, boolean withNone) throws CryptoException2 {
        try {
            if (this.signature == null || !(StringPool.joinIntParts(563, 8, 43) + this.algorithm).equals(this.signature.getAlgorithm())) {
                this.signature = Signature.getInstance(StringPool.joinIntParts(563, 8, 43) + this.algorithm, StringPool.joinIntParts(571, 6, 62));
            }
            this.signature.initVerify(this.publicKey);
            if (this.algorithm.equals(StringPool.joinIntParts(577, 3, 86))) {
                if (!withNone) {
                    this.signature.update(digestPrefix(digestName));
                } else {
                    throw new CryptoException2(StringPool.joinIntParts(580, 43, 37));
                }
            }
            // Applies the same signature conversion as verifySignature, then passes the result
            // through IntUtil.stripLeadingZero before checking.
            byte[] signature3 = (this.algorithm.equals(StringPool.joinIntParts(623, 5, 51)) || this.algorithm.equals(StringPool.joinIntParts(628, 3, 111))) && !IntUtil.verifyDsaSignature(signature2, new BytePair()) ? EdSigner.combineHalves(signature2) : signature2;
            this.signature.update(ukm);
            return this.signature.verify(IntUtil.stripLeadingZero(signature3));
        } catch (Exception e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /**
     * Exports this instance's keys as a Payload and runs plain key agreement with peerInfo. The
     * shared secret, with key, udkm and ukm, then goes to EdSigner.transformWithMode under kdf.
     * The cast works only with EC keys, and kdf 12 throws.
     */
    public byte[] deriveKeyMaterial(Payload peerInfo, int kdf, byte[] key, byte[] udkm, byte[] ukm) throws CryptoException2 {
        if (kdf != 12) {
            return EdSigner.transformWithMode(kdf, key, deriveSecret((Payload) exportKey(this.privateKey, this.publicKey), peerInfo, "", false, false, null), udkm, ukm);
        }
        throw new CryptoException2(StringPool.joinIntParts(1042, 30, 54));
    }

    /**
     * Concatenates key, xorData, xorAlt, altKey and ukm as the user key data for the digest-named
     * agreement, then fits the secret to the digest size in bytes. For example, if keySizeOf gives
     * 256, a 48-byte secret returns its first 32 bytes, a 32-byte secret returns the same array,
     * and a shorter one throws.
     */
    public byte[] deriveSessionKey(Payload peerInfo, String digestName, byte[] key, byte[] xorData, byte[] xorAlt, byte[] altKey, byte[] ukm) throws CryptoException2 {
        byte[] deriveSecret = deriveSecret((Payload) exportKey(this.privateKey, this.publicKey), peerInfo, digestName, false, true, EdSigner.concatArrays(key, xorData, xorAlt, altKey, ukm));
        int keySizeOf = IntUtil.keySizeOf(digestName) / 8;
        if (keySizeOf <= deriveSecret.length) {
            if (keySizeOf == deriveSecret.length) {
                return deriveSecret;
            }
            byte[] bArr = new byte[keySizeOf];
            System.arraycopy(deriveSecret, 0, bArr, 0, keySizeOf);
            return bArr;
        }
        throw new CryptoException2(StringPool.joinIntParts(1004, 38, 16));
    }

    /**
     * Works like wrapKey but decrypts with privateKey in mode 4 (Cipher.UNWRAP_MODE). The result
     * is unwrapped as type 3 (Cipher.SECRET_KEY) and its encoded bytes are returned.
     */
    public byte[] unwrapKey(byte[] inputData, boolean withLabel, byte[] label, Object label2, String digest) throws CryptoException2 {
        if (!this.algorithm.equals(StringPool.joinIntParts(902, 3, 114))) {
            throw new CryptoException2(StringPool.joinIntParts(905, 25, 120));
        } else if (withLabel) {
            try {
                String key = StringPool.joinIntParts(930, 17, 25) + digest + StringPool.joinIntParts(947, 14, 104);
                Cipher cipher2 = this.cipher;
                if (cipher2 == null || !key.equals(cipher2.getAlgorithm())) {
                    this.cipher = Cipher.getInstance(key, StringPool.joinIntParts(961, 6, 126));
                }
                if (label2 == null) {
                    this.cipher.init(4, this.privateKey);
                } else {
                    this.cipher.init(4, this.privateKey, new OAEPParameterSpec(normalizeDigestName(label2.toString()), StringPool.joinIntParts(967, 4, 56), new MGF1ParameterSpec(normalizeDigestName(digest)), new PSource.PSpecified(label)));
                }
                return this.cipher.unwrap(inputData, StringPool.joinIntParts(971, 3, 40), 3).getEncoded();
            } catch (Exception e) {
                throw new CryptoException2(e.getMessage());
            }
        } else {
            try {
                // wrapKey uses the same cached cipher, so alternating wrap and unwrap reuses one
                // object when names match, and init resets its mode each time.
                if (this.cipher == null || !StringPool.joinIntParts(974, 21, 37).equals(this.cipher.getAlgorithm())) {
                    this.cipher = Cipher.getInstance(StringPool.joinIntParts(974, 21, 37), StringPool.joinIntParts(995, 6, 67));
                }
                this.cipher.init(4, this.privateKey);
                return this.cipher.unwrap(inputData, StringPool.joinIntParts(1001, 3, 103), 3).getEncoded();
            } catch (Exception e2) {
                throw new CryptoException2(e2.getMessage());
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
