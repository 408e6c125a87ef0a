/*
 * Holds a single public long field, byteCount, that callers read and write directly.
 */
package app.text;

public class ByteCounter {
   public long byteCount;
}
