/*
 * Provides big-endian int conversion and an in-place transform of an 8-byte block, treated as two
 * words, under a four-word key.
 */
package app.text;

public class XteaCipher2 extends CipherSuiteSpec {
 public static int readInt(byte[] data, int off) {
  // Masking each shifted byte stops sign extension; e.g. byte 0x80 at off+3 would otherwise fill
  // the upper bits with ones.
  int v = data[off] << 24 & 0xFF000000;
  v |= data[off + 1] << 16 & 0x00FF0000;
  v |= data[off + 2] << 8 & 0x0000FF00;
  v |= data[off + 3] & 0x000000FF;
  return v;
 }

 public static void writeInt(int v, byte[] data, int off) {
  data[off++] = (byte) (v >>> 24);
  data[off++] = (byte) (v >>> 16);
  data[off++] = (byte) (v >>> 8);
  data[off] = (byte) (v);
 }

 /**
  * Reads the first 16 bytes of data as four big-endian key words.
  */
 public static void readKey(byte[] data, int[] buf) {
  for (int i = 0; i < 4; i++) {
   buf[i] = readInt(data, i * 4);
  }
 }

 /**
  * Each round adds delta to sum, then updates v0 from v1 using key[0] and key[1], and v1 from the
  * new v0 using key[2] and key[3]. Overflow wraps as Java int arithmetic.
  */
 public static void transform(byte[] data, int[] key, int rounds) {
  int r, v0, v1, sum = 0, delta = 0x9E3779B9;
  v0 = readInt(data, 0);
  v1 = readInt(data, 4);

  for (r = 0; r < rounds; r++) {
   sum += delta;
   v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
   v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
  }

  writeInt(v0, data, 0);
  writeInt(v1, data, 4);
 }
}
