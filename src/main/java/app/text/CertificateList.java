/*
 * Decodes a certificate bundle. The bytes go through a ChunkCoder, the element found must be a
 * ChunkedCipher, and every block under its firstFlag is collected, ordered by
 * CertificateUtil.orderChain, with the first entry wrapped as certificate.
 */
package app.text;

import java.util.Vector;

public class CertificateList
{
  public Vector certificates = new Vector();
  
  public ParsedFile certificate;
  
  public CertificateList()
  {
    boolean debug = ProviderConfig.debug;
    certificate = null;
  }
  
  /**
   * The certificates vector is never cleared, so a second call appends to the blocks left from the
   * first.
   */
  public void parse(byte[] encoded)
  {
    ChunkCoder decoder = new ChunkCoder();
    decoder.parse(encoded, 0);
    AbstractElement element = decoder.contentDecoder.nextEncoder;
    
    if (!(element instanceof ChunkedCipher)) {
      throw new CryptoException(271, EncodedStrings.formatTriple2(18921, 38, 38));
    }
    ChunkedCipher root = (ChunkedCipher)element;
    
    for (int i = 0; i < root.firstFlag.depth(); i++) {
      certificates.add(root.firstFlag.blockAt(i));
    }
    CertificateUtil.orderChain(certificates);
    
    // An empty list leaves certificate null instead of failing.
    certificate = certificates.size() == 0 ? null : new ParsedFile((FileInfo)certificates.get(0));
  }
}
