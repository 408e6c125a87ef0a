/*
 * Runs DesKeyUtils.crypt three times in place on b, the middle pass with k2's schedule reversed.
 */
package app.text;

/** DES-EDE on one block with three encryption schedules: encrypt, decrypt, encrypt. */
public class TripleDes {
    public static void processBlock(byte[] b, int[] k1, int[] k2, int[] k3) {
        DesKeyUtils.crypt(b, k1);
        DesKeyUtils.crypt(b, DesKeyUtils.reversed(k2));
        DesKeyUtils.crypt(b, k3);
    }
}
