/*
 * Holds nine name fields as ByteAccumulators, each read back as a string by its getter through
 * asString. addOption is the only method here that writes: it accepts an option whose integer
 * value from ByteUtil.parseIntTrimmed is 1 to 4 or 80 to 99, appends it to optionList, and returns
 * -1 for anything else.
 */
package app.text;

public class SessionParameters extends AbstractNode
{
  public ByteAccumulator cipherName = new ByteAccumulator();
  
  public ByteAccumulator hashName = new ByteAccumulator();
  
  public ByteAccumulator keyName = new ByteAccumulator();
  
  public ByteAccumulator ivName = new ByteAccumulator();
  
  public ByteAccumulator modeName = new ByteAccumulator();
  
  public ByteAccumulator macName = new ByteAccumulator();
  
  public ByteAccumulator kdfName = new ByteAccumulator();
  
  public ByteAccumulator compressionName = new ByteAccumulator();
  
  public ByteAccumulator optionList = new ByteAccumulator();
  
  public SessionParameters() {}
  
  public String getIvName() {
    return ivName.asString();
  }
  
  public String getKeyName() {
    return keyName.asString();
  }
  
  public String getCipherName() {
    return cipherName.asString();
  }
  
  public String getMacName() {
    return macName.asString();
  }
  
  public String getModeName() {
    return modeName.asString();
  }
  
  public String getKdfName() {
    return kdfName.asString();
  }
  
  public String getCompressionName() {
    return compressionName.asString();
  }
  
  public String getOptions() {
    return optionList.asString();
  }
  
  public String getHashName() {
    return hashName.asString();
  }
  
  public int addOption(String option)
  {
    int code = ByteUtil.parseIntTrimmed(option);
    
    // "3" and "85" pass, while "0", "5" and "100" return -1 and leave the list unchanged.
    if (((code < 1) || (code > 4)) && ((code < 80) || (code > 99))) {
      return -1;
    }
    
    // The comma goes only between entries, so adding "2" then "81" gives "2,81".
    if (optionList.size() > 0) { optionList.appendText(",");
    }
    optionList.appendText(option);
    return 0;
  }
}
