package app.text;

import java.util.Enumeration;

/**
 * Splits input on single-character delimiters; nextStart caches the position hasMoreTokens found
 * so nextToken need not rescan unless needsRescan is set.
 */
public class DelimTokenizer implements Enumeration {
    public boolean includeDelims;
    public boolean skipDelims;
    public String delimiters;

    public String input;
    public int inputLength;
    public int position;

    public int nextStart;

    public boolean needsRescan;
    /**
     * Fast filter before indexOf: a character above maxDelimiter is never treated as a delimiter;
     * skipDelimiters sets it to the highest delimiter character.
     */
    public char maxDelimiter;
    public boolean honorQuotes;

    public DelimTokenizer() {
        skipDelims = true; // skip runs of delimiters by default
        includeDelims = false;
        honorQuotes = false; // enable to treat quoted sections as a single token
        input = "";
        inputLength = 0;
        position = 0;
        nextStart = -1;
        needsRescan = false;
        delimiters = Decoder.xorDecode("nFF@FqYY_Y", 0, 5, 75);
    }



    public boolean hasMoreElements() { // checks if string hasn't been read to the end
        return hasMoreTokens();
    }

    public Object nextElement() {  // return next string up to next delimeter
        return nextToken();
    }

    public String nextToken() {
        int tokenStart;
        int invalidTokenPosition;
        // Reuse the start found by hasMoreTokens unless none was cached or the caller forced a
        // rescan.
        if (nextStart < 0 || needsRescan) tokenStart = skipDelimiters(position);
        else tokenStart = nextStart;
        position = tokenStart;
        needsRescan = false;
        nextStart = -1;
        // At end of input an empty string is returned, not an exception.
        if (tokenStart >= inputLength) return "";
        for (invalidTokenPosition = tokenStart; invalidTokenPosition < inputLength; invalidTokenPosition++) {
            char c = input.charAt(invalidTokenPosition);
            // Delimiters inside a quoted region do not end the token; a backslash skips the
            // following character.
            if (honorQuotes && (c == '\"' || c == '\'')) { // consume quoted region
                char quoteChar = input.charAt(invalidTokenPosition++);
                while (invalidTokenPosition < inputLength) {
                    c = input.charAt(invalidTokenPosition);
                    if (c == '\\') { // skip escaped char
                        invalidTokenPosition++;
                    } else if (c == quoteChar) {
                        invalidTokenPosition++;
                        break;
                    }
                    invalidTokenPosition++;
                }
                // An unterminated quote runs the token to the end of input.
                if (invalidTokenPosition >= inputLength) break;
                // The character after the closing quote is examined next.
                invalidTokenPosition--;
                continue;
            }
            if (c <= maxDelimiter && delimiters.indexOf(c) >= 0) break;
        }
        // With includeDelims, a delimiter at the token start comes back as a one-character token.
        if (includeDelims && tokenStart == invalidTokenPosition) {
            char c = input.charAt(invalidTokenPosition);
            if (c <= maxDelimiter && delimiters.indexOf(c) >= 0)
                invalidTokenPosition++;
        }

        position = invalidTokenPosition;
        // When runs are not skipped, step past exactly one delimiter so adjacent delimiters yield
        // empty tokens.
        if (!skipDelims)
            position++;
        return input.substring(tokenStart, invalidTokenPosition);
    }

    public final int skipDelimiters(int startPos) {
        if (delimiters == null)
            delimiters = "";
        // The fast filter follows the current delimiter set.
        maxDelimiter = 0;
        for (int i = 0; i < delimiters.length(); i++)
            if (delimiters.charAt(i) > maxDelimiter) maxDelimiter = delimiters.charAt(i);
        if (!skipDelims)
            return startPos;

        int position = startPos;
        // With includeDelims nothing is skipped, since delimiters are returned as tokens.
        while (!includeDelims && position < inputLength) {
            char c = input.charAt(position);
            if (c > maxDelimiter || delimiters.indexOf(c) < 0)
                break;
            position++;
        }
        return position;
    }

    public boolean hasMoreTokens() { // checks if string hasn't been read to the end
        // Temporary store this position and use it in the following
        int pos = skipDelimiters(position);
        // Cached for the following nextToken call.
        nextStart = pos;
        return (pos < inputLength);
    }
}
