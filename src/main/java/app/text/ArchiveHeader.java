/*
 * Holds one mutable string that starts empty rather than null.
 */
package app.text;

/** The element a JsonState has selected: its name. */
public class ArchiveHeader {
    public String text = "";
}
