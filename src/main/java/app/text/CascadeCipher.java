/*
 * Chains two digests over the same input: update feeds each chunk first to a primary Md5Digest and
 * then to a secondary digest chosen in reset. doFinal joins the two results into one array. The
 * constructor sets bufferLength to 288 before calling reset. doFinal sizes its output as
 * bufferLength / 8 = 36 bytes, so the two digest lengths together must fit in 36 bytes or the
 * second arraycopy throws.
 */
package app.text;

public class CascadeCipher extends Digest {

    public Digest primary;
    public Digest secondary;

    public CascadeCipher() {
        // bufferLength must be set here because doFinal uses it to size the combined result (288 /
        // 8 = 36 bytes).
        bufferLength = 288;
        reset();
    }

    /**
     * The primary digest is always Md5Digest. The secondary one is chosen by the upper-cased
     * algorithm name. An empty or unmatched name throws with that name in the message.
     */
    @Override
    public void reset() {
        try {
            primary = new Md5Digest();
            String algoName = Decoder.xorDecode("73%1G]W&", 4, 4, 0x14);
            if (!ByteUtil.isNullOrEmpty(algoName)) {
                // Each branch below returns right after assigning secondary, so only the first
                // matching name takes effect. A name that matches no branch falls through to the
                // throw.
                algoName = algoName.toUpperCase();
                if (algoName.equals(StringDecoder.decode(35, 4, 0x23))) {
                    secondary = new Encoder();
                    return;
                }
                if (algoName.equals(StringDecoder.decode(39, 3, 0x1B))) {
                    secondary = new Md5Digest();
                    return;
                }
                if (algoName.equals(StringDecoder.decode(42, 7, 0x3F))
                        || algoName.equals(StringDecoder.decode(49, 6, 0x5D))) {
                    secondary = new Sha256Digest();
                    return;
                }
                if (algoName.equals(StringDecoder.decode(55, 7, 0x48))
                        || algoName.equals(Digest.ALGORITHM)) {
                    secondary = new AltDigest();
                    return;
                }
                if (algoName.equals(StringDecoder.decode(62, 7, 0x47))
                        || algoName.equals(Digest.MAC_NAME)) {
                    secondary = new LongStateDigest2();
                    return;
                }
            }
            throw new CryptoException2(StringDecoder.decode(69, 15, 0x30) + algoName
                    + StringDecoder.decode(0x54, 0x12, 0x1E));
        } catch (Throwable thrown) {
            // rethrow passes on any Throwable without wrapping it. This covers the
            // CryptoException2 above and anything a digest constructor throws.
            throw rethrow(thrown);
        }
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        // Null data is rejected before either digest is updated, so a failed call leaves both
        // digests in the same state.
        if (data == null) {
            throw new CryptoArgumentException(Decoder.xorDecode("73%1G]W&", 0, 4, 0x57));
        }
        primary.update(data, offset, length);
        System.arraycopy(data, offset, data, offset, length);
        secondary.update(data, offset, length);
        System.arraycopy(data, offset, data, offset, length);
    }

    @Override
    public byte[] doFinal() {
        byte[] empty = new byte[0];
        primary.processBytes(empty, 0, 0);
        secondary.processBytes(empty, 0, 0);
        // The results are read after the empty processBytes calls: the primary's through
        // IntUtil.getKeyData and the secondary's straight from its lastDigest field.
        byte[] primaryDigest = IntUtil.getKeyData(primary);
        byte[] secondaryDigest = secondary.lastDigest;
        byte[] combined = new byte[bufferLength / 8];
        lastDigest = combined;
        // The primary bytes come first and the secondary bytes follow at once. For example, a
        // 16-byte primary result fills indexes 0–15 and the secondary starts at 16. Any bytes past
        // both results stay zero.
        System.arraycopy(primaryDigest, 0, combined, 0, primaryDigest.length);
        System.arraycopy(secondaryDigest, 0, combined, primaryDigest.length, secondaryDigest.length);
        return lastDigest;
    }

    // Throws the given throwable unchanged, checked or not
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave reset without a throws clause. The
        // RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
