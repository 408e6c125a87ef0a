/*
 * Plain holder of two byte arrays, with no behavior.
 */
package app.text;

public class BytePair
{
  public byte[] secondaryBytes;
  
  public byte[] primaryBytes;
}
