/*
 * Element with tag 48 holding an object identifier, content whose type that identifier selects,
 * and an optional trailing SET. readContent returns the offset reached when the identifier or the
 * content is not yet complete, and throws code 224 for an unknown identifier. writeContent
 * rebuilds the identifier, the content and the trailer if present, wrapped in tagNumber.
 */
package app.text;

public class PemBlockCipher extends AbstractElement
{
  public ObjectIdentifier reader = new ObjectIdentifier();
  
  public ChainedEncoder buffer = new ChainedEncoder(160);
  
  public TaggedSequence trailer = new TaggedSequence();
  
  /**
   * Makes the trailer decision only once, from the first byte after the content.
   */
  public boolean firstByteRead = false;
  
  public PemBlockCipher()
  {
    tagNumber = 48;
  }
  
  @Override
  public int readContent(byte[] data, int offset)
  {
    offset = reader.parse(data, offset);
    if (!reader.complete) { return offset;
    }
    // The three known identifiers select ChainedHashEngine, OctetStringElement or SecondFlagCoder
    // as the content handler for buffer.
    if (reader.oidText.equals(Labels.HASH_CHAIN)) {
      offset = buffer.encodeWith(data, offset, new ChainedHashEngine());
      if (!buffer.complete) { return offset;
      }
    }
    else if (reader.oidText.equals(Labels.OCTET_STRING)) {
      offset = buffer.encodeWith(data, offset, new OctetStringElement());
      if (!buffer.complete) { return offset;
      }
    }
    else if (reader.oidText.equals(Labels.SECRET_BAG)) {
      offset = buffer.encodeWith(data, offset, new SecondFlagCoder());
      if (!buffer.complete) { return offset;
      }
    } else {
      // Unknown content types are rejected.
      throw new CryptoException(224, IntStrings.formatInts13(76, 44, 109) + reader.oidText);
    }
    
    if (offset < data.length) {
      if (!firstByteRead) {
        firstByteRead = true;
        // A SET tag (0x31) marks an optional trailing element.
        if ((data[offset] & 0xFF) == 49) trailer.definiteLength = true; else {
          trailer.definiteLength = false;
        }
      }
      // When no trailer is flagged, the byte is left for skipEndOfContents.
      if (trailer.definiteLength) {
        offset = trailer.parse(data, offset);
      }
    }
    return skipEndOfContents(data, offset);
  }
  
  @Override
  public void writeContent(DataWriter writer)
  {
    DataWriter inner = new DataWriter();
    inner.putOid(reader.oidText);
    buffer.writeContent(inner);
    if (trailer.definiteLength) {
      // The tag is forced to 49 so the trailer is always written as a SET, whatever tag it had
      // when parsed.
      trailer.tagNumber = 49;
      trailer.writeContent(inner);
    }
    inner.wrapTag = tagNumber;
    writer.writeRaw(inner.getEncoded());
  }
}
