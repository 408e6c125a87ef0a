/*
 * Wraps a raw Iterator and passes each element through the subclass's convert, delegating hasNext
 * and, unless immutable is set, remove.
 */
package app.text;

import java.util.Iterator;

public abstract class ConvertingIterator<OUT_T, IN_T> implements Iterator<OUT_T> {
    public Iterator inner;    
    public boolean immutable;

    public ConvertingIterator(final Iterator value, boolean immutable) {
        inner = value;
        this.immutable = immutable;
    }
    
    @Override
    public boolean hasNext() {return inner.hasNext();}
    
    @Override
    public OUT_T next() {
        final Object value = inner.next();
        // Null elements skip convert and come back as null.
        return (value == null) ? null : convert((IN_T)value);
    }
    
    @Override
    public void remove() {
        // When immutable, removal throws before the wrapped iterator is touched.
        if(immutable) {
            throw new UnsupportedOperationException(StringDecoder2.decodeLeft(196, 46, 10));
        }
        
        inner.remove();
    }

    public abstract OUT_T convert(IN_T value);
}
