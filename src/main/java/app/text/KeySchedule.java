/*
 * Exposes the CAST-128 key schedule and single-block step under this catalogue entry and hands
 * both to KeySetupUtils; the round count expandKey returns is the one refreshKey takes.
 */
package app.text;

/** CAST-128 catalogue entry; its engine's schedule and block encryption (see KeySetupUtils). */
public class KeySchedule extends Cipher128Spec {
    public static int expandKey(byte[] key, int[] maskKeys, byte[] rotateKeys) {
        return KeySetupUtils.setupKey(key, maskKeys, rotateKeys);
    }

    public static void refreshKey(byte[] b, int[] maskKeys, byte[] rotateKeys, int rounds) {
        KeySetupUtils.decryptBlock(b, maskKeys, rotateKeys, rounds);
    }
}
