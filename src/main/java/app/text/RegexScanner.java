package app.text;

import java.util.regex.Matcher;

/**
 * Walks the matches of a pattern in one text: {@code matched} tells whether the current step
 * found a match (the constructor takes the first step; a null matcher matches nothing).
 */
public class RegexScanner
{
  public String input;
  public Matcher matcher;
  public boolean matched;

  public RegexScanner(String input, Matcher matcher) {
    this.input = input;
    this.matcher = matcher;
    this.matched = matcher != null && matcher.find();
  }

  /** Moves to the next match. */
  public boolean find() {
    matched = matcher != null && matcher.find();
    return matched;
  }

  /** The text of group {@code index} of the current match (null when the group took no part). */
  public String group(int index) {
    return matcher.group(index);
  }
}
