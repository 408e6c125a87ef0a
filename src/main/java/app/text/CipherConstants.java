/*
 * Holds three name constants, each built once at class load by ChallengeUtils.formatThreeInts from
 * integer triples.
 */
package app.text;

public final class CipherConstants
{
  public static final String PRIMARY_NAME = ChallengeUtils.formatThreeInts(13859, 10, 34);
  
  /**
   * Joins 21 pieces in order. Each piece's first number equals the previous piece's first plus its
   * second, as in 13859 + 10 = 13869 and 13869 + 28 = 13897. The last piece gives 15104 + 25 =
   * 15129, where TERTIARY_NAME begins, and this chain must stay intact when editing.
   */
  public static final String SECONDARY_NAME = ChallengeUtils.formatThreeInts(13869, 28, 8) + ChallengeUtils.formatThreeInts(13897, 65, 94) + ChallengeUtils.formatThreeInts(13962, 65, 65) + ChallengeUtils.formatThreeInts(14027, 65, 84) + ChallengeUtils.formatThreeInts(14092, 65, 14) + ChallengeUtils.formatThreeInts(14157, 65, 14) + ChallengeUtils.formatThreeInts(14222, 65, 68) + ChallengeUtils.formatThreeInts(14287, 65, 47) + ChallengeUtils.formatThreeInts(14352, 65, 19) + ChallengeUtils.formatThreeInts(14417, 65, 98) + ChallengeUtils.formatThreeInts(14482, 65, 68) + ChallengeUtils.formatThreeInts(14547, 65, 98) + ChallengeUtils.formatThreeInts(14612, 65, 111) + ChallengeUtils.formatThreeInts(14677, 65, 78) + ChallengeUtils.formatThreeInts(14742, 65, 29) + ChallengeUtils.formatThreeInts(14807, 65, 27) + ChallengeUtils.formatThreeInts(14872, 65, 26) + ChallengeUtils.formatThreeInts(14937, 65, 61) + ChallengeUtils.formatThreeInts(15002, 65, 57) + ChallengeUtils.formatThreeInts(15067, 37, 82) + ChallengeUtils.formatThreeInts(15104, 25, 78);
  
  public static final String TERTIARY_NAME = ChallengeUtils.formatThreeInts(15129, 1202, 125);
}
