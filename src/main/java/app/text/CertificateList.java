package app.text;

import java.util.Vector;

public class CertificateList
{
  public Vector certificates = new Vector();
  
  public ParsedFile certificate;
  
  public CertificateList()
  {
    // Reads the debug flag without using it.
    boolean debug = ProviderConfig.debug;
    certificate = null;
  }
  
  public void parse(byte[] paramArrayOfByte)
  {
    ChunkCoder localStreamDecoder = new ChunkCoder();
    localStreamDecoder.parse(paramArrayOfByte, 0);
    AbstractElement localAbstractElement = localStreamDecoder.contentDecoder.nextEncoder;
    
    // Only a ChunkedCipher root can carry the certificate list.
    if (!(localAbstractElement instanceof ChunkedCipher)) {
      throw new CryptoException(271, EncodedStrings.formatTriple2(18921, 38, 38));
    }
    ChunkedCipher localChunkedCipher = (ChunkedCipher)localAbstractElement;
    
    for (int i = 0; i < localChunkedCipher.firstFlag.depth(); i++) {
      certificates.add(localChunkedCipher.firstFlag.blockAt(i));
    }
    // Orders the chain so index 0 becomes the certificate; an empty list leaves it null.
    CertificateUtil.orderChain(certificates);
    
    certificate = certificates.size() == 0 ? null : new ParsedFile((FileInfo)certificates.get(0));
  }
}
