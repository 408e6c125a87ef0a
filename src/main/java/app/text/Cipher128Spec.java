/*
 * Factory settings for a cipher with 64-bit blocks and a 128-bit default key; mode and padding
 * default to 1. Random keys and IVs come from IntUtil, and encryptor and decryptor are built from
 * different engine classes.
 */
package app.text;

public class Cipher128Spec extends CipherFactory
{
  public Cipher128Spec()
  {
    // The first bound is 40 under exportRestricted and 112 otherwise; 128 is the other bound.
    keySizes = new KeySizeRange[] { new KeySizeRange(ProviderConfig.exportRestricted ? 40 : 112, 128, 8) };
    blockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    blockSize = 64;
    feedbackSize = 64;
    keySize = 128;
    mode = 1;
    padding = 1;
  }
  
  @Override
  public Transform createEncryptor(byte[] key, byte[] iv)
  {
    return new BlockCipherModeEngine(key, iv, mode, padding, feedbackSize);
  }
  
  @Override
  public void setKey(byte[] key)
  {
    super.setKey(key);
  }
  
  @Override
  public void generateKey()
  {
    // keySize / 8 gives 16 random bytes for the default 128 bits.
    super.setKey(IntUtil.randomBytes(keySize / 8));
  }
  
  @Override
  public void generateIv() {
    // blockSize / 8 gives an 8-byte IV.
    setIv(IntUtil.randomBytes(blockSize / 8));
  }
  
  @Override
  public Transform createDecryptor(byte[] key, byte[] iv)
  {
    // CBC mode uses Rc6Engine rather than the engine from createEncryptor.
    return new Rc6Engine(key, iv, mode, padding, feedbackSize);
  }
}
