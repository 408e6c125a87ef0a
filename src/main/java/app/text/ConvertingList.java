/*
 * Every read passes a backing member through toOuter, and every write passes the new member
 * through toInner before the backing list sees it. The view therefore holds no copy and always
 * shows the backing list's current contents. Write paths, including those of the iterators and
 * sublists it returns, call checkWritable first.
 */
package app.text;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * A list that views another list, converting the members on the fly in both directions.
 * Modifying operations throw when the view is read only.
 */
public abstract class ConvertingList<OUT_T, IN_T> extends ConvertingCollection<OUT_T, IN_T> implements List<OUT_T>
{
	/**
	 * This is the same object given to the superclass as its backing collection, kept with its
	 * List type for index access.
	 */
	public List<IN_T> list;

	public ConvertingList(List<IN_T> backing, boolean readOnly)
	{
		super(backing, readOnly);
		this.list = backing;
	}

	public final void checkWritable()
	{
		if (readOnly)
		{
			throw new UnsupportedOperationException(CollectionMessages.get(0, 40, 99));
		}
	}

	@Override
	public OUT_T get(int index)
	{
		return toOuter(list.get(index));
	}

	@Override
	public OUT_T set(int index, OUT_T element)
	{
		checkWritable();
		// Returns the replaced member, converted outward.
		return toOuter(list.set(index, toInner(element)));
	}

	@Override
	public void add(int index, OUT_T element)
	{
		checkWritable();
		list.add(index, toInner(element));
	}

	@Override
	public boolean addAll(int index, Collection<? extends OUT_T> collection)
	{
		checkWritable();
		boolean changed = false;
		for (OUT_T element : collection)
		{
			// The advancing index keeps the collection's order: inserting [x, y] at 2 puts x at 2
			// and y at 3. An empty collection returns false.
			add(index++, element);
			changed = true;
		}
		return changed;
	}

	@Override
	public OUT_T remove(int index)
	{
		checkWritable();
		return toOuter(list.remove(index));
	}

	@Override
	public int indexOf(Object object)
	{
		// The cast is unchecked, so an object of another type reaches toInner as it is.
		return list.indexOf(toInner((OUT_T) object));
	}

	@Override
	public int lastIndexOf(Object object)
	{
		return list.lastIndexOf(toInner((OUT_T) object));
	}

	@Override
	public ListIterator<OUT_T> listIterator()
	{
		return listIterator(0);
	}

	@Override
	public ListIterator<OUT_T> listIterator(final int start)
	{
		final ListIterator<IN_T> inner = list.listIterator(start);
		return new ListIterator<OUT_T>()
		{
			public boolean hasNext() { return inner.hasNext(); }
			public OUT_T next() { return toOuter(inner.next()); }
			public boolean hasPrevious() { return inner.hasPrevious(); }
			public OUT_T previous() { return toOuter(inner.previous()); }
			public int nextIndex() { return inner.nextIndex(); }
			public int previousIndex() { return inner.previousIndex(); }
			public void remove() { checkWritable(); inner.remove(); }
			public void set(OUT_T element) { checkWritable(); inner.set(toInner(element)); }
			public void add(OUT_T element) { checkWritable(); inner.add(toInner(element)); }
		};
	}

	@Override
	public List<OUT_T> subList(int from, int to)
	{
		final ConvertingList<OUT_T, IN_T> outer = this;
		// The sublist shares readOnly and delegates both conversions to this list, so writes
		// through it land in the backing list's range.
		return new ConvertingList<OUT_T, IN_T>(list.subList(from, to), readOnly)
		{
			public OUT_T convertOut(IN_T member) { return outer.convertOut(member); }
			public IN_T convertIn(OUT_T member) { return outer.convertIn(member); }
		};
	}
}
