/*
 * Provides string constants computed once, when the class first loads, by StringDecoder.decode
 * from three integers. The number in each textConstant name matches its first argument, the second
 * argument is always 16, and the third is 0 for the numbered constants. The private constructor
 * keeps the class from being instantiated, so the fields are only reached statically.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
/**
 * The hidden constant table (object identifiers and type names in the original). Each entry is
 * a placeholder from its number; Labels and Labels3 name entries of this same table.
 */
public final class AttributeTypes
{
  private AttributeTypes() {}

  public static final String textConstant01 = StringDecoder.decode(1, 16, 0);
  public static final String textConstant03 = StringDecoder.decode(3, 16, 0);
  public static final String textConstant06 = StringDecoder.decode(6, 16, 0);
  public static final String textConstant15 = StringDecoder.decode(15, 16, 0);
  public static final String textConstant23 = StringDecoder.decode(23, 16, 0);
  public static final String textConstant24 = StringDecoder.decode(24, 16, 0);
  public static final String textConstant25 = StringDecoder.decode(25, 16, 0);
  public static final String textConstant26 = StringDecoder.decode(26, 16, 0);
  public static final String textConstant27 = StringDecoder.decode(27, 16, 0);
  public static final String textConstant28 = StringDecoder.decode(28, 16, 0);
  public static final String textConstant30 = StringDecoder.decode(30, 16, 0);
  public static final String textConstant31 = StringDecoder.decode(31, 16, 0);
  public static final String textConstant32 = StringDecoder.decode(32, 16, 0);
  public static final String textConstant33 = StringDecoder.decode(33, 16, 0);
  public static final String textConstant34 = StringDecoder.decode(34, 16, 0);
  public static final String textConstant35 = StringDecoder.decode(35, 16, 0);
  public static final String textConstant36 = StringDecoder.decode(36, 16, 0);
  public static final String textConstant37 = StringDecoder.decode(37, 16, 0);
  public static final String textConstant38 = StringDecoder.decode(38, 16, 0);
  public static final String textConstant39 = StringDecoder.decode(39, 16, 0);
  public static final String textConstant44 = StringDecoder.decode(44, 16, 0);
  public static final String textConstant45 = StringDecoder.decode(45, 16, 0);
  public static final String textConstant46 = StringDecoder.decode(46, 16, 0);
  /**
   * These last two use 1 as the third argument, unlike the numbered constants above.
   */
  public static final String CONTEXT_TYPE = StringDecoder.decode(1, 16, 1);
  public static final String DOCUMENT_TYPE = StringDecoder.decode(2, 16, 1);
}
