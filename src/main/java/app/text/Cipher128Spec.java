package app.text;

public class Cipher128Spec extends CipherSpecBase2
{
  public Cipher128Spec()
  {
    // Key sizes step by 8 bits from 112 (or 40 under export restriction) up to 128.
    keySizes = new KeySizeRange[] { new KeySizeRange(ProviderConfig.exportRestricted ? 40 : 112, 128, 8) };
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
    return new BlockCipherModeEngine(paramArrayOfByte1, paramArrayOfByte2, mode, padding, feedbackBits);
  }
  
  @Override
  public void setKey(byte[] paramArrayOfByte)
  {
    super.setKey(paramArrayOfByte);
  }
  
  @Override
  public void initKey()
  {
    super.setKey(IntUtil.randomBytes(keyBits / 8));
  }
  
  @Override
  public void initIv() {
    setIv(IntUtil.randomBytes(ivBits / 8));
  }
  
  @Override
  public Transform createCbcEngine(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    // CBC mode uses Rc6Engine rather than the engine from createEngine.
    return new Rc6Engine(paramArrayOfByte1, paramArrayOfByte2, mode, padding, feedbackBits);
  }
}
