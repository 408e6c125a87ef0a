/*
 * Mutable record of one check's tag, data and two int codes, which can be copied through clone.
 */
package app.text;

/**
 * The value an environment check stores: its tag, its data and two codes.
 */
public class ElementValue implements Cloneable
{
    public String tag;
    public Object data;
    public int severity;
    public int category;

    public ElementValue(String tag, Object data, int severity, int category)
    {
        this.tag = tag;
        this.data = data;
        this.severity = severity;
        this.category = category;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies the fields shallowly, so the copy shares the same data object.
        return super.clone();
    }
}
