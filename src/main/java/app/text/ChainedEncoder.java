/*
 * Encodes one nested element under its own tag. parse reads this element's header through
 * super.parse and hands the rest of the buffer to nextEncoder. When no nested element is set,
 * parse creates a plain AbstractElement and encodeWith uses the caller's fallback. writeContent
 * encodes the nested element into a fresh writer and emits that block under tagNumber.
 */
package app.text;

public class ChainedEncoder extends AbstractElement
{
  public AbstractElement nextEncoder;

  public ChainedEncoder(int tag)
  {
    this.nextEncoder = null;
    this.tagNumber = tag;
  }

  /**
   * Returns the offset unchanged because nextEncoder consumes the content inside parse and
   * encodeWith.
   */
  @Override
  public int readContent(byte[] undecoded_buffer, int undecoded_buffer_offset) {
    return undecoded_buffer_offset;
  }

  @Override
  public int parse(byte[] undecoded_buffer, int undecoded_buffer_offset) {
    if (this.complete) {
      return undecoded_buffer_offset;
    }
    int pos =
        super.parse(
            undecoded_buffer, undecoded_buffer_offset);

    if (this.nextEncoder == null)
      this.nextEncoder = new AbstractElement();

    pos =
        this.nextEncoder.parse(
            undecoded_buffer, pos);

    // While the nested element is incomplete, the position it reached is returned and
    // end-of-contents is left unread.
    if (!this.nextEncoder.complete) {
      return pos;
    }
    return skipEndOfContents(undecoded_buffer, pos);
  }

  /**
   * Unlike parse, this does not return early when complete is already set.
   */
  public int encodeWith(byte[] undecoded_buffer, int undecoded_buffer_offset, AbstractElement fallback)
  {
    int pos =
        super.parse(
            undecoded_buffer, undecoded_buffer_offset);

    if (this.nextEncoder == null) {
      this.nextEncoder = fallback;
    }
    pos =
        this.nextEncoder.parse(
            undecoded_buffer, pos);

    if (!this.nextEncoder.complete) {
      return pos;
    }
    return skipEndOfContents(undecoded_buffer, pos);
  }

  @Override
  public void writeContent(DataWriter data_writer)
  {
    DataWriter inner = new DataWriter();

    // nextEncoder must be set by now; a null value throws NullPointerException here.
    this.nextEncoder.writeContent(inner);

    inner.wrapTag = this.tagNumber;
    data_writer.appendEncoded(inner.toEncodedBlock());
  }
}
