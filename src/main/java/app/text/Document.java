/*
 * Holds key material for one of four kinds, chosen by state: 1 uses rsaKey, 2 ecKey, 3 derKey, 4
 * altDerKey, and 0 means none. Callers set state and fill the matching field; hasKeyData then
 * checks that the required parts are non-empty. Each copy method checks both state and content
 * before returning a new object that refers to the stored arrays. copyRsaKey may derive missing
 * values on the copy, while copyEcKey derives a missing public value through computePublicValue
 * and writes it back into ecKey. Failures throw CryptoException with code 288 for wrong state or
 * missing data and 280 for inconsistent content.
 */
package app.text;

import java.math.BigInteger;
import java.util.Hashtable;

/*
    An object of this class keeps the parameters of one key, whose
    kind is selected by the state value.

    */
public class Document {
    public int state;
    public CipherParams rsaKey = new CipherParams();
    public DsaKey ecKey = new DsaKey();
    public Payload derKey = new Payload();
    public Payload altDerKey = new Payload();
    /**
     * reset clears this table in place rather than replacing it, so other holders of the reference
     * see it emptied too.
     */
    public Hashtable attributes = new Hashtable();

    public Document() {
        reset();
    }

    /*
        Replaces all keys with empty ones, sets the state back to 0
        and clears the attributes.

    */
    public void reset() {
        state = 0;
        rsaKey = new CipherParams();
        ecKey = new DsaKey();
        derKey = new Payload();
        altDerKey = new Payload();
        attributes.clear();
    }

    /**
     * Requires state 3 and a non-empty derKey.publicKey, then returns a new Payload that refers to
     * the same arrays as derKey.
     */
    public Payload copyDerKey() {
        if (state != 3) throw new CryptoException(
                                  288,
                                    strings.getCommand(20549, 58, 99));
        if (!hasKeyData()) throw new CryptoException(
                                    288,
                                        strings.getCommand(20510, 39, 96));
        Payload payload = new Payload();
        payload.type = derKey.type;
        payload.curveParams = derKey.curveParams;
        payload.encodedA = derKey.encodedA;
        payload.encodedB = derKey.encodedB;
        payload.publicKey = derKey.publicKey;
        return payload;
    }

    /*
        Returns a new instance of the DsaKey class filled with the
        current stored data

    */
    public DsaKey copyEcKey() {
        if (state != 2) throw new CryptoException(
                                  288,
                                                  strings.getCommand(20398, 54, 122));
        if (!hasKeyData()) throw new CryptoException(
                                    288,
                                                    strings.getCommand(20361, 37, 67));
        DsaKey key = new DsaKey();
        // Fills ecKey.secondBase if it is missing, so this copy also changes the stored key; it
        // throws if the values needed for that are absent.
        ecKey = computePublicValue(ecKey);
        key.modulus = ecKey.modulus;
        key.prime = ecKey.prime;
        key.base = ecKey.base;
        key.secondBase = ecKey.secondBase;
        key.extraValue = ecKey.extraValue;
        return key;
    }

    /**
     * Requires state 4 and altDerKey.hasPrivate() rather than hasKeyData, then returns a new
     * Payload sharing altDerKey's type, curve and both key arrays.
     */
    public Payload copyAltDerKey() {
        if (state != 4) throw new CryptoException(
                                  288,
                                                  strings.getCommand(20742, 58, 27));
        if (!altDerKey.hasPrivate()) throw new CryptoException(
                                                288,
                                                    strings.getCommand(20703, 39, 56));
        Payload payload = new Payload();
        payload.type = altDerKey.type;
        payload.curveParams = altDerKey.curveParams;
        payload.firstKey = altDerKey.firstKey;
        payload.secondKey = altDerKey.secondKey;
        return payload;
    }

    /**
     * Values derived below are set only on the returned copy, so rsaKey itself is left unchanged.
     */
    public CipherParams copyRsaKey() {
        if (state != 1) throw new CryptoException(
                                  288,
                                                  strings.getCommand(20202, 54, 15));
        if (!hasKeyData()) throw new CryptoException(
                                    288,
                                        strings.getCommand(20165, 37, 110));
        CipherParams key = new CipherParams();
        key.key = rsaKey.key;
        key.iv = rsaKey.iv;
        key.salt = rsaKey.salt;
        key.nonce = rsaKey.nonce;
        key.tag = rsaKey.tag;
        key.payload = rsaKey.payload;
        key.aad = rsaKey.aad;
        key.signature = rsaKey.signature;

        if (key.iv == null) {
            String errorMsg = strings.getCommand(20800, 34, 57);
            throw new CryptoException(280,
                                        errorMsg);
        }

        // At least one of key and signature must be set; hasKeyData does not look at key.
        if (key.key == null && key.signature == null) {
            String errorMsg = strings.getCommand(20834, 51, 52);
            throw new CryptoException(280,
                                        errorMsg);
        }

        // Fill in the missing CRT values from the private exponent and the primes
        if (key.signature != null && key.key != null
                && key.salt != null && key.nonce != null) {
            try {
                // Each array is read as an unsigned big-endian number. Example: exponent 7, p 5, q
                // 3 gives tag = 7 mod 4 = 3, payload = 7 mod 2 = 1, and aad = 2, because 3·2 = 6 ≡
                // 1 mod 5.
                BigInteger exponent = new BigInteger(1, key.signature);
                BigInteger p = new BigInteger(1, key.salt);
                BigInteger q = new BigInteger(1, key.nonce);
                if (key.tag == null)
                    key.tag = exponent.mod(p.subtract(BigInteger.ONE)).toByteArray();
                if (key.payload == null)
                    key.payload = exponent.mod(q.subtract(BigInteger.ONE)).toByteArray();
                if (key.aad == null)
                    key.aad = q.modInverse(p).toByteArray();
            } catch (Exception e) {
                // Arithmetic failures land here, such as q having no inverse modulo p, or p or q
                // equal to 1, which makes the modulus zero.
                String errorMsg = strings.getCommand(20885, 32, 60);
                throw new CryptoException(280,
                                        errorMsg);
            }
        }
        return key;
    }

    /**
     * Returns an empty string when the table lacks the key; otherwise the stored value is cast to
     * String, which throws for any other type.
     */
    public String getStringAttribute() {
        if (!attributes.containsKey(
                strings.getCommand(21015, 12, 40)))
            return "";
        return (String)attributes.get(
                        strings.getCommand(21027, 12, 50));
    }

    /**
     * Only checks that the parts each kind needs are non-null and non-empty; the values themselves
     * are not validated.
     */
    public boolean hasKeyData() {
        boolean isInitialized = false;
        switch (state) {
            case 1: {
                if (rsaKey.iv == null || rsaKey.iv.length <= 0) break;
                // With a signature present, salt, nonce, tag and payload are optional; without
                // one, all four must be non-empty.
                if (rsaKey.signature == null || rsaKey.signature.length <= 0) {
                    if (rsaKey.salt == null || rsaKey.salt.length <= 0) break;
                    if (rsaKey.nonce == null || rsaKey.nonce.length <= 0) break;
                    if (rsaKey.tag == null || rsaKey.tag.length <= 0) break;
                    if (rsaKey.payload == null || rsaKey.payload.length <= 0) break;
                }
                isInitialized = true; break;
            }

            case 2: {
                // secondBase is not required here because computePublicValue can derive it from
                // base, extraValue and modulus.
                if (ecKey.modulus == null || ecKey.modulus.length <= 0) break;
                if (ecKey.prime == null || ecKey.prime.length <= 0) break;
                if (ecKey.base == null || ecKey.base.length <= 0) break;
                if (ecKey.extraValue == null || ecKey.extraValue.length <= 0) break;
                isInitialized = true; break;
            }

            case 3: {
                if (derKey.publicKey == null || derKey.publicKey.length <= 0)
                    break;
                isInitialized = true; break;
            }

            case 4: {
                if (altDerKey.secondKey == null || altDerKey.secondKey.length <= 0)
                    break;
                isInitialized = true; break;
            }

            // State 0 and any unknown state never count as holding key data.
            case 0:
            default: {
                return false;
            }
        }
        return isInitialized;
    }

    /**
     * These four tests compare state only and say nothing about whether the key data is filled in.
     */
    public boolean isDerKey() {
        return state == 3;
    }

    public boolean isAltDerKey() {
        return state == 4;
    }

    public boolean isEc() {
        return state == 2;
    }

    public boolean isRsa() {
        return state == 1;
    }

    /*
        Calculates the public value from the private one when it is
        missing

    */
    public final DsaKey computePublicValue(DsaKey key) {
        if (ecKey.modulus == null || ecKey.prime == null ||
            key.base == null) {
            String errorMsg = strings.getCommand(20917, 47, 41);
            throw new CryptoException(
                            280,
                                errorMsg); }
        if (key.secondBase == null && key.extraValue == null) {
            String errorMsg = strings.getCommand(20964, 51, 16);
            throw new CryptoException(
                            280,
                                errorMsg); }
        // An existing secondBase is returned as it is; only a missing one is computed.
        if (key.secondBase != null) return key;
        // Computes base^extraValue mod modulus from unsigned bytes; for example, base 2,
        // extraValue 5 and modulus 11 give 32 mod 11 = 10.
        BigInteger base = new BigInteger(1, key.base);
        BigInteger modulus = new BigInteger(1, key.modulus);
        BigInteger exp = new BigInteger(1, key.extraValue);
        BigInteger answer = base.modPow(exp, modulus);
        // toByteArray uses two's complement, so it adds a leading zero byte when the result's top
        // bit is set.
        key.secondBase = answer.toByteArray();
        return key;
    }
}
