/*
 * Declares a byte transform that can return a new array or write into a caller's output array,
 * plus a readiness check.
 */
package app.text;

public interface Transform {
    byte[] processBytes(byte[] input, int off, int len);
    int processInto(byte[] input, int inOff, int inLen, byte[] output, int outOff);
    boolean isReady();
}
