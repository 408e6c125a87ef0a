/*
 * Encrypts or decrypts a buffer in place and produces or checks its authentication tag, following
 * the CCM pattern of a CBC-MAC over the plaintext combined with a counter-based cipher. processCcm
 * first validates the parameters and builds the initial counter block from the nonce. It then sets
 * up two KeyScheduler instances with the same key, one wrapped in a CbcMacEngine and one used for
 * the data transform. Encryption computes the tag first and then processes the tag and the data;
 * decryption processes the stored tag and the data, then recomputes the tag over the result and
 * compares the two.
 */
package app.text;

/**
 * Class to process data using the Counter with CBC-MAC (CCM) mode of
 * operation.
 */
public class CcmCodec extends CipherBase {
  /**
   * Process data using Counter with CBC-MAC (CCM) mode of operation.
   *
   * @param params    The CCM parameter data.
   * @param bb        The buffer to process.
   * @param off       The offset into the buffer where the data to be
   *                  processed begins.
   * @param len       The length of the data to be processed in the buffer.
   * @param encrypt   true to encrypt; false to decrypt.
   *
   * @throws CryptoException  If the parameter data passed is not-valid,
   *     a MAC mismatch occurs, or any errors are encountered during
   *     processing.
   */
  public static void processCcm(CcmParams params, byte[] bb, int off, int len,
      boolean encrypt) throws CryptoException {
    // The nonce must be 7 to 13 bytes long, which leaves q = 15 - nonce length, from 2 to 8 bytes,
    // for the length field.
    if (params.nonce == null || params.nonce.length < 7 ||
        params.nonce.length > 13)
      throw new CryptoException(uead.ⴊ(0, 14, 23));

    if (params.mac == null || params.mac.length != params.macSize)
      throw new CryptoException(uead.ⴊ(14, 23, 39));

    int q = 15 - params.nonce.length;

    // Checks that len fits in q bytes. For q of 4 or more the check is skipped, because a shift of
    // 32 or more would wrap in int. For example, a 13-byte nonce gives q = 2, so len must be below
    // 65536.
    if (q < 4 && len >= (1 << (q * 8)))
      throw new CryptoException(uead.ⴊ(37, 22, 72));

    byte[] ctrData = new byte[16];

    // The flags byte holds q - 1; the bytes after the nonce stay zero.
    ctrData[0] = (byte)((q - 1) & 7);
    System.arraycopy(params.nonce, 0, ctrData, 1, params.nonce.length);

    CipherFactory ctr = new KeyScheduler();

    ctr.setKey(params.key);
    ctr.setIv(ctrData);
    ctr.mode = 6;
    ctr.padding = 1;

    CbcMacEngine cbcMac = new CbcMacEngine(new KeyScheduler(), params.key);

    cbcMac.reset();

    Transform engine;
    // Converts the block size from bits to bytes, e.g. 128 to 16.
    int blockSize = ctr.blockSize / 8;

    if (encrypt) {
      engine = ctr.createEncryptor();

      // The tag is computed over the plaintext before the buffer is overwritten, then run through
      // the engine ahead of the data, the same order the decrypt path uses.
      byte[] mac = computeMac(params, cbcMac, bb, off, len);

      try {
        engine.processInto(mac, 0, mac.length, mac, 0);
      } catch (Exception e) {
        throw new CryptoException(e.toString());
      }

      System.arraycopy(mac, 0, params.mac, 0, params.macSize);

      int pos = off, lim = off + len;

      // The loop stops while more than a full block's worth of bytes remains, so the final block,
      // even a full one, is left to the step below. With len 32 and blockSize 16, bytes 0 to 15
      // are processed here and 16 to 31 below.
      for ( ; pos < lim - blockSize; pos += blockSize) {
        try {
          engine.processInto(bb, pos, mac.length, bb, pos);
        } catch (Exception e) {
          throw new CryptoException(e.toString());
        }
      }

      // Do the last block (partial)
      byte[] inputBytes;
      int blockLen;
      // The tail is zero-padded to a whole block, and only blockLen output bytes are copied back;
      // a len of 0 gives an empty input.
      if ((blockLen = lim - pos) > 0) {
        inputBytes = new byte[blockSize];
        System.arraycopy(bb, pos, inputBytes, 0, blockLen);
      } else
        inputBytes = new byte[0];

      byte[] outputBytes;
      try {
        outputBytes = engine.processBytes(inputBytes, 0, inputBytes.length);
      } catch (Exception e) {
        throw new CryptoException(e.toString());
      }

      System.arraycopy(outputBytes, 0, bb, pos, blockLen);
    } else {
      engine = ctr.createDecryptor();

      byte[] expected = new byte[blockSize];

      try {
        System.arraycopy(params.mac, 0, expected, 0, params.macSize);
        // The stored tag goes through the engine before the data, mirroring the encrypt path.
        engine.processInto(expected, 0, blockSize, expected, 0);

        // processInto returns how many bytes it handled; the rest goes through a zero-padded
        // block, and only the remaining bytes are copied back.
        int pos = engine.processInto(bb, off, len, bb, off) + off;
        int remaining = len - pos + off;
        byte[] temp = new byte[blockSize];
        System.arraycopy(bb, pos, temp, 0, remaining);
        pos -= off;

        System.arraycopy(engine.processBytes(temp, 0, blockSize), 0, bb,
            pos + off, remaining);
      } catch (Exception e) {
        throw new CryptoException(e.toString());
      }

      boolean mismatch = false;
      // The recomputed tag covers the recovered plaintext and must match over all macSize bytes;
      // the loop checks every byte rather than stopping at the first difference.
      byte[] computedMac = computeMac(params, cbcMac, bb, off, len);

      for (int i = 0; i < params.macSize; i++)
        if (computedMac[i] != expected[i])
          mismatch = !mismatch || true;
      if (mismatch)
        throw new CryptoException(uead.ⴊ(59, 31, 61));
    }
  }

  /**
   * Builds the first MAC block from the flags, the nonce and the big-endian message length. It
   * then feeds the length-prefixed associated data, zero-padded to 16 bytes, followed by the
   * message bytes, and returns the engine's mac field.
   */
  public static byte[] computeMac(CcmParams params, CbcMacEngine mac,
      byte[] bb, int off, int len) throws CryptoException {
    byte[] buffer = new byte[16];
    boolean includeAad = (params.associatedData != null) &&
        (params.associatedData.length > 0);

    if (includeAad)
      buffer[0] |= 1 << 6;
    // For example, macSize 8 gives (8 - 2) / 2 = 3, placed in bits 3 to 5 as 0x18; bit 6 marks
    // associated data and bits 0 to 2 hold q - 1.
    buffer[0] |= (byte)(((((params.macSize - 2) / 2) & 7) << 3));

    buffer[0] |= (byte)((15 - params.nonce.length - 1) & 7);
    System.arraycopy(params.nonce, 0, buffer, 1, params.nonce.length);

    int temp = len;
    int count = 1;

    // Writes len big-endian, working backwards from the last byte: len 300 sets byte 15 to 0x2C
    // and byte 14 to 0x01, while len 0 writes nothing.
    while (temp > 0) {
      buffer[16 - count] = (byte)(temp & 0xFF);
      temp >>>= 8;
      count++;
    }

    mac.writeBlock(buffer, 0, 16);

    int offset;
    if (includeAad) {
      offset = 0;

      // Lengths below 0xFF00 take a 2-byte prefix; larger ones take 0xFF 0xFE followed by 4 length
      // bytes.
      if (params.associatedData.length < 0xFF00) {
        mac.update((byte)(params.associatedData.length >> 8));
        mac.update((byte)params.associatedData.length);
        offset += 2;
      } else {
        mac.update((byte)0xFF);
        mac.update((byte)0xFE);
        mac.update((byte)(params.associatedData.length >> 24));
        mac.update((byte)(params.associatedData.length >> 16));
        mac.update((byte)(params.associatedData.length >> 8));
        mac.update((byte)params.associatedData.length);
        offset += 6;
      }

      mac.update(params.associatedData, 0, params.associatedData.length,
          null, 0);
      offset += params.associatedData.length;
      // offset counts the prefix plus the data bytes so that the padding completes a 16-byte
      // block: 10 data bytes give 12, so 4 zero bytes follow.
      offset = offset % 16;

      if (offset != 0)
        for (int i = offset; i != 16; ++i)
          mac.update((byte)0);
    }

    mac.update(bb, off, len);
    return mac.mac;
  }
}
