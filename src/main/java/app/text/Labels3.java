/*
 * Re-exports fourteen AttributeTypes constants under the same names, so code can reach them
 * through Labels3. Each value is whatever AttributeTypes holds for that name.
 */
package app.text;

// Stand-in: hides a string table this project does not have; decodes nothing.
/** Entries of the hidden constant table {@link AttributeTypes} under another name. */
public final class Labels3
{
  private Labels3() {}

  /**
   * Each field copies the AttributeTypes field of the same name; adding one here needs that field
   * to exist there, or compilation fails.
   */
  public static final String textConstant03 = AttributeTypes.textConstant03;
  public static final String textConstant06 = AttributeTypes.textConstant06;
  public static final String textConstant15 = AttributeTypes.textConstant15;
  public static final String textConstant23 = AttributeTypes.textConstant23;
  public static final String textConstant24 = AttributeTypes.textConstant24;
  public static final String textConstant31 = AttributeTypes.textConstant31;
  public static final String textConstant32 = AttributeTypes.textConstant32;
  public static final String textConstant33 = AttributeTypes.textConstant33;
  public static final String textConstant34 = AttributeTypes.textConstant34;
  public static final String textConstant35 = AttributeTypes.textConstant35;
  public static final String textConstant36 = AttributeTypes.textConstant36;
  public static final String textConstant37 = AttributeTypes.textConstant37;
  public static final String textConstant38 = AttributeTypes.textConstant38;
  public static final String textConstant39 = AttributeTypes.textConstant39;
}
