package app.text;

import java.util.regex.Pattern;

/** A compiled regular expression ({@code flags} as in {@link Pattern}). */
public class RegexPattern
{
  public Pattern pattern;

  public RegexPattern(String regex, int flags) {
    pattern = Pattern.compile(regex, flags);
  }

  /** A scanner over {@code input}, already moved to the first match. */
  public RegexScanner matcher(String input) {
    return new RegexScanner(input, pattern.matcher(input));
  }
}
