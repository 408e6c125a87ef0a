package app.text;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC engine whose digest size is taken from the suffix of the algorithm name; the key is bound
 * lazily on the first update.
 */
public class HmacEngine extends CipherEngine2
{
  public Mac mac = null;
  public Key key = null;
  public String algorithm;
  public boolean inUse;
  
  public HmacEngine(String paramString)
  {
    algorithm = paramString;
    inUse = false;
    // Unrecognised or empty names leave the bit length at -1.
    int i;
    if (!ByteUtil.isEmpty(paramString)) {
      if (paramString.endsWith(IntStrings.decode(101, 4, 103))) {
        i = 160;
      } else if (paramString.endsWith(IntStrings.decode(105, 6, 37))) {
        i = 256;
      } else if (paramString.endsWith(IntStrings.decode(111, 6, 60))) {
        i = 224;
      } else if (paramString.endsWith(IntStrings.decode(117, 6, 76))) {
        i = 384;
      } else if (paramString.endsWith(IntStrings.decode(123, 6, 102))) {
        i = 512;
      } else if (paramString.endsWith(IntStrings.decode(129, 3, 26))) {
        i = 128;
      } else {
        i = -1;
      }
    } else {
      i = -1;
    }
    bufferLength = i;
    initMac();
  }
  
  @Override
  public void initMac()
  {
    try
    {
      try
      {
        // Fails with a CryptoException when the named provider lacks the algorithm.
        mac = Mac.getInstance(algorithm, IntStrings.decode(95, 6, 4));
      }
      catch (Exception localException1) {
        throw new CryptoException(localException1.getMessage());
      }
      inUse = false;
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  @Override
  public void setKey(byte[] paramArrayOfByte)
  {
    try
    {
      // The key cannot change between the first update and doFinal.
      if (inUse) {
        throw new CryptoException(IntStrings.decode(57, 38, 122));
      }
      key = new SecretKeySpec(paramArrayOfByte, algorithm);
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  @Override
  public void update(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    try
    {
      // Binding the key here lets setKey run any number of times before data arrives.
      if (!inUse) {
        inUse = true;
        try {
          mac.init(key);
        }
        catch (Exception localException2) {
          throw new CryptoException(localException2.getMessage());
        }
      }
      mac.update(paramArrayOfByte, paramInt1, paramInt2);
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  @Override
  public byte[] doFinal()
  {
    // Clearing the flag allows a new key after each finished MAC.
    inUse = false;
    return mac.doFinal();
  }
  
  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
