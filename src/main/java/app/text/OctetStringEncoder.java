/*
 * Element with tag number 3 whose content is written through putChecked under that tag. The
 * one-argument constructor sets the content directly.
 */
package app.text;

public class OctetStringEncoder extends AbstractElement
{
  public OctetStringEncoder()
  {
    this.tagNumber = 3;
  }

  public OctetStringEncoder(byte[] undecoded_buffer) {
    this.tagNumber = 3;
    this.content = undecoded_buffer;
  }

  @Override
  public void writeContent(DataWriter data_writer)
  {
    data_writer.putChecked(this.content, this.tagNumber);
  }
}
