/*
 * Parses a text key file whose first line is its type and whose remainder holds an extracted block
 * with exactly 14 child elements. Each child is stored in the attributes table under one of the
 * label constants, some converted to an integer, text or a long. The text from child 9 then
 * decides how keyHolder is built: from a second extracted block wrapped in a ParsedFile, or by
 * filling a new Document from that text. The attributes table is finally attached to keyHolder,
 * and any failure comes out as a CryptoException with code 202.
 */
package app.text;

import java.util.Hashtable;

public class ArmoredKeyReader
{
  /**
   * Every label is computed once at class load and serves only as a key into attributes.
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
  
  /**
   * Set only when the header text starts with the prefix tested in parse; otherwise it stays null.
   */
  public ParsedFile certificate = null;
  
  /**
   * Assigned on both branches, so after a successful parse it is never null.
   */
  public Document keyHolder = null;
  
  /**
   * The same table is reused across parse calls, with entries overwritten per label. Because
   * Hashtable rejects null values, a null from any child makes put throw, and the catch turns that
   * into code 202.
   */
  public Hashtable attributes = new Hashtable();
  
  public ArmoredKeyReader() {}
  
  public void parse(String input)
  {
    try
    {
      // CRLF is replaced before lone CR so that "T\r\nX" becomes "T\nX" rather than "T\n\nX".
      String text = input.replace("\r\n", "\n").replace("\r", "\n");
      
      int lineEnd = text.indexOf("\n");
      // Input with no line break has no body. The throw happens inside the try, so it is caught
      // and re-wrapped with code 202 and the prefix message.
      if (lineEnd < 0) {
        throw new CryptoException(202, EncodedStrings.formatTriple2(19255, 67, 123));
      }
      
      // For "KEY\nBODY" the type is "KEY", and the text carried forward is "BODY".
      String type = text.substring(0, lineEnd);
      text = ByteUtil.substringRange(text, lineEnd + 1, text.length());
      
      byte[] block = ByteUtil.extractPemBlock(ByteUtil.stringToBytesCharset(text), EncodedStrings.formatTriple2(19322, 12, 123));
      
      DataWriter body = new DataWriter(block);
      // All children must be parsed before they can be counted and indexed.
      body.parseAll();
      
      // Indices 0 through 13 are read below, so any other count is rejected before a child is
      // touched.
      if (body.childCount() != 14) {
        throw new CryptoException(202, EncodedStrings.formatTriple2(19334, 33, 68));
      }
      
      attributes.put(LABEL_TYPE, type);
      attributes.put(LABEL_ALGORITHM, body.getChild(0).readInteger());
      attributes.put(LABEL_VERSION, body.getChild(1).getContents());
      attributes.put(LABEL_CREATED, body.getChild(2).getContents());
      attributes.put(LABEL_OWNER, body.getChild(3).getContents());
      attributes.put(LABEL_COMMENT, body.getChild(4).getContents());
      attributes.put(LABEL_HASH, body.getChild(5).getContents());
      attributes.put(LABEL_FINGERPRINT, body.getChild(6).getContents());
      attributes.put(LABEL_CIPHER, body.getChild(7).getContents());
      attributes.put(LABEL_MODE, body.getChild(8).getContents());
      
      // The text variable is reused to hold the decoded headers, which also pick the branch below.
      text = ByteUtil.decodeText(body.getChild(9).getContents());
      attributes.put(LABEL_HEADERS, text);
      
      attributes.put(LABEL_SALT, body.getChild(10).getContents());
      attributes.put(LABEL_ITERATIONS, ByteUtil.decodeTrimmedNul(body.getChild(11).getContents()));
      // Both numbers are parsed in radix 10. Text such as "12a" throws NumberFormatException,
      // which ends up as code 202.
      attributes.put(LABEL_EXPIRES, Long.parseLong(ByteUtil.decodeText(body.getChild(12).getContents()), 10));
      attributes.put(LABEL_LIMIT, Long.parseLong(ByteUtil.decodeText(body.getChild(13).getContents()), 10));
      
      if (text.startsWith(EncodedStrings.formatTriple2(19367, 27, 121))) {
        block = ByteUtil.extractPemBlock(ByteUtil.stringToBytesCharset(text), EncodedStrings.formatTriple2(19394, 11, 49));
        
        certificate = new ParsedFile(block);
        keyHolder = certificate.document;
      }
      else {
        keyHolder = new Document();
        CertificateUtil.parsePemBlock(keyHolder, text);
      }
      
      // keyHolder shares this very table rather than a copy, so later puts show through both.
      keyHolder.attributes = attributes;
    }
    catch (Exception e)
    {
      // Any failure, including bad numbers or indexes, becomes a CryptoException 202 carrying
      // the cause message.
      throw new CryptoException(202, EncodedStrings.formatTriple2(19405, 36, 56) + CryptoException.messageOf(e));
    }
  }
}
