/*
 * Holds one key under an integer type code (0 to 10, or -1 for an unrecognised name) and maps that
 * code to a name, a byte size and a curve id. Types 3 to 6 keep the public part in firstKey and
 * the private part in secondKey. The other types keep the private scalar in publicKey and the
 * point's coordinates in encodedA and encodedB. computeKeys fills a missing public part from the
 * private one, isValid checks a key against its type, and encodeKey and setEncoded convert the
 * coordinate pair to and from one byte array.
 */
package app.text;

public class Payload {
    /**
     * Names returned by typeNameOf and matched by typeFromName; the numeric suffix is the type
     * code each one maps to.
     */
    public static final String TYPE_NAME_0 = StringDecoder.decode(0, 19, 101);
    public static final String TYPE_NAME_1 = StringDecoder.decode(19, 12, 4);
    public static final String TYPE_NAME_2 = StringDecoder.decode(31, 12, 26);
    public static final String TYPE_NAME_7 = StringDecoder.decode(43, 11, 81);
    public static final String TYPE_NAME_8 = StringDecoder.decode(54, 12, 118);
    public static final String TYPE_NAME_9 = StringDecoder.decode(66, 12, 44);
    public static final String TYPE_NAME_10 = StringDecoder.decode(78, 12, 6);
    public static final String TYPE_NAME_5 = StringDecoder.decode(90, 11, 106);
    public static final String TYPE_NAME_6 = StringDecoder.decode(101, 11, 83);
    public static final String TYPE_NAME_3 = StringDecoder.decode(112, 11, 0);
    public static final String TYPE_NAME_4 = StringDecoder.decode(123, 11, 98);

    /**
     * Base points for scalarMultBase25519 and scalarMultBase448; their lengths, 32 and 56 bytes,
     * equal the output lengths those methods require.
     */
    public static final byte[] BASEPOINT_25519 = {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    public static final byte[] BASEPOINT_448 = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Type code. Sizes, curve ids and which key fields are used all switch on it.
     */
    public int type;
    public byte[] firstKey;
    public byte[] secondKey;
    /**
     * For the legacy types this holds the private scalar: hasPrivate tests it and generateKeys
     * loads it as the multiplier.
     */
    public byte[] publicKey;

    /**
     * Cache filled by getCurveParams; copyFrom shares it by reference.
     */
    public CurveParams curveParams;
    

    public Payload() {
        publicKey = null;
        encodedA = null;
        encodedB = null;
        curveParams = null;
        firstKey = null;
        secondKey = null;
        type = 0;
    }

    public boolean isAgreementType() {
        return isType3() || isType4();
    }


    public boolean isType5() {
        return (type == 5) ? true : false;
    }

    /**
     * Coordinate pair of the legacy types' point, written by generateKeys and setEncoded.
     */
    public byte[] encodedA;
    public byte[] encodedB;


    /**
     * Returns -1 for unknown types, for example after setType with an unrecognised name.
     */
    public int getSizeBytes() {
        return Payload.typeSize(type);
    }

    public boolean isType3() {
        return (type == 3) ? true : false;
    }
    
    /**
     * Types 3 to 6 look at secondKey and all others at publicKey; an empty array counts as absent.
     */
    public boolean hasPrivate() {
        if(isEdType() || isX448Type()) {
            return (secondKey != null && secondKey.length > 0) ? true : false;
        }

        return (publicKey != null && publicKey.length > 0) ? true : false;
    }
    
    public boolean isX448Type() {
        return (type == 4 || type == 6) ? true : false;
    }

    /**
     * Reloads from CurveParams.CURVES only when the cache is empty or holds another id, so types 3
     * and 5, which both give id 3, reuse one cached entry.
     */
    public CurveParams getCurveParams() {
        int id = getCurveId();

        if(curveParams == null || curveParams.getCurveId() != id) {
            curveParams = (CurveParams) CurveParams.CURVES.get(id);
        }

        return curveParams;
    }
    
    /**
     * Types 3 to 6 need a non-empty firstKey. The others need both coordinates, so one coordinate
     * alone counts as no public key.
     */
    public boolean hasPublic() {

        if(isEdType() || isX448Type()) {			
            return (firstKey != null && firstKey.length > 0) ? true : false;
        }
        
        if(encodedA == null || encodedB == null || encodedA.length <= 0 || encodedB.length <= 0) {return false;}
        return true;
    }

    public String getTypeName() {
        return typeNameOf(type);
    }
    
    /**
     * Type -1 is rejected up front, and any exception from the checks becomes false.
     */
    public boolean isValid(boolean always) {

        if(type == -1) {return false;}
        
        try {
            if(isEdType() || isX448Type()) {return verifySignature(this, always);}	
            return checkKeyPair(this, always);	
        }
        catch(Exception e) {return false;}
    }

    /**
     * publicKey and secondKey are taken only when privateParts is true and are nulled otherwise,
     * which for legacy types also drops the private scalar.
     */
    public void copyFrom(final Payload other, boolean privateParts) {
        type = other.type;
        curveParams = other.curveParams;

        firstKey = (other.firstKey != null) ? ByteUtil.copyBytes(other.firstKey) : null;
        encodedA = (other.encodedA != null) ? ByteUtil.copyBytes(other.encodedA) : null;
        encodedB = (other.encodedB != null) ? ByteUtil.copyBytes(other.encodedB) : null;
        
        publicKey = (privateParts && other.publicKey != null) ? ByteUtil.copyBytes(other.publicKey) : null;
        secondKey = (privateParts && other.secondKey != null) ? ByteUtil.copyBytes(other.secondKey) : null;
    }
    
    /**
     * Unknown names set type to -1; a null name throws NullPointerException in typeFromName.
     */
    public void setType(String typeName) {type = Payload.typeFromName(typeName);}
    
    /**
     * Acts only when a private part exists and the public part is missing. Legacy types compute
     * the coordinates through generateKeys. Types 3 to 6 allocate firstKey at 32, 57, 32 or 56
     * bytes, the sizes the matching derive methods check. CryptoException2 is rethrown wrapped.
     */
    public void computeKeys() {

        if(hasPrivate() && !hasPublic()) {
            try {
                if(isLegacyType()) {generateKeys(this);}
                else {
                    firstKey = new byte[getSizeBytes()];

                    if(isType3()) {derivePublicKey25519(secondKey, firstKey);}
                    else if(isType4()) {derivePublicKey448(secondKey, firstKey);}
                    else if(isType5()) {scalarMultBase25519(secondKey, firstKey);}
                    else if(isType6()) {scalarMultBase448(secondKey, firstKey);}
                }
            }
            catch(CryptoException2 e) {throw new CryptoException(e);}
        }
    }
    
    public boolean isType6() {
        return (type == 6) ? true : false;
    }

    public boolean isType4() {
        return (type == 4) ? true : false;
    }
    
    /**
     * Types 3 and 5 share id 3, types 4 and 6 share id 4, and types 7 to 10 map to 7, 10, 12 and
     * 14.
     */
    public int getCurveId() {

        switch(type) {
            case 0: return 0;
            case 1: return 1;
            case 2: return 2;
            case 3:
            case 5: return 3;

            case 4:
            case 6: return 4;

            case 7: return 7;
            case 8: return 10;
            case 9: return 12;
            case 10: return 14;
        }


        return -1;
    }

    public void reset() {
        publicKey = null;
        encodedA = null;
        encodedB = null;
        firstKey = null;
        secondKey = null;
        curveParams = null;
        type = 0;
    }
    
    public boolean isEdType() {
        return type == 3 || type == 5;
    }
    
    /**
     * Splits data into two curve-sized coordinates. The one-slot arrays are read back after
     * splitSigned, so encodedA and encodedB change only if it returns normally; failures become
     * CryptoException.
     */
    public void setEncoded(final byte[] data) {
        int dataOffset = 0;
        int dataLength = data.length;

        final CurveParams curve = getCurveParams();			
        int fieldLength = curve.getByteSize();
        
        byte[][] temp1 = new byte[1][];
        temp1[0] = new byte[fieldLength];
        
        byte[][] temp2 = new byte[1][];
        temp2[0] = new byte[fieldLength];
        
        try {
            CurveParams.splitSigned(
                data, 
                dataOffset, 
                dataLength, 
                curve, 
                temp1, 
                temp2
            );
            
            encodedA = temp1[0];
            encodedB = temp2[0];
        }
        catch(Exception e) {throw new CryptoException(e);}
    }
    
    /**
     * Types 3 to 6 and unknown codes are the only ones that return false.
     */
    public boolean isLegacyType() {

        switch(type) {

            case 0:
            case 1:
            case 2:
            case 10:
            case 9:
            case 8:
            case 7: return true;
        }
        
        return false;
    }

    public static int typeSize(int aType) {

        switch(aType) {
            case 0: return 32;
            case 1: return 48;
            case 2: return 66;
            case 3: return 32;
            case 4: return 57;
            case 5: return 32;
            case 6: return 56;
            case 10: return 32;
            case 9: return 28;
            case 8: return 24;
            case 7: return 20;
        }

        return -1;
    }

    /**
     * Side effect: encodedA and encodedB are replaced by their resized forms before encoding; for
     * example, a 31-byte coordinate on a 32-byte curve is stored left-padded.
     */
    public byte[] encodeKey(boolean sort) {

        try {
            final CurveParams curve = this.getCurveParams();            
            final int fieldLength = curve.getByteSize();

            encodedA = Payload.resizeBytes(encodedA, fieldLength);
            encodedB = Payload.resizeBytes(encodedB, fieldLength);

            return CurveParams.encodeSigned(
                encodedA,
                encodedB,
                curve,
                sort,
                false
            );
        }
        catch(Exception e) {throw new CryptoException(e);}
    }

    /**
     * Only the output length is checked here, not the scalar's.
     */
    public static void scalarMultBase448(final byte[] scalar, final byte[] publicPoint) throws CryptoException2 {
        if(publicPoint.length != 56) { 
            throw new CryptoException2(StringDecoder.decode(268, 24, 64));
        }

        CurveMath.scalarMult448(scalar, BASEPOINT_448, publicPoint);
    }

    public static void scalarMultBase25519(final byte[] scalar, final byte[] publicPoint) throws CryptoException2 {
        if(publicPoint.length != 32) { 
            throw new CryptoException2(StringDecoder.decode(244, 24, 87));
        }

        CurveMath.scalarMult25519(scalar, BASEPOINT_25519, publicPoint);
    }

    /**
     * Exact, case-sensitive comparison against each name; no match gives -1.
     */
    public static int typeFromName(String name) {
        if(name.equals(Payload.TYPE_NAME_0)) {return 0;}
        if(name.equals(Payload.TYPE_NAME_1)) {return 1;}
        if(name.equals(Payload.TYPE_NAME_2)) {return 2;}
        if(name.equals(Payload.TYPE_NAME_3)) {return 3;}
        if(name.equals(Payload.TYPE_NAME_4)) {return 4;}
        if(name.equals(Payload.TYPE_NAME_5)) {return 5;}
        if(name.equals(Payload.TYPE_NAME_6)) {return 6;}
        if(name.equals(Payload.TYPE_NAME_10)) {return 10;}
        if(name.equals(Payload.TYPE_NAME_9)) {return 9;}
        if(name.equals(Payload.TYPE_NAME_8)) {return 8;}
        if(name.equals(Payload.TYPE_NAME_7)) {return 7;}
        return -1;
    }

    /**
     * Unknown codes give an empty name rather than null.
     */
    public static String typeNameOf(int type) {
        if(type == 0) {return Payload.TYPE_NAME_0;}
        if(type == 1) {return Payload.TYPE_NAME_1;}
        if(type == 2) {return Payload.TYPE_NAME_2;}
        if(type == 3) {return Payload.TYPE_NAME_3;}
        if(type == 4) {return Payload.TYPE_NAME_4;}
        if(type == 5) {return Payload.TYPE_NAME_5;}
        if(type == 6) {return Payload.TYPE_NAME_6;}
        if(type == 10) {return Payload.TYPE_NAME_10;}
        if(type == 9) {return Payload.TYPE_NAME_9;}
        if(type == 8) {return Payload.TYPE_NAME_8;}
        if(type == 7) {return Payload.TYPE_NAME_7;}
        return "";
    }

    /**
     * Throws unless a private scalar is present. Decodes a, b and the generator modulo the prime,
     * multiplies the generator by the scalar with the ladder chosen by curve.kind, and stores x
     * and y as the coordinates.
     */
    public static void generateKeys(final Payload key) throws CryptoException2 {
        if(!key.hasPrivate()) { 
            throw new CryptoException2(StringDecoder.decode(175, 15, 29));
        }

        final CurveParams curve = key.getCurveParams();
        
        BigNumber a = new BigNumber();
        BigNumber b = new BigNumber();
        BigNumber k = new BigNumber();
        BigNumber p = new BigNumber();
        BigNumber x0 = new BigNumber();
        BigNumber y0 = new BigNumber();
        BigNumber x = new BigNumber();
        BigNumber y = new BigNumber();

        BigNumber.loadBytes(curve.prime, 0, curve.prime.length, p);
        
        CurveParams.decodeInto(curve.a, p, a);
        CurveParams.decodeInto(curve.b, p, b);
        
        CurveParams.decodeInto(curve.gx, p, x0);
        CurveParams.decodeInto(curve.gy, p, y0);
    
        BigNumber.loadBytes(key.publicKey, 0, key.publicKey.length, k);
        
        int bytes;
        
        if(curve.kind == 24577) {
            // Width is ceil(bits/8): a 521-bit prime gives (521+7)>>>3 = 66 bytes.
            bytes = ((CurveParams.bitLength(curve.prime) + 7) >>> 3);
            FieldMath.ladderStep(x0, y0, p, a, k, curve.cofactor, x, y);            
        }
        else {			
            // This is (bits+6)>>>3, which is one byte less when bits leaves remainder 1 modulo 8:
            // 521 bits gives 65 bytes, while 255 bits still gives 32.
            bytes = (((CurveParams.bitLength(curve.prime) + 7) - 1) >>> 3);
            FieldMath.ladderStepWide(x0, y0, a, b, p, k, curve.cofactor, x, y);
        }

        key.encodedA = FieldMath.toBytes(x, bytes);
        key.encodedB = FieldMath.toBytes(y, bytes);
    }

    /**
     * Both arrays must be 32 bytes. The private key is hashed, clamped, multiplied by the base
     * point, and the resulting point is encoded into publicPoint.
     */
    public static void derivePublicKey25519(final byte[] privateKey, final byte[] publicPoint) throws CryptoException2 {
        if(privateKey.length != 32 || publicPoint.length != 32) {
            throw new CryptoException2(StringDecoder.decode(214, 24, 120));
        }        

        DigestSet scalar = new DigestSet();
        Digest hash = IntUtil.lookupKeyParams(StringDecoder.decode(238, 6, 31));

        byte[] digest = hash.digestRange(
            privateKey, 
            0, 
            privateKey.length
        );

        // clamp the hashed private key into a valid scalar
        digest[0] = (byte)(digest[0] & 0xf8);
        // Example: digest bytes 0 and 31 both 0xFF become 0xF8 and 0x7F, since the low three bits
        // are cleared, bit 7 is cleared and bit 6 is set.
        digest[31] = (byte)((digest[31] & 0x3f) | 0x40);

        CurveMath.scalarMultBase(scalar, digest);
        CurveMath.encodeSetPoint(publicPoint, scalar);
    }

    /**
     * Both arrays must be 57 bytes. The hashed key is adjusted, decoded into 14 int limbs and
     * written through the hash state into publicPoint.
     */
    public static void derivePublicKey448(final byte[] privateKey, final byte[] publicPoint) throws CryptoException2 {

        if(privateKey.length != 57 || publicPoint.length != 57) {
            throw new CryptoException2(StringDecoder.decode(190, 24, 58));
        }

        HashState scalar = new HashState();
        int[] decodedScalar = new int[14];
       
        Digest hash = new Keccak512Spec();
        hash.bufferLength = 912;
        byte[] digest = hash.digestRange(privateKey, 0, privateKey.length);

        // clamp the hashed private key into a valid scalar
        digest[0] = (byte)(digest[0] & 0xfc);
        // Byte 0 loses its low two bits and byte 55 gains its top bit; for example, 0x03 and 0x00
        // become 0x00 and 0x80.
        digest[55] = (byte)(digest[55] | 0x80);

        CurveMath.decodeLimbs(decodedScalar, digest);
        CurveMath.storeHashLimbs(scalar, decodedScalar);
        CurveMath.storeHash(publicPoint, scalar);
    }

    /**
     * At least one part must be non-empty, and each present part must be exactly getSizeBytes
     * long. For example, type 3 with a 32-byte firstKey and a 31-byte secondKey fails without
     * deriving. Only with alwaysCheck and both parts present is the public part rederived and
     * compared.
     */
    public static boolean verifySignature(final Payload key, boolean alwaysCheck) {
        final byte[] scalar = key.firstKey;
        final byte[] point = key.secondKey;
        boolean success = false;

        Boolean firstHasData = (scalar != null && scalar.length > 0);
        Boolean secondHasData = (point != null && point.length > 0);

        success = (firstHasData || secondHasData);
        if(!success) {return false;}
        
        int expectedSize = key.getSizeBytes();
        success = true;

        if(firstHasData) {
            success = (scalar.length == expectedSize); 
        }

        if(secondHasData) {
            success = (success && (point.length == expectedSize)); 
        }
        
        try {
            if(success && alwaysCheck) {
                if(firstHasData && secondHasData) {
                    final byte[] test = new byte[key.getSizeBytes()];
                    
                    // A type outside 3 to 6 cannot be rederived and returns false.
                    if(key.isType3()) {derivePublicKey25519(point, test);}
                    else if(key.isType4()) {derivePublicKey448(point, test);}
                    else if(key.isType5()) {scalarMultBase25519(point, test);}
                    else if(key.isType6()) {scalarMultBase448(point, test);}
                    else {return false;}
                    
                    success = ByteUtil.bytesEqual(key.firstKey, test);
                }
            }
        }
        catch(Exception e) {success = false;}
        
        return success;
    }
    
    /**
     * Fails when there is no scalar and a coordinate is missing; a scalar alone passes this gate.
     * Without always, the method returns true right after it. Otherwise each present part is
     * tested in turn, and any exception gives false.
     */
    public static boolean checkKeyPair(final Payload keyPair, final boolean always) {
        byte[] encodedA = keyPair.encodedA;
        byte[] encodedB = keyPair.encodedB;
        byte[] pub = keyPair.publicKey;
        int a = 0;
        int b = 0;
        int c = 0;
        boolean success = false;
        
        a = (encodedA == null) ? 0 : encodedA.length;
        b = (encodedB == null) ? 0 : encodedB.length;
        c = (pub == null) ? 0 : pub.length;
        
        if(c == 0 && (a == 0 || b == 0)) {return false;}
        if(!always) {return true;}

        final CurveParams curve = keyPair.getCurveParams();			
        
        final BigNumber a1 = new BigNumber();
        final BigNumber b1 = new BigNumber();
        final BigNumber k = new BigNumber();
        final BigNumber p = new BigNumber();
        final BigNumber y0 = new BigNumber();
        final BigNumber x0 = new BigNumber();
        final BigNumber y = new BigNumber();
        final BigNumber x = new BigNumber();
        final BigNumber ecY = new BigNumber();
        final BigNumber ecX = new BigNumber();
        final BigNumber X = new BigNumber();
        
        try {			
            BigNumber.loadBytes(curve.prime, 0, curve.prime.length, p);
            BigNumber.loadBytes(curve.order, 0, curve.order.length, k);

            CurveParams.decodeInto(curve.a, p, a1);
            CurveParams.decodeInto(curve.b, p, b1);					
            CurveParams.decodeInto(curve.gx, p, y0);					
            CurveParams.decodeInto(curve.gy, p, x0);					

            if(a > 0) {CurveParams.decodeInto(keyPair.encodedA, p, ecX);}
            if(b > 0) {CurveParams.decodeInto(keyPair.encodedB, p, ecY);}
            if(c > 0) {BigNumber.loadBytes(keyPair.publicKey, 0, keyPair.publicKey.length, X);}
            
            // compareMod against the prime must give -1 for both coordinates before the curve
            // check chosen by curve.kind runs.
            if(a > 0 && b > 0) {
                success = (curve.kind == 24577)
                    ? (FieldMath.compareMod(ecX, p, p) == -1 && FieldMath.compareMod(ecY, p, p) == -1)
                    : (FieldMath.compareMod(ecX, p, p) == -1 && FieldMath.compareMod(ecY, p, p) == -1);
                
                if(!success) {return false;}

                success = (curve.kind == 24577)
                    ? FieldMath.verifyEd(ecX, ecY, a1, b1, p, curve.cofactor)
                    : FieldMath.verifyMont(ecX, ecY, a1, b1, p, curve.cofactor);

                if(!success) {return false;}
            }
            
            // equalsPoint against the curve order must succeed; when only the scalar is present,
            // that result alone decides.
            if(c > 0) {
                success = BigNumber.equalsPoint(k, X);
                if(!success) {return false;}
                
                if(a > 0 && b > 0) {
                    // the public point must equal the private scalar times the base point
                    if(curve.kind == 24577) {
                        FieldMath.ladderStep(y0, x0, p, a1, X, curve.cofactor, y, x);
                        if(FieldMath.compareMod(ecX, y, p) != 0) {return false;}
                        if(FieldMath.compareMod(ecY, x, p) != 0) {return false;}
                    }
                    else {
                        FieldMath.ladderStepWide(y0, x0, a1, b1, p, X, curve.cofactor, y, x);
                        if(FieldMath.compareMod(ecX, y, p) != 0) {return false;}
                        if(FieldMath.compareMod(ecY, x, p) != 0) {return false;}
                    }
                }
            }
        }
        catch(Exception e) {return false;}
        
        return success;
    }

    /**
     * Null and exact-length inputs come back as the same array. Shorter inputs get leading zeros
     * up to targetLength; for example, 30 bytes for 32 gains two. Longer inputs go through
     * stripLeadingZero while they are still too long and start with zero, so one starting with a
     * nonzero byte stays longer than targetLength.
     */
    public static byte[] resizeBytes(final byte[] input, final int targetLength) {
        if(input == null) {return input;}

        if(input.length == targetLength) {return input;}
    
        if(input.length < targetLength) {
            final ByteBuffer buffer = new ByteBuffer();

            while((buffer.length + input.length) < targetLength) {
                buffer.writeByte(0);
            }
            
            buffer.write(input);
            return buffer.toByteArray();
        }
        else {
            byte[] temp = input;

            while(temp.length > 0 && temp[0] == 0 && (temp.length > targetLength)) {
                temp = IntUtil.stripLeadingZero(temp);
            }
            
            return temp;
        }
    }
}
