/*
 * Configures a cipher with a 128-bit key and a 64-bit block, and implements its core as static
 * helpers: key expansion into 16-bit words, an eight-round in-place block transform,
 * multiplication and inversion modulo 0x10001, and big-endian short conversion. The instance
 * methods generate random keys and IVs of the configured sizes and build encryptor or decryptor
 * transforms, passing on mode, padding and feedback size.
 */
package app.text;

public class BlockCipher2 extends CipherFactory {
     public BlockCipher2(){
        keySizes = new KeySizeRange[] {
                new KeySizeRange(128, 128, 0)};
        blockSizes = new KeySizeRange[] {
                new KeySizeRange(64, 64, 0) };

        blockSize = 64;
        feedbackSize = 64;
        keySize = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateKey() {
        // keySize / 8 gives 16 random bytes; generateIv likewise draws 64 / 8 = 8 bytes.
        byte[] key = IntUtil.randomBytes(keySize / 8);
        super.setKey(key);
    }

    @Override
    public void setKey(byte[] key) {
        super.setKey(key);
    }

    @Override
    public void generateIv() {
        byte[] block = IntUtil.randomBytes(blockSize / 8);
        setIv(block);
    }

    @Override
    public Transform createEncryptor(byte[] key, byte[] block) {
        return new IdeaEncryptor(key, block, mode, padding, feedbackSize);
    }

    @Override
    public Transform createDecryptor(byte[] key, byte[] block) {
        return new IdeaDecryptor(key, block, mode, padding, feedbackSize);
    }

    // Expands the key into subkeys; each further word is built from a 25-bit rotation of earlier ones.
    public static void packWords(byte[] key, short[] words){
        // Needs at least 16 key bytes, since from i = 8 on, i - 7 and i - 15 must not be negative.
        // With a 16-byte key, words[8] = words[1] << 9 | words[2] >>> 7, while words[15] combines
        // words[0] and words[1].
        for (int i = 0; i < words.length; i++){
            if (i < key.length / 2){
                words[i] = readShort(key, i * 2);
            } else {
                short s1 = (short) (words[(i + 1) % 8 != 0 ? i - 7 : i - 15] << 9 & 0xffff);
                short s2 = (short) ((words[(i + 2) % 8 < 2 ? i - 14 : i - 6] & 0xffff) >>> 7 & 0xffff);
                words[i] = (short) ((s1 | s2) & 0xffff);
            }
        }
    }

    /**
     * Encrypts the first eight bytes of inBytes in place, using 6 words per round and 4 in the
     * output step, so words needs at least 52 entries.
     */
    public static void encryptBlock(byte[] inBytes, short[] words){
        int round = 8;
        int wordIndex = 0;

        short s1 = readShort(inBytes, 0),
                s2 = readShort( inBytes, 2),
                s3 = readShort( inBytes, 4),
                s4 = readShort( inBytes, 6);
        while (round > 0){
            s1 = multiplyMod(s1, words[wordIndex++]);

            s2 = (short) ((s2 + words[wordIndex++]) & 0xffff);
            s3 = (short) ((s3 + words[wordIndex++]) & 0xffff);

            s4 = multiplyMod(s4, words[wordIndex++]);

            short tt = (short) (s1 ^ s3);
            tt = multiplyMod(tt, words[wordIndex++]);

            short t = (short) ((s2 ^ s4) & 0xffff);
            t = (short) ((t + tt) & 0xffff);

            t = multiplyMod(t, words[wordIndex++]);

            tt = (short) ((tt + t) & 0xffff);

            s1 = (short) (s1 ^ t);
            s4 = (short) (s4 ^ tt);

            // the two middle words change places every round
            short t2 = (short) (s2 ^ tt);
            s2 = (short) (s3 ^ t);
            s3 = t2;

            --round;
        }
        // The loop leaves the middle words swapped, so the next subkeys go to s3 then s2, and the
        // write order s1, s3, s2, s4 undoes the last swap.
        s1 = multiplyMod(s1, words[wordIndex++]);
        s3 = (short) ((s3 + words[wordIndex++]) & 0xffff);
        s2 = (short) ((s2 + words[wordIndex++]) & 0xffff);
        s4 = multiplyMod(s4, words[wordIndex++]);

        writeShort( s1, inBytes, 0);
        writeShort(s3, inBytes, 2);
        writeShort(s2, inBytes,  4);
        writeShort(s4, inBytes,  6);

    }

    // Multiplicative inverse modulo 0x10001.
    public static short inverse(short k){
        // Runs extended Euclid on 0x10001 and the value; 0 and 1 come back unchanged. Example: for
        // 2, the quotient is 32768 and am becomes -32768; the next remainder is 0, so -32768 +
        // 0x10001 = 32769, and 2 * 32769 = 65538 ≡ 1.
        int num = k & 0xffff;
        int am = 1;
        if (num <= 1){
            return k;
        } else {
            int em = 0;
            int chunk = 0x10001;
            while (true){
                int j = chunk % num;
                int i = chunk / num;
                if (j == 0) {
                    return (short) ((am < 0 ? am + 0x10001 : am) & 0xffff);
                }
                chunk = num;
                num = j;
                int a = em - (i * am);
                em = am;
                am = a;
            }
        }
    }

    public static short readShort(byte[] bytes,
                                          int offset){
        return (short) ((bytes[offset] << 8 & 0xff00) | bytes[offset + 1] & 0xff);
    }

    public static void writeShort(short shrt, byte[] bytes, int offset){
        bytes[offset] = (byte) (shrt >>> 8);
        bytes[offset + 1] = (byte) shrt;
    }

    // Multiplication modulo 0x10001, with 0 standing for 0x10000.
    public static short multiplyMod(short key1, short key2){
        int iKey1 = (key1 & 0xffff);
        if (iKey1 == 0) iKey1 = 0x10000;
        int iKey2 = (key2 & 0xffff);
        if (iKey2 == 0) iKey2 = 0x10000;

        // Only 0x10000 * 0x10000 = 2^32 overflows the int to 0, and the else branch maps that case
        // to 1. Otherwise high * 65536 + low ≡ low - high, and adding 1 corrects the wrap.
        // Example: 2 * 0x8000 gives low 0 and high 1, so the result is 0, which stands for
        // 0x10000.
        int i = iKey1 * iKey2;
        if (i != 0) {
            int j = (short) (i & 0xffff) & 0xffff;
            int k = (short) (i >>> 16 & 0xffff) & 0xffff;
            if (j > k) {
                int m = (j - k);
                return (short) (m & 0xffff);
            } else {
                return (short) (j - k + 1 & 0xffff);
            }
        } else {
            int x = 1 - iKey1 - iKey2;
            return (short) (x & 0xffff);
        }
    }
}
