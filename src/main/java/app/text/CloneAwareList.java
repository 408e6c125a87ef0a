/*
 * Presents a list of ElementValue objects as CheckResult objects: convertOut wraps a stored
 * element in a new CheckResult and convertIn takes the element back out. addAll and clone copy the
 * items instead of sharing them.
 */
package app.text;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CloneAwareList extends ConvertingList implements Cloneable
{
	public CloneAwareList(List src, boolean readOnly)
	{
		super(src, readOnly);
	}

	/**
	 * Each item is cloned and inserted at index, index+1 and so on, keeping c's order. For
	 * example, index 2 with three items fills positions 2, 3 and 4. An item whose clone throws
	 * CloneNotSupportedException is inserted as is. Returns true only when c is non-empty.
	 */
	@Override
	public boolean addAll(int index, Collection c)
	{
		if (readOnly)
			throw new UnsupportedOperationException(Decoder.xorDecode("", 0, 40, 64));
		int i = index;
		boolean modified = false;
		Iterator it = c.iterator();
		if (it.hasNext())
			modified = true;
		while (it.hasNext())
		{
			int next = i + 1;
			Object item = it.next();
			try
			{
				add(i, (CheckResult) ((CheckResult) item).clone());
				i = next;
			}
			catch (CloneNotSupportedException e)
			{
				add(i, item);
				i = next;
			}
		}

		return modified;
	}

	@Override
	public boolean addAll(Collection c)
	{
		return addAll(super.size(), c);
	}

	/**
	 * Clones each underlying element into a new Vector, and the copy keeps this list's readOnly
	 * setting.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Vector list = new Vector();
		for (int i = 0; i < super.size(); i++)
			list.add(getItem((CheckResult) this.get(i)).clone());
		return new CloneAwareList(list, readOnly);
	}

	@Override
	public int size()
	{
		return super.size();
	}

	@Override
	public Object convertOut(Object o)
	{
		return new CheckResult((ElementValue) o);
	}

	@Override
	public Object convertIn(Object o)
	{
		return getItem((CheckResult) o);
	}

	public ElementValue getItem(CheckResult a)
	{
		return a.element;
	}
}
