/*
 * Random byte generator that writes into caller arrays through write(). The first non-empty write
 * creates a SecureRandom and seeds key and keyCheck through updateKey. Each generate call hashes
 * copies of key to fill the output, then folds a hash of key, keyCheck and the counter back into
 * key. deriveKey supplies every new key-sized value, and addInto does all key arithmetic.
 */
package app.text;

import java.security.SecureRandom;

public class EntropyCipher extends ByteSink {
    public static final byte[] ZERO_BYTE = new byte[] { (byte) 0 };
    public static final byte[] ONE_BYTE = new byte[] { (byte) 1 };
    /**
     * Derived from key by updateKey and added into key after every generate call.
     */
    public byte[] keyCheck;
    /**
     * The running state, blockBits / 8 bytes long; with 440 bits that is 55 bytes.
     */
    public byte[] key;
    public SecureRandom random;
    public Digest digest;
    public int blockBits;
    public int seedLength;
    public byte[] seed;
    public byte[] personalization;
    /**
     * When set, generate reseeds before producing output.
     */
    public boolean reseedNeeded;
    /**
     * updateKey sets it to 1, and each generate call increments it; above 2^48 the next generate
     * reseeds.
     */
    public long counter;

    public EntropyCipher() {
        random = null;
        digest = IntUtil.lookupKeyParams(Decoder.xorDecode("", 0, 6, 46));
        blockBits = 440;
        seedLength = 32;
        seed = null;
        personalization = null;
        reseedNeeded = false;
        counter = 0L;
    }

    public final void generate(final byte[] array, final byte[] array2) throws CryptoException2 {
        // 524288 bits is 65536 bytes, the largest output allowed per call.
        if (array.length * 8 > 524288) {
            throw new CryptoException2(Decoder.xorDecode("", 99, 19, 79));
        }
        // Reseeding needs random to be set; write() ensures this before its first generate call.
        if (counter > 281474976710656L || reseedNeeded) {
            final byte[] array3 = new byte[seedLength];
            random.nextBytes(array3);
            updateKey(EntropyCipher.ONE_BYTE, key, array3, array2);
        }
        final byte[] array4 = new byte[1];
        // Extra input, when given, is mixed in as the hash of 0x02, key and array2, added into key
        // before output is made.
        if (array2 != null) {
            array4[0] = 2;
            digest.reset();
            digest.update(array4, 0, 1);
            digest.update(key, 0, key.length);
            digest.processBytes(array2, 0, array2.length);
            IntUtil.getKeyData(digest);
            addInto(key, digest.lastDigest);
        }
        final int length = array.length;
        final int n = IntUtil.getKeyLength(digest) / 8;
        final byte[] array5 = new byte[key.length];
        System.arraycopy(key, 0, array5, 0, key.length);
        digest.reset();
        // Number of digest-sized pieces needed, rounded up. Example: 100 bytes with a 32-byte
        // digest gives 4.
        final int n2 = (length + n - 1) / n;
        int i = 0;
        int n3 = 0;
        while (i <= n2) {
            int n4;
            // The last piece is cut to fit the output. Once the output is full, n4 is 0 and
            // nothing more is copied.
            if (n3 + n > length) {
                n4 = length - n3;
            } else {
                n4 = n;
            }
            System.arraycopy(digest.digest(array5), 0, array, n3, n4);
            n3 += n4;
            // The working copy goes up by one per piece, so each piece hashes a different value.
            addInto(array5, EntropyCipher.ONE_BYTE);
            ++i;
        }
        // After output, key moves on to the hash of 0x03 and key, plus keyCheck and the counter,
        // so the next call does not repeat this output.
        array4[0] = 3;
        digest.reset();
        digest.update(array4, 0, 1);
        digest.processBytes(key, 0, key.length);
        // Only the low 32 bits of counter go into key.
        final byte[] array6 = new byte[4];
        array6[0] = (byte) (counter >> 24);
        array6[1] = (byte) (counter >> 16);
        array6[2] = (byte) (counter >> 8);
        array6[3] = (byte) counter;
        addInto(key, digest.lastDigest);
        addInto(key, keyCheck);
        addInto(key, array6);
        ++counter;
    }

    /**
     * Replaces key from the given inputs, derives keyCheck from the new key with prefix 0x00, and
     * restarts counter at 1.
     */
    public final void updateKey(final byte[] array, final byte[] array2, final byte[] array3, final byte[] array4) {
        key = deriveKey(array, array2, array3, array4);
        keyCheck = deriveKey(EntropyCipher.ZERO_BYTE, key, null, null);
        counter = 1L;
    }

    @Override
    public void write(final byte[] array) {
        // An empty array neither seeds nor generates.
        if (array.length != 0) {
            try {
                if (random == null) {
                    random = new SecureRandom();
                    updateKey(newSeed(), seed, personalization, null);
                }
                generate(array, null);
            } catch (Exception ex) {
                throw new CryptoException(ex.getMessage());
            }
        }
    }

    /**
     * random must already be set, or this throws.
     */
    public final byte[] newSeed() {
        final byte[] array = new byte[seedLength];
        random.nextBytes(array);
        return array;
    }

    // Derives blockBits / 8 bytes by hashing a running counter, the bit length and the given inputs.
    public final byte[] deriveKey(final byte[] array, final byte[] array2, final byte[] array3, final byte[] array4) {
        final int n = IntUtil.getKeyLength(digest) / 8;
        final int n2 = blockBits / 8;
        // Pieces needed, rounded up. Example: 55 bytes from a 32-byte digest takes 2 pieces, and
        // the second contributes 23 bytes.
        final int n3 = (n2 + n - 1) / n;
        final byte[] array5 = new byte[5];
        final byte[] array6 = new byte[n2];
        int i = 0;
        int n4 = 0;
        // The first input byte counts up from 1, so each piece hashes different input.
        byte b = 1;
        while (i < n3) {
            array5[0] = b;
            array5[1] = (byte) (blockBits >> 24);
            array5[2] = (byte) (blockBits >> 16);
            array5[3] = (byte) (blockBits >> 8);
            array5[4] = (byte) blockBits;
            digest.reset();
            digest.update(array5, 0, 5);
            if (array != null) {
                digest.update(array, 0, array.length);
            }
            if (array2 != null) {
                digest.update(array2, 0, array2.length);
            }
            if (array3 != null) {
                digest.update(array3, 0, array3.length);
            }
            if (array4 != null) {
                digest.update(array4, 0, array4.length);
            }
            int n5;
            if (n + n4 > n2) {
                n5 = n2 - n4;
            } else {
                n5 = n;
            }
            digest.processBytes(Constants.EMPTY_BYTES, 0, 0);
            System.arraycopy(digest.lastDigest, 0, array6, n4, n5);
            n4 += n5;
            ++i;
            b = (byte) (b + 1);
        }
        return array6;
    }

    // Adds array2 into array as big-endian unsigned numbers; the final carry is dropped.
    public final void addInto(final byte[] array, final byte[] array2) {
        int n = 0;
        // array2 must be no longer than array, or the index goes negative and the access throws.
        for (int i = 1; i <= array2.length; ++i) {
            final int n2 = 0xFF & array[array.length - i];
            final int n3 = 0xFF & array2[array2.length - i];
            final int n4 = n2 + n3 + n;
            int n5;
            if (n4 > 255) {
                n5 = 1;
            } else {
                n5 = 0;
            }
            array[array.length - i] = (byte) n4;
            n = n5;
        }
        // The carry moves through the remaining high bytes. Example: {0x01, 0xFF} plus {0x01}: the
        // low byte gives 256, storing 0x00 with carry 1, and the next byte becomes 0x02.
        for (int j = array2.length + 1; j <= array.length; ++j) {
            final int n6 = 0xFF & array[array.length - j];
            final int n7 = n6 + n;
            int n8;
            if (n7 > 255) {
                n8 = 1;
            } else {
                n8 = 0;
            }
            array[array.length - j] = (byte) n7;
            n = n8;
        }
    }
}
