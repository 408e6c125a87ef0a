package app.text;

import java.util.Collection;
import java.util.Iterator;

/**
 * A collection that views another collection, converting the members on the fly in both directions.
 * Modifying operations throw when the view is read only.
 */
public abstract class ConvertingCollection<OUT_T, IN_T> implements Collection<OUT_T> 
{
	// Collection that is surrogated
	public Collection<IN_T> backing;
	// Whether modifying operations are rejected
	public boolean readOnly;

	/**
	 * Wraps the backing collection, optionally as a read-only view.
	 */
	public ConvertingCollection(Collection<IN_T> backing, boolean readOnly) 
        {
            super();
            this.backing = backing;
            this.readOnly = readOnly;
	}

	@Override
	public boolean add(OUT_T object) 
        {
            if (readOnly) 
            {
                throw new UnsupportedOperationException(CollectionMessages.get(0, 40, 99));
            }
            return backing.add(toInner(object));
	}

	@Override
	public boolean addAll(Collection<? extends OUT_T> collection) {
		throw new RuntimeException(CollectionMessages.get(40, 30, 38));
	}

	@Override
	public void clear() 
        {
            if (readOnly) 
            {
                throw new UnsupportedOperationException(CollectionMessages.get(70, 40, 1));
            }
            backing.clear();
	}

	@Override
	public boolean contains(Object object) 
        {
            return backing.contains(toInner((OUT_T) object));
	}

	@Override
	public boolean containsAll(Collection<?> collection) 
        {
            for (Object next : collection) 
            {
                if (!contains(next)) 
                {
                    return false;
                }
            }
            return true;
	}

	@Override
	public boolean isEmpty() 
        {
            return backing.isEmpty();
	}

	@Override
	public Iterator<OUT_T> iterator() 
        {
            return new ConvertingIterator<OUT_T, IN_T>(backing.iterator(), readOnly) 
            {
                @Override
                public OUT_T convert(IN_T member) 
                {
                    return convertOut(member);
                }
            };
	}

	@Override
	public boolean remove(Object object) 
        {
            if (readOnly) 
            {
		throw new UnsupportedOperationException(CollectionMessages.get(110, 40, 41));
            }
            return backing.remove(toInner((OUT_T) object));
	}

	@Override
	public boolean removeAll(Collection<?> collection) 
        {
            if (readOnly) 
            {
                throw new UnsupportedOperationException(CollectionMessages.get(150, 40, 82));
            }
            boolean changed = false;
            Iterator<?> iterator = collection.iterator();
            while (iterator.hasNext()) 
            {
                if (remove(iterator.next())) 
                {
                    changed = true;
                }
            }
            return changed;
	}

	@Override
	public boolean retainAll(Collection<?> collectionContent) 
        {
            if (readOnly) 
            {
                throw new UnsupportedOperationException(CollectionMessages.get(190, 40, 114));
            }
            boolean changed = false;
            Iterator<OUT_T> iter = this.iterator();
            while (iter.hasNext()) 
            {
                OUT_T next = iter.next();
                if (!collectionContent.contains(next)) 
                {
                  // Removed through the iterator, so the loop goes on over the backing collection.
                  iter.remove();
                  changed = true;
                }
            }
            return changed;
	}

	@Override
	public int size() 
        {
            return backing.size();
	}

	@Override
	public Object[] toArray() 
        {
            return toArray(new Object[size()]);
	}

	/**
	 * Post: If the destination is too small, one will be allocated. Otherwise array[size] is set to
	 * null (if present) to indicate the end of contents.
	 */
	@Override
	public <T> T[] toArray(T[] array) 
        {
            if (array.length < size()) 
            {
                array = (T[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size());
            }
            int i = 0;
            for (Iterator<OUT_T> iter = iterator(); iter.hasNext();) 
            {
                array[i] = (T) iter.next();
                i++;
            }
            if (array.length > size()) 
            {
                array[size()] = null;
            }
            return array;
	}

	// Convert the key from outside to inside world perspective
	public final IN_T toInner(OUT_T keyout) 
        {
            return keyout == null ? null : convertIn(keyout);
	}

	// Convert the key from inside to outside world perspective
	public final OUT_T toOuter(IN_T keyin) 
        {
            return keyin == null ? null : convertOut(keyin);
	}

	/**
	 * Converts a backing member to its outside form.
	 */
	public abstract OUT_T convertOut(IN_T member);

	/**
	 * Converts an outside member to its backing form, reverse of {@link #convertOut(Object)}.
	 */
	public abstract IN_T convertIn(OUT_T member);
}
