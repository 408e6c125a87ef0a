package app.text;

/**
 * Two unrelated byte arrays, either of which may be null.
 */
public class BytePair
{
  public byte[] first;
  
  public byte[] second;
}
