/*
 * Groups five 16-element int arrays, allocated once per instance and starting at zero.
 */
package app.text;

public class WorkBlocks {
    public int[] keys;
    public int[] left;
    public int[] right;
    public int[] temp;
    public int[] result;

    public WorkBlocks() {
        keys = new int[16];
        left = new int[16];
        right = new int[16];
        temp = new int[16];
        result = new int[16];
    }
}
