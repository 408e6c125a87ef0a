/*
 * Element with tag 48 made of two BaseElements. readContent parses them in order and returns the
 * position reached as soon as either is incomplete, skipping end-of-contents only after both
 * finish. writeContent encodes both into one inner writer emitted under tagNumber.
 */
package app.text;

public class TwoPartEncoder extends AbstractElement
{
  public BaseElement first;
  public BaseElement second;

  public TwoPartEncoder()
  {
    this.first = new BaseElement();

    this.second = new BaseElement();

    this.tagNumber = 48;
  }

  @Override
  public int readContent(byte[] buffer, int body_idx)
  {
    int rvTotalRemaining = this.first.parse(buffer, body_idx);

    if (!this.first.complete)
    {
      return rvTotalRemaining;
    }
    rvTotalRemaining = this.second.parse(buffer, rvTotalRemaining);

    if (!this.second.complete)
    {
      return rvTotalRemaining;
    }
    return skipEndOfContents(buffer, rvTotalRemaining);
  }

  @Override
  public void writeContent(DataWriter data_writer)
  {
    DataWriter inner = new DataWriter();

    this.first.writeContent(inner);
    this.second.writeContent(inner);

    inner.wrapTag = this.tagNumber;
    data_writer.appendEncoded(inner.toEncodedBlock());
  }
}
