package app.text;

/**
 * Parses a SEQUENCE (tag 48) holding a content type, typed content and an optional SET trailer.
 */
public class PemBlockCipher extends AbstractElement
{
  public ObjectIdentifier reader = new ObjectIdentifier();
  
  public ChainedEncoder buffer = new ChainedEncoder(160);
  
  public TaggedSequence trailer = new TaggedSequence();
  
  public boolean firstByteRead = false;
  
  public PemBlockCipher()
  {
    tagNumber = 48;
  }
  
  @Override
  public int readContent(byte[] paramArrayOfByte, int paramInt)
  {
    // Parsing is resumable: each step returns early until its part is complete.
    paramInt = reader.parse(paramArrayOfByte, paramInt);
    if (!reader.complete) { return paramInt;
    }
    if (reader.oidText.equals(Labels.HASH_CHAIN)) {
      paramInt = buffer.encodeWith(paramArrayOfByte, paramInt, new ChainedHashEngine());
      if (!buffer.complete) { return paramInt;
      }
    }
    else if (reader.oidText.equals(Labels.OCTET_STRING)) {
      paramInt = buffer.encodeWith(paramArrayOfByte, paramInt, new OctetStringElement());
      if (!buffer.complete) { return paramInt;
      }
    }
    else if (reader.oidText.equals(Labels.SECRET_BAG)) {
      paramInt = buffer.encodeWith(paramArrayOfByte, paramInt, new SecondFlagCoder());
      if (!buffer.complete) { return paramInt;
      }
    } else {
      // Unknown content types are rejected.
      throw new CryptoException(224, IntStrings.formatInts13(76, 44, 109) + reader.oidText);
    }
    
    if (paramInt < paramArrayOfByte.length) {
      // The trailer decision is made once, on the first byte after the content.
      if (!firstByteRead) {
        firstByteRead = true;
        // A SET tag (0x31) marks an optional trailing element.
        if ((paramArrayOfByte[paramInt] & 0xFF) == 49) trailer.definiteLength = true; else {
          trailer.definiteLength = false;
        }
      }
      if (trailer.definiteLength) {
        paramInt = trailer.parse(paramArrayOfByte, paramInt);
      }
    }
    return skipEndOfContents(paramArrayOfByte, paramInt);
  }
  
  @Override
  public void writeContent(DataWriter paramBerNode)
  {
    DataWriter localBerNode = new DataWriter();
    localBerNode.putOid(reader.oidText);
    buffer.writeContent(localBerNode);
    // The trailer is written with tag 49 only when it was present on input.
    if (trailer.definiteLength) {
      trailer.tagNumber = 49;
      trailer.writeContent(localBerNode);
    }
    localBerNode.wrapTag = tagNumber;
    paramBerNode.writeRaw(localBerNode.getEncoded());
  }
}
