/*
 * Implements block-cipher chaining modes on top of an abstract processBlock that transforms the
 * shared blockBuffer in place, so every mode copies input or register state into blockBuffer,
 * calls processBlock, then reads blockBuffer back. The stream-like modes load iv into the register
 * first and store the final register back into iv, so consecutive calls continue one stream.
 * processBytes checks the length, then takes one of three paths: bypass, the two-block tail path
 * for mode 5, or processChunk. It then strips padding according to variant.
 */
package app.text;

public abstract class CipherModeBase extends BufferedCipherMode {
 public CipherModeBase(byte[] key, int offset, int length, int size, int mode, int padding) {super(key,offset,length,size,mode,padding);}

 /**
  * Requires len to be a whole number of blocks. Each ciphertext block is copied aside before
  * processBlock and XORed with the previous ciphertext held in iv. It then becomes the new iv, so
  * iv carries the chain into the next call.
  */
 @Override
 public void processMode1(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws CryptoException2 {
  // CBC decryption
  while (len > 0) {
   System.arraycopy(src, srcOff, blockBuffer, 0, blockSize);
   processBlock();

   for (int i = 0; i < blockSize; i++) {
    blockBuffer[i] ^= iv[i];
    // Output is written to dst only after this loop, so the ciphertext byte is still intact here
    // even when src and dst overlap.
    iv[i] = src[srcOff++];
   }

   System.arraycopy(blockBuffer, 0, dst, dstOff, blockSize);
   dstOff += blockSize;
   len -= blockSize;
  }
 }

 /**
  * The keystream comes from transforming the register itself, independent of the data. Only the
  * first count bytes of a final partial block are used, e.g. len 20 with blockSize 16 uses 16 and
  * then 4 keystream bytes.
  */
 @Override
 public void processMode3(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws CryptoException2 {
  // OFB mode
  System.arraycopy(iv, 0, blockBuffer, 0, blockSize);

  while (len > 0) {
   processBlock();
   int count = Math.min(len, blockSize);

   for (int i = 0; i < count; i++) {
    dst[dstOff++] = (byte) (src[srcOff++] ^ blockBuffer[i]);
    len--;
   }
  }

  // iv receives the last keystream block, including any bytes that were not consumed.
  System.arraycopy(blockBuffer, 0, iv, 0, blockSize);
 }

 /**
  * Each block encrypts a copy of iv, so iv itself stays the counter. After up to one block is
  * XORed, incrementCounter advances it for the next block, and that carries over to later calls.
  */
 @Override
 public void processMode6(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws CryptoException2 {
  // CTR mode
  while (len > 0) {
   System.arraycopy(iv, 0, blockBuffer, 0, blockSize);
   processBlock();

   int count = len < blockSize ? len : blockSize;

   for (int i = 0; i < count; i++) {
    dst[dstOff++] = (byte) (src[srcOff++] ^ blockBuffer[i]);
   }

   len -= count;
   incrementCounter(iv);
  }
 }

 /**
  * Each step transforms the register and uses only its first byte as keystream. It then shifts the
  * register left by one byte and appends that keystream byte. tmp keeps the pre-transform register
  * because processBlock overwrites blockBuffer.
  */
 @Override
 public void processMode3Wide(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws CryptoException2 {
  // OFB-8 mode
  System.arraycopy(iv, 0, blockBuffer, 0, blockSize);
  byte[] tmp = new byte[blockSize];

  while (len > 0) {
   System.arraycopy(blockBuffer, 0, tmp, 0, blockSize);
   processBlock();

   dst[dstOff++] = (byte) (src[srcOff++] ^ blockBuffer[0]);
   len--;

   // Shift register left by one byte
   blockBuffer[blockSize - 1] = blockBuffer[0];
   System.arraycopy(tmp, 1, blockBuffer, 0, blockSize - 1);
  }

  System.arraycopy(blockBuffer, 0, iv, 0, blockSize);
 }

 /**
  * The register is fed back with ciphertext. Each output byte t is computed before the ciphertext
  * byte replaces blockBuffer[i], and it is stored to dst last, so decryption with src equal to dst
  * still reads the ciphertext.
  */
 @Override
 public void processMode4(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws CryptoException2 {
  // CFB decryption
  System.arraycopy(iv, 0, blockBuffer, 0, blockSize);

  while (len > 0) {
   processBlock();
   int count = Math.min(len, blockSize);

   for (int i = 0; i < count; i++) {
    byte t = (byte) (blockBuffer[i] ^ src[srcOff]);
    blockBuffer[i] = src[srcOff++];
    dst[dstOff++] = t;
    len--;
   }
  }

  System.arraycopy(blockBuffer, 0, iv, 0, blockSize);
 }

 /**
  * Ignores blockSize and mode. When len differs, the buffer is reallocated, so afterwards
  * blockBuffer has length len rather than blockSize.
  */
 @Override
 public void processBypass(byte[] src, int srcOff, int len, byte[] dst, int dstOff)
   throws CryptoException2 {
  // Whole input transformed as a single block
  if (blockBuffer == null || blockBuffer.length != len) {
   blockBuffer = new byte[len];
  }
  System.arraycopy(src, srcOff, blockBuffer, 0, len);
  processBlock();

  System.arraycopy(blockBuffer, 0, dst, dstOff, len);
 }

 /**
  * Uses the same one-byte register shift as the 8-bit output mode, but the appended byte is the
  * incoming ciphertext byte src[srcOff - 1], read after srcOff was advanced.
  */
 @Override
 public void processMode4Wide(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws CryptoException2 {
  // CFB-8 decryption
  System.arraycopy(iv, 0, blockBuffer, 0, blockSize);
  byte[] saved = new byte[blockSize];

  while (len > 0) {
   System.arraycopy(blockBuffer, 0, saved, 0, blockSize);
   processBlock();

   byte t = (byte) (blockBuffer[0] ^ src[srcOff++]);
   dst[dstOff++] = t;
   len--;

   // Shift register: move saved[1..blockSize-1] to [0..blockSize-2]
   System.arraycopy(saved, 1, blockBuffer, 0, blockSize - 1);
   blockBuffer[blockSize - 1] = src[srcOff - 1];
  }

  System.arraycopy(blockBuffer, 0, iv, 0, blockSize);
 }

 /**
  * Requires whole blocks; each block is transformed independently and iv is never touched.
  */
 @Override
 public void processMode2(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws CryptoException2 {
  // ECB mode
  while (len > 0) {
   System.arraycopy(src, srcOff, blockBuffer, 0, blockSize);
   srcOff += blockSize;
   processBlock();

   System.arraycopy(blockBuffer, 0, dst, dstOff, blockSize);
   dstOff += blockSize;
   len -= blockSize;
  }
 }

 /**
  * Implementations transform blockBuffer in place; every mode above relies on that.
  */
 public abstract void processBlock() throws CryptoException2;
 /**
  * Does nothing here.
  */
 public void setIv(byte[] key, byte[] ivBytes, byte[] extra, int length) {}
 
 /**
  * Any exception, checked or not, leaves through rethrow with its type unchanged, although this
  * method declares none.
  */
 @Override
 public byte[] processBytes(byte[] cipher, int ofs, int len) {
  try {
  // Rejects ranges that run past the array end, e.g. ofs 10 and len 8 on a 16-byte array.
  if (ofs + len > cipher.length)
   throw new Exception(MessageTable.decode(390, 58, 95));

  if (passThrough) {
   byte[] result = new byte[len];
   this.processBypass(cipher, ofs, len, result, 0);
   return result;
  }

  // The first pending block is decrypted using the partial final block, zero-filled, as iv. Its
  // leading bytes are the final plaintext, and its trailing bytes complete the partial block,
  // which is then decrypted with the saved iv. With blockSize 16 and pendingLength 21: tail is 5
  // and scrambled takes 5 pending bytes plus unscrambled[5..15]. The output is p bytes, then 16
  // bytes, then 5 bytes.
  if (mode == 5) {
   // Last two blocks, the final one possibly partial
   byte[] result = new byte[pendingLength + len];
   int p = processPending(cipher, ofs, len, result, 0);
   if (pendingLength <= blockSize)
    throw new Exception(MessageTable.decode(334, 56, 79));
   byte[] ivSaved = new byte[blockSize];
   System.arraycopy(iv, 0, ivSaved, 0, blockSize);
   System.arraycopy(pendingBuffer, blockSize, iv, 0, pendingLength
     - blockSize);
   for (int i = pendingLength - blockSize; i < blockSize; i++)
    iv[i] = 0;
   byte[] unscrambled = new byte[blockSize];
   processMode1(pendingBuffer, 0, blockSize, unscrambled, 0);

   // The first processMode1 call replaced iv with the first pending block, so iv must be restored
   // before the second call.
   System.arraycopy(ivSaved, 0, iv, 0, blockSize);
   byte[] scrambled = new byte[blockSize];
   System.arraycopy(pendingBuffer, blockSize, scrambled, 0, pendingLength
     - blockSize);
   int tail = pendingLength - blockSize;
   System.arraycopy(unscrambled, tail, scrambled, tail, blockSize * 2
     - pendingLength);
   byte[] descrambled = new byte[blockSize];
   processMode1(scrambled, 0, blockSize, descrambled, 0);

   cipher = new byte[pendingLength + p];
   System.arraycopy(result, 0, cipher, 0, p);
   System.arraycopy(descrambled, 0, cipher, p, blockSize);
   System.arraycopy(unscrambled, 0, cipher, p + blockSize,
     pendingLength - blockSize);
   return cipher;
  }

  // Only the stream-like combinations accept a trailing partial block; e.g. mode 2 with blockSize
  // 8 and len 12 throws.
  if (mode != 3 && !(mode == 4 && variant == 1) && !(mode == 6 && variant == 1)
    && (len % blockSize) != 0)
   throw new Exception(MessageTable.decode(448, 44, 28));

  byte[] result = new byte[len];
  processChunk(cipher, ofs, len, result, 0);
  cipher = result;

  // Mode 3 output carries no padding and is returned as produced.
  if (mode == 3)
   return cipher;

  int padLen = 0;

  // Determine the amount of bytes used for padding

  if (variant == 3) {
   // Variant 3 strips every trailing zero byte, so a result that is all zeros becomes empty.
   while (len > padLen && result[len - 1 - padLen] == 0)
    padLen++;
  }
  else if (variant == 2 || variant == 4 || variant == 5) {
   // The last byte is signed, so values of 128 or more become negative and fail the range check
   // below; a last byte of 4 strips four bytes.
   padLen = result[len - 1];
  }


  if (padLen < 0 || padLen > len) {
   throw new CryptoException(MessageTable.decode(492, 69, 51));
  }

  // Create a buffer without padding bytes
  if (padLen > 0) {
   result = new byte[len - padLen];
   System.arraycopy(cipher, 0, result, 0, len - padLen);
  }

  return result;
  }
  catch(Throwable ex) {
      throw rethrow(ex);
  }
 }

 /**
  * T is inferred as an unchecked type at the call site and the cast is erased at runtime, so the
  * original Throwable is thrown without wrapping.
  */
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
  throw (T) thrown;
 }
}
