/*
 * Int array holder with 16 initial slots; size counts the entries in use.
 */
package app.text;

public class IntVector {
   public int[] values = new int[16];
   public int capacity = 16;
   public int size = 0;
}
