package app.text;

import java.util.Hashtable;

public class ArmoredKeyReader
{
  /**
   * Attribute keys are decoded from integer triples at class load.
   */
  public static final String LABEL_TYPE = EncodedStrings.formatTriple2(18959, 15, 94);
  
  public static final String LABEL_ALGORITHM = EncodedStrings.formatTriple2(18974, 14, 109);
  
  public static final String LABEL_VERSION = EncodedStrings.formatTriple2(18988, 16, 12);
  
  public static final String LABEL_CREATED = EncodedStrings.formatTriple2(19004, 22, 64);
  
  public static final String LABEL_OWNER = EncodedStrings.formatTriple2(19026, 23, 30);
  
  public static final String LABEL_COMMENT = EncodedStrings.formatTriple2(19049, 23, 103);
  
  public static final String LABEL_HASH = EncodedStrings.formatTriple2(19072, 18, 73);
  
  public static final String LABEL_FINGERPRINT = EncodedStrings.formatTriple2(19090, 28, 74);
  
  public static final String LABEL_CIPHER = EncodedStrings.formatTriple2(19118, 18, 70);
  
  public static final String LABEL_MODE = EncodedStrings.formatTriple2(19136, 20, 124);
  
  public static final String LABEL_HEADERS = EncodedStrings.formatTriple2(19156, 21, 68);
  
  public static final String LABEL_SALT = EncodedStrings.formatTriple2(19177, 13, 69);
  
  public static final String LABEL_ITERATIONS = EncodedStrings.formatTriple2(19190, 16, 94);
  
  public static final String LABEL_EXPIRES = EncodedStrings.formatTriple2(19206, 25, 100);
  
  public static final String LABEL_LIMIT = EncodedStrings.formatTriple2(19231, 24, 34);
  
  public ParsedFile certificate = null;
  
  public Document keyHolder = null;
  
  public Hashtable attributes = new Hashtable();
  
  public ArmoredKeyReader() {}
  
  public void parse(String paramString)
  {
    try
    {
      // Line endings are normalised to LF so the first line splits the same way on every platform.
      String str1 = paramString.replace("\r\n", "\n").replace("\r", "\n");
      
      int i = str1.indexOf("\n");
      // Input without a newline has no type line and is rejected.
      if (i < 0) {
        throw new CryptoException(202, EncodedStrings.formatTriple2(19255, 67, 123));
      }
      
      String str2 = str1.substring(0, i);
      str1 = ByteUtil.substringRange(str1, i + 1, str1.length());
      
      byte[] arrayOfByte = ByteUtil.extractPemBlock(ByteUtil.stringToBytesCharset(str1), EncodedStrings.formatTriple2(19322, 12, 123));
      
      DataWriter localBerNode = new DataWriter(arrayOfByte);
      localBerNode.parseAll();
      
      // The body must hold exactly 14 elements; fields are read by fixed position.
      if (localBerNode.childCount() != 14) {
        throw new CryptoException(202, EncodedStrings.formatTriple2(19334, 33, 68));
      }
      
      attributes.put(LABEL_TYPE, str2);
      attributes.put(LABEL_ALGORITHM, localBerNode.getChild(0).readInteger());
      attributes.put(LABEL_VERSION, localBerNode.getChild(1).getContents());
      attributes.put(LABEL_CREATED, localBerNode.getChild(2).getContents());
      attributes.put(LABEL_OWNER, localBerNode.getChild(3).getContents());
      attributes.put(LABEL_COMMENT, localBerNode.getChild(4).getContents());
      attributes.put(LABEL_HASH, localBerNode.getChild(5).getContents());
      attributes.put(LABEL_FINGERPRINT, localBerNode.getChild(6).getContents());
      attributes.put(LABEL_CIPHER, localBerNode.getChild(7).getContents());
      attributes.put(LABEL_MODE, localBerNode.getChild(8).getContents());
      
      // Element 9 carries the text of the embedded key headers, used again below.
      str1 = ByteUtil.decodeText(localBerNode.getChild(9).getContents());
      attributes.put(LABEL_HEADERS, str1);
      
      attributes.put(LABEL_SALT, localBerNode.getChild(10).getContents());
      attributes.put(LABEL_ITERATIONS, ByteUtil.decodeTrimmedNul(localBerNode.getChild(11).getContents()));
      // Expiry and limit must be base-10 decimal text or parsing fails.
      attributes.put(LABEL_EXPIRES, Long.parseLong(ByteUtil.decodeText(localBerNode.getChild(12).getContents()), 10));
      attributes.put(LABEL_LIMIT, Long.parseLong(ByteUtil.decodeText(localBerNode.getChild(13).getContents()), 10));
      
      // The header prefix decides whether the key is loaded through a certificate or as a plain
      // PEM block.
      if (str1.startsWith(EncodedStrings.formatTriple2(19367, 27, 121))) {
        arrayOfByte = ByteUtil.extractPemBlock(ByteUtil.stringToBytesCharset(str1), EncodedStrings.formatTriple2(19394, 11, 49));
        
        certificate = new ParsedFile(arrayOfByte);
        keyHolder = certificate.document;
      }
      else {
        keyHolder = new Document();
        CertificateUtil.parsePemBlock(keyHolder, str1);
      }
      
      // Both paths share the same attribute table.
      keyHolder.attributes = attributes;
    }
    catch (Exception localException)
    {
      // Any failure, including bad numbers or indexes, becomes a CryptoException 202 carrying
      // the cause message.
      throw new CryptoException(202, EncodedStrings.formatTriple2(19405, 36, 56) + CryptoException.messageOf(localException));
    }
  }
}
