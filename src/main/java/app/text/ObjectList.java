/*
 * Wraps a Vector of strings with forgiving reads: out-of-range or null items read as an empty
 * string, and getInt turns any unparsable item into 0. The mutating methods return 0 as a status
 * value.
 */
package app.text;

import java.util.Vector;

public class ObjectList // simple stack/array
{
    public Vector items = new Vector();

    /** formats the items as a comma-separated list in brackets */
    @Override
    public String toString()
    {
        StringBuilder x = new StringBuilder("[");
        if (items.size() > 0)
        {
            // The first item is appended before the loop so commas go only between items; e.g. a,
            // b, c gives [a,b,c] and an empty list gives [].
            x.append(items.elementAt(0).toString());
            for (int i = 1; i < items.size(); i++)
            {
                x.append(",");
                x.append(items.elementAt(i).toString());
            }
        }
        return x.append("]").toString();
    }

    public int add(String s)
    {
        items.addElement(s);
        return 0;
    }

    public int setItem(int index, String s)
    {
        // Unlike getItem, there is no range check here: an index outside 0..size-1 throws
        // ArrayIndexOutOfBoundsException.
        items.setElementAt(s, index);
        return 0;
    }

    public String getItem(int n)
    {
        if (n >= 0 && n < items.size())
        {
            if (items.elementAt(n) == null)
            {
                return "";
            }
            return items.elementAt(n).toString();
        }
        return "";
    }

    public int getInt(int n)
    {
        try
        {
            // A missing item yields an empty string, which fails parsing and is caught, so
            // missing, null and non-numeric items all give 0.
            return Integer.parseInt(getItem(n));
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    public int size()
    {
        return items.size();
    }

    public void clear()
    {
        items.setSize(0);
    }

    public int truncate(int n)
    {
        // setSize also grows the list when n exceeds its size, padding with nulls that getItem
        // reads as empty strings; a negative n throws.
        items.setSize(n);
        return 0;
    }
}
