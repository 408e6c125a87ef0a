package app.text;

import java.util.Vector;

/*
    An instance of this class identifies an attribute inside a tag
    element

    */
public class Attribute {
    public String qualifier;
    public String source;
    public boolean quoted = false;
    public String name;
    public String value;

    public Attribute(String attribName, String attribValue) {
        name = attribName;
        value = attribValue;
    }

    public Attribute(String attribName, String uri, String prefix, String attribValue) {
        this(attribName, attribValue);
        source = uri;
        qualifier = prefix;
    }

    /*
        Given a set of attributes representated by a vector, look for
        the string matching a given attribute name, and return the
        value associated to it if this one succeeds

    */
    public static String findValue(Vector vector, String strName) {
        // Names are matched ignoring case, and the first match wins when a name occurs more than
        // once; an empty string is returned when none matches.
        for (int i = 0; i < vector.size(); i++) {
            Attribute attribute = (Attribute)vector.elementAt(i);
            if (strName.equalsIgnoreCase(attribute.name))
                return attribute.value;
        }
        return "";
    }

    /*
        This method remove whitespaces and quotes surrounding the
        effective string in the input sequence of characters

    */
    public static String trimAndUnquote(char[] sourceArray, int start,
            int end, boolean toTrim, boolean toUnquote) {
        if (toTrim) {
            while (start < sourceArray.length &&
                    Character.isWhitespace(sourceArray[start]))
                start++;
            // end is exclusive, so the character tested is the one at end - 1.
            while (end > start && Character.isWhitespace(sourceArray[end - 1]))
                end--;
        }
        if (toUnquote) {
            // Each side loses at most one quote, and the two sides are handled separately, so an
            // unmatched quote is still removed; a lone quote becomes an empty string.
            if (start < end && sourceArray[start] == '\"') start++;
            if (start < end && sourceArray[end - 1] == '\"') end--;
        }
        return new String(sourceArray, start, end - start);
    }

    /*
        Dump the attribute and value in the XML format

    */
    public String toString() {
        // The value is written as it stands, so a quote inside it is not escaped.
        String answer = name + "=\"";
        answer += value + "\"";
        return answer;
    }
}
