/*
 * Plain mutable record of public fields with no behavior beyond clone, which delegates to
 * CryptoBase.
 */
package app.text;

import java.util.Vector;

public class OutlineNode extends CryptoBase
{
  public Vector attributes = new Vector();
  public Vector children = new Vector();
  public String title = "";
  public String label = "";
  public int level = 0;
  public int count = 0;
  public long position = 0L;
  public long limit = 0L;
  public long offset;
  public long length;
  public byte[] data;
  public byte[] header = Constants.EMPTY_BYTES;
  /**
   * Starts as the same array object as header, not a copy.
   */
  public byte[] padding = this.header;
  public boolean mark = false;

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
