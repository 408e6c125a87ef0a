/*
 * Wraps a JCA Mac for the algorithm name passed in, using a provider name from IntStrings. setKey
 * stores a SecretKeySpec, and the first update after construction or doFinal initialises the Mac
 * with it. While inUse is set, setKey is refused until doFinal clears the flag. Exceptions are
 * rethrown unchecked through sneakyThrow.
 */
package app.text;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacEngine extends CipherEngine2
{
  public Mac mac = null;
  public Key key = null;
  public String algorithm;
  public boolean inUse;
  
  public HmacEngine(String name)
  {
    algorithm = name;
    inUse = false;
    int bitLength;
    if (!ByteUtil.isEmpty(name)) {
      // Suffixes are tested in order and the first match sets the bit length. A name matching none
      // of them, or an empty name, gives -1.
      if (name.endsWith(IntStrings.decode(101, 4, 103))) {
        bitLength = 160;
      } else if (name.endsWith(IntStrings.decode(105, 6, 37))) {
        bitLength = 256;
      } else if (name.endsWith(IntStrings.decode(111, 6, 60))) {
        bitLength = 224;
      } else if (name.endsWith(IntStrings.decode(117, 6, 76))) {
        bitLength = 384;
      } else if (name.endsWith(IntStrings.decode(123, 6, 102))) {
        bitLength = 512;
      } else if (name.endsWith(IntStrings.decode(129, 3, 26))) {
        bitLength = 128;
      } else {
        bitLength = -1;
      }
    } else {
      bitLength = -1;
    }
    bufferLength = bitLength;
    initMac();
  }
  
  @Override
  public void initMac()
  {
    try
    {
      try
      {
        // An unknown algorithm or provider surfaces as a CryptoException carrying the library's
        // message.
        mac = Mac.getInstance(algorithm, IntStrings.decode(95, 6, 4));
      }
      catch (Exception e) {
        throw new CryptoException(e.getMessage());
      }
      // Clearing the flag makes the next update initialise the new Mac with the stored key.
      inUse = false;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  @Override
  public void setKey(byte[] keyBytes)
  {
    try
    {
      if (inUse) {
        throw new CryptoException(IntStrings.decode(57, 38, 122));
      }
      // SecretKeySpec throws IllegalArgumentException for a null or empty key, which propagates
      // unchanged.
      key = new SecretKeySpec(keyBytes, algorithm);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  @Override
  public void update(byte[] input, int offset, int length)
  {
    try
    {
      if (!inUse) {
        // The flag is raised before init, so a failing init still leaves it set.
        inUse = true;
        try {
          mac.init(key);
        }
        catch (Exception e) {
          throw new CryptoException(e.getMessage());
        }
      }
      mac.update(input, offset, length);
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  @Override
  public byte[] doFinal()
  {
    // The next update re-runs init, picking up any key set after this call.
    inUse = false;
    return mac.doFinal();
  }
  
  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast is unchecked through erasure, so the original throwable leaves as is. The return
    // type lets callers write "throw sneakyThrow(...)".
    throw (T) thrown;
  }
}
