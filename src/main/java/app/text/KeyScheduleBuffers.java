/*
 * Holder for two 16-int word arrays, a left one and a right one.
 */
package app.text;

public class KeyScheduleBuffers { public int[] leftWords = new int[16]; public int[] rightWords = new int[16]; }
