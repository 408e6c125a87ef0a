/*
 * Runs a block transform over byte arrays in several chaining and streaming ways, all built on the
 * abstract stepFeedback, which changes blockBuffer in place. Modes 1, 3 and 4 and their wide forms
 * start from iv and write the final register back to iv, so consecutive calls continue. Mode 6
 * keeps offset and a counter in iv instead. processBytes checks bounds, takes the pass-through or
 * mode 5 path, and otherwise pads by variant before handing the buffer to processChunk.
 */
package app.text;

public abstract class FeedbackMode extends BufferedCipherMode
{
  public FeedbackMode(byte[] raw_bytes, int start, int index, int predicate,
                      int social, int port)
  {
    super(raw_bytes, start, index, predicate, social, port);
  }

  @Override
  public void processMode1(byte[] raw_bytes, int start, int index,
                           byte[] atts, int port)
    throws CryptoException2
  {
    // blockBuffer carries the previous output, or iv at first, and each input block is XORed into
    // it before the transform. Every pass consumes a whole block, so index should be a multiple of
    // blockSize.
    System.arraycopy(this.iv, 0, this.blockBuffer, 0, this.blockSize);

    int remaining = index;
    int step;
    for (; remaining > 0; remaining -= step)
    {
      for (int j = 0; j < this.blockSize; ++start)
        blockBuffer[j++] ^= raw_bytes[start];
      stepFeedback();
      System.arraycopy(this.blockBuffer, 0, atts, port, this.blockSize);
      step = this.blockSize;
      port += step;
    }
    System.arraycopy(this.blockBuffer, 0, this.iv, 0, this.blockSize);
  }

  @Override
  public void processMode2(byte[] raw_bytes, int start, int index,
                           byte[] atts, int port)
    throws CryptoException2
  {
    // Blocks are transformed independently with no iv and nothing carried between them.
    int remaining = index;
    int step;
    for (; remaining > 0; remaining -= step)
    {
      System.arraycopy(raw_bytes, start, this.blockBuffer, 0, this.blockSize);
      start += this.blockSize;

      stepFeedback();
      System.arraycopy(this.blockBuffer, 0, atts, port, this.blockSize);
      step = this.blockSize;
      port += step;
    }
  }

  @Override
  public void processMode3(byte[] raw_bytes, int start, int index,
                           byte[] atts, int port)
    throws CryptoException2
  {
    // The transformed register is never mixed with input, so the keystream depends only on iv.
    // Example with blockSize 16 and index 20: two transforms, using 16 and then 4 bytes.
    System.arraycopy(this.iv, 0, this.blockBuffer, 0, this.blockSize);

    int remaining = index;
    while (remaining > 0)
    {
      stepFeedback();
      int count = Math.min(remaining, this.blockSize);
      for (int j = 0; j < count; --remaining)
      {
        atts[port] = (byte)(blockBuffer[j++] ^ raw_bytes[start]);

        ++port;

        ++start;
      }
    }
    System.arraycopy(this.blockBuffer, 0, this.iv, 0, this.blockSize);
  }

  @Override
  public void processMode3Wide(byte[] raw_bytes, int start, int index,
                               byte[] atts, int port)
    throws CryptoException2
  {
    // One transform per byte: only blockBuffer[0] is used, then the register shifts left one byte
    // with that transformed byte appended. With blockSize 8, r0..r7 becomes r1..r7 followed by the
    // new byte.
    System.arraycopy(this.iv, 0, this.blockBuffer, 0, this.blockSize);
    byte[] saved = new byte[this.blockSize];

    int remaining = index;
    while (remaining > 0)
    {
      System.arraycopy(this.blockBuffer, 0, saved, 0, this.blockSize);
      stepFeedback();

      atts[port] = (byte)(blockBuffer[0] ^ raw_bytes[start]);
      --remaining;

      // The last slot is filled before the shift because the copy below overwrites blockBuffer[0]
      // but never touches the last slot.
      this.blockBuffer[this.blockSize - 1] = this.blockBuffer[0];

      System.arraycopy(saved, 1, this.blockBuffer, 0, this.blockSize - 1);

      ++port;

      ++start;
    }
    System.arraycopy(this.blockBuffer, 0, this.iv, 0, this.blockSize);
  }

  @Override
  public void processMode4(byte[] raw_bytes, int start, int index,
                           byte[] atts, int port)
    throws CryptoException2
  {
    System.arraycopy(this.iv, 0, this.blockBuffer, 0, this.blockSize);

    int remaining = index;
    while (remaining > 0)
    {
      stepFeedback();
      int count = Math.min(remaining, this.blockSize);
      for (int j = 0; j < count; --remaining)
      {
        // The left index is evaluated before j++ on the right, so both refer to the same slot. The
        // register therefore holds output bytes for the next transform.
        atts[port] =
            (blockBuffer[j] = (byte)(blockBuffer[j++] ^ raw_bytes[start]));

        ++port;

        ++start;
      }
    }
    System.arraycopy(this.blockBuffer, 0, this.iv, 0, this.blockSize);
  }

  @Override
  public void processMode4Wide(byte[] raw_bytes, int start, int index,
                               byte[] atts, int port)
    throws CryptoException2
  {
    System.arraycopy(this.iv, 0, this.blockBuffer, 0, this.blockSize);
    byte[] saved = new byte[this.blockSize];

    int remaining = index;
    while (remaining > 0)
    {
      System.arraycopy(this.blockBuffer, 0, saved, 0, this.blockSize);
      stepFeedback();

      // Here the appended byte is the output byte, so output feeds back into the register.
      this.blockBuffer[0] ^= raw_bytes[start];
      this.blockBuffer[(this.blockSize - 1)] = this.blockBuffer[0];

      --remaining;

      atts[port] = this.blockBuffer[0];

      System.arraycopy(saved, 1, this.blockBuffer, 0, this.blockSize - 1);

      ++port;

      ++start;
    }
    System.arraycopy(this.blockBuffer, 0, this.iv, 0, this.blockSize);
  }

  @Override
  public void processMode6(byte[] raw_bytes, int start, int index,
                           byte[] atts, int port)
    throws CryptoException2
  {
    int remaining = index;
    while (remaining > 0)
    {
      // offset keeps the position inside the current keystream block across calls, so blockBuffer
      // must not change between them.
      if (this.offset == 0)
      {
        System.arraycopy(this.iv, 0, this.blockBuffer, 0, this.blockSize);
        stepFeedback();
      }
      int pos = this.offset;
      int count = this.blockSize - this.offset;
      // Example with blockSize 16: 20 bytes from offset 0 use a full block, advance iv and reset
      // offset. They then use 4 bytes of the next block, leaving offset 4.
      if (count > remaining)
      {
        count = remaining;
        this.offset += count;
      }
      else
      {
        incrementCounter(this.iv);
        this.offset = 0;
      }
      int limit = pos + count;
      while (pos < limit)
      {
        atts[port] = (byte)(blockBuffer[pos++] ^ raw_bytes[start]);

        ++port;

        ++start;
      }
      remaining -= count;
    }
  }

  @Override
  public void processBypass(byte[] raw_bytes, int start, int index,
                            byte[] atts, int port)
    throws CryptoException2
  {
    if ((this.blockBuffer == null) || (this.blockBuffer.length != index))
    {
      this.blockBuffer = new byte[index];
    }
    System.arraycopy(raw_bytes, start, this.blockBuffer, 0, index);

    stepFeedback();

    System.arraycopy(this.blockBuffer, 0, atts, port, index);
  }

  @Override
  public byte[] processBytes(byte[] raw_bytes, int start, int end)
  {
    try
    {
      // end is a byte count from start, not an end index.
      if ((start + end > raw_bytes.length))
      {
        throw new Exception(StringTable.lookupAlt(183, 58, 114));
      }
      if (this.passThrough)
      {
        byte[] output = new byte[end];
        processBypass(raw_bytes, start, end, output, 0);
        return output;
      }
      else if (this.mode == 5)
      {
        byte[] pendingOut =
            new byte[this.pendingLength + end];

        int written =
            processPending(raw_bytes, start, end, pendingOut, 0);
        // Needs more than one buffered block; with pendingLength at or below blockSize the call
        // fails.
        if (this.pendingLength > this.blockSize)
        {
          byte[] lastBlock =
              new byte[this.blockSize];
          // The two final blocks are chained and emitted swapped, with the later one truncated.
          // Example with blockSize 16 and pendingLength 20: lastBlock comes from bytes 0–15, and
          // prevBlock from bytes 16–31 after bytes 20–31 are zeroed. The result is the written
          // bytes, all 16 of prevBlock, then 4 bytes of lastBlock.
          processMode1(this.pendingBuffer, 0, this.blockSize, lastBlock, 0);
          int k;
          for (k = this.pendingLength; k < this.pendingBuffer.length; ++k)
            this.pendingBuffer[k] = 0;
          int size = this.blockSize;
          byte[] prevBlock = new byte[this.blockSize];
          processMode1(this.pendingBuffer, size, this.blockSize, prevBlock, 0);

          k = this.pendingLength;
          k += written;
          byte[] result = new byte[k];
          System.arraycopy(pendingOut, 0, result, 0, written);
          System.arraycopy(prevBlock, 0, result, written, size);
          System.arraycopy(lastBlock, 0, result, written + size,
                           this.pendingLength - this.blockSize);
          return result;
        }
        throw new Exception(StringTable.lookupAlt(129, 54, 8));
      }
      int rest = end % this.blockSize;
      // Variant 1 adds no padding, so only modes 3, 4 and 6 accept a short tail.
      if ((this.mode != 3) && (rest > 0) && (this.variant == 1) &&
          (this.mode != 4) && (this.mode != 6))
      {
        throw new Exception(StringTable.lookupAlt(241, 70, 49));
      }
      // rest is below blockSize, so an aligned input gets a whole pad block. With blockSize 8, end
      // 13 pads to 16 and end 16 pads to 24.
      if ((this.mode != 3) && (this.variant != 1) && (this.blockSize - rest > 0))
      {
        int padLength = this.blockSize - rest;
        int paddedLength = end + padLength;
        byte[] padded = new byte[paddedLength];
        System.arraycopy(raw_bytes, start, padded, 0, end);
        byte padByte = 0;
        if (this.variant == 2)
          padByte = (byte)padLength;

        else if (this.variant == 4)
          padByte = (byte)padLength;

        else if (this.variant == 5)
          padByte = (byte)padLength;
        byte[] randomPad = (byte[])null;
        if (this.variant == 5)
        {
          if (!ProviderConfig.enabled)
          {
            throw new CryptoException(702, StringTable.lookupAlt(311, 23, 95));
          }

          randomPad = IntUtil.randomBytes(this.blockSize);
        }
        // The last pad byte is always padByte. Earlier ones are zero for variant 4, random for
        // variant 5 and padByte otherwise; padByte is 0 outside variants 2, 4 and 5.
        for (int k = end; k < paddedLength; ++k)
        {
          byte fill = padByte;
          if (k < paddedLength - 1)
          {
            if (this.variant == 4)
              fill = 0;

            if (this.variant == 5)
              fill = randomPad[(k % this.blockSize)];
          }
          padded[k] = fill;
        }

        end = paddedLength;
        start = 0;

        raw_bytes = padded;
      }

      byte[] output = new byte[end];
      processChunk(raw_bytes, start, end, output, 0);

      return output;
    }
    catch (Throwable throwable)
    {
      // rethrow throws the original throwable unchanged through an unchecked generic cast. The
      // throw keyword only marks the statement as ending for the compiler.
      throw rethrow(throwable);
    }
  }

  public void prepare(byte[] raw_bytes, byte[] div_args, int icon)
  {
  }

  public abstract void stepFeedback()
    throws CryptoException2;

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)throws T
  {
    throw (T)throwable;
  }
}
