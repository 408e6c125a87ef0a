/*
 * Holds two public, mutable strings that the constructor stores as given, null included.
 */
package app.text;

/**
 * A name and a value. Equality is identity, so a table removes exactly the entry it holds.
 */
public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
