/*
 * Gives other names to three AttributeTypes constants and defines three content-type name
 * constants, all fixed when the class is initialised.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
/** Entries of the hidden constant table {@link AttributeTypes} under another name, and content-type names. */
public final class Labels
{
  private Labels() {}

  public static final String textConstant15 = AttributeTypes.textConstant15;
  public static final String textConstant44 = AttributeTypes.textConstant44;
  public static final String textConstant45 = AttributeTypes.textConstant45;
  public static final String HASH_CHAIN = StringDecoder.decode(1, 16, 2);
  public static final String OCTET_STRING = StringDecoder.decode(2, 16, 2);
  public static final String SECRET_BAG = StringDecoder.decode(3, 16, 2);
}
