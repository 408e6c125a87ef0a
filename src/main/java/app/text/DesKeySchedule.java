/*
 * Forwards to DesKeyUtils.setKey, which fills the first 32 table entries.
 */
package app.text;

/** DES encryption schedule for the 8 key bytes at off (see DesKeyUtils). */
public class DesKeySchedule {
    public static void generate(byte[] key, int off, int[] table) {
        DesKeyUtils.setKey(key, off, table);
    }
}
