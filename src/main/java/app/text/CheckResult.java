/*
 * Wraps one ElementValue, either built from tag, data, severity and category or taken as given;
 * clone builds a new wrapper around element.clone() instead of calling super.clone.
 */
package app.text;

/**
 * Result of one environment check, around the ElementValue it stores.
 */
public class CheckResult implements Cloneable
{
    public ElementValue element;

    public CheckResult(String tag, Object data, int severity, int category)
    {
        element = new ElementValue(tag, data, severity, category);
    }

    public CheckResult(ElementValue element)
    {
        this.element = element;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A null element makes this throw NullPointerException.
        return new CheckResult((ElementValue) element.clone());
    }
}
