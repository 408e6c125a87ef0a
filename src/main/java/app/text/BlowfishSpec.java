package app.text;

public class BlowfishSpec extends CipherSpecBase2
{
  public BlowfishSpec()
  {
    // Key sizes run in steps of 1 bit; the minimum drops to 32 bits when export restriction is
    // set.
    keySizes = new KeySizeRange[] { new KeySizeRange(ProviderConfig.exportRestricted ? 32 : 112, 448, 1) };
    blockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    ivBits = 64;
    feedbackBits = 64;
    keyBits = 128;
    mode = 1;
    padding = 1;
  }
  
  @Override
  public Transform createEngine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    return new BlowfishEngine(paramArrayOfByte1, paramArrayOfByte2, mode, padding, feedbackBits);
  }
  
  @Override
  public void setKey(byte[] paramArrayOfByte)
  {
    super.setKey(paramArrayOfByte);
  }
  
  @Override
  public void initKey()
  {
    // Draws a random key of keyBits / 8 bytes, for example 16 bytes for 128 bits.
    super.setKey(IntUtil.randomBytes(keyBits / 8));
  }
  
  @Override
  public void initIv() {
    setIv(IntUtil.randomBytes(ivBits / 8));
  }
  
  @Override
  public Transform createCbcEngine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    // The CBC path builds a different engine class than createEngine.
    return new TwofishEngine(paramArrayOfByte1, paramArrayOfByte2, mode, padding, feedbackBits);
  }
}
