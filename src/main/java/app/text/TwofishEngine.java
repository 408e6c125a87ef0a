/*
 * Keeps a Blowfish key schedule in pArray and four S-boxes, built once in the constructor from the
 * key. processBlock works in place on the 8-byte blockBuffer that CipherModeBase fills.
 */
package app.text;

/** Blowfish decrypt side (the twin of BlowfishEngine); modes 3, 4 and 6 run Blowfish forward. */
public class TwofishEngine extends CipherModeBase {
    public int[] pArray = new int[18];
    public int[] sBox1 = new int[256];
    public int[] sBox2 = new int[256];
    public int[] sBox3 = new int[256];
    public int[] sBox4 = new int[256];

    public TwofishEngine(byte[] key, byte[] iv, int mode, int padding, int feedback) {
        super(iv, 8, 8, mode, padding, feedback);
        BlowfishUtils.initBoxes(pArray, sBox1, sBox2, sBox3, sBox4);
        BlowfishUtils.expandKey(key, null, pArray, sBox1, sBox2, sBox3, sBox4);
        finished = true;
    }

    @Override
    public void processBlock() {
        if (mode == 3 || mode == 4 || mode == 6) {
            BlowfishUtils.encryptBlock(blockBuffer, pArray, sBox1, sBox2, sBox3, sBox4);
            return;
        }
        // Decryption runs the rounds backwards: P[17] comes off first and P[0] last, with the
        // halves swapped at the end.
        int l = XteaCipher2.readInt(blockBuffer, 0) ^ pArray[17];
        int r = XteaCipher2.readInt(blockBuffer, 4);
        // Eight iterations of two rounds each cover the 16 rounds, using P[16] down to P[1].
        for (int i = 16; i > 0; i -= 2) {
            r ^= BlowfishUtils.f(l, sBox1, sBox2, sBox3, sBox4) ^ pArray[i];
            l ^= BlowfishUtils.f(r, sBox1, sBox2, sBox3, sBox4) ^ pArray[i - 1];
        }
        XteaCipher2.writeInt(r ^ pArray[0], blockBuffer, 0);
        XteaCipher2.writeInt(l, blockBuffer, 4);
    }
}
