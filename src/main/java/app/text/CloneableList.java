/*
 * A list view over a backing list whose stored elements are DnNode objects. convertOut wraps each
 * stored node in a new KeyHolder, and convertIn takes its keyData back out. Bulk adds insert
 * clones of the given KeyHolders, and clone copies every node into a new backing Vector with the
 * same read-only flag.
 */
package app.text;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CloneableList extends ConvertingList implements Cloneable{
    /**
     * Constructs a new instance with a specified backing list.
     * @param backing           the backing list.
     * @param readOnly          whether changes are disallowed.
     */
    public CloneableList(List backing, boolean readOnly) {
        super(backing, readOnly);
    }

    @Override
    public boolean addAll(int start, Collection collection) {
        // A read-only list refuses the insertion before the collection is read.
        if (this.readOnly) {
            throw new UnsupportedOperationException(
                    Decoder.xorDecode("", 0, 40, 32));
        }

        Iterator i = collection.iterator();
        // This is recorded before the loop, so an empty collection returns false and a non-empty
        // one returns true.
        boolean b = i.hasNext();
        while (i.hasNext()) {
            Object item = i.next();
            try {
                // start is post-incremented so items keep their order: with start 2 and three
                // items they land at 2, 3 and 4.
                this.add(start++, (KeyHolder) ((KeyHolder) item).clone());
            } catch (CloneNotSupportedException ex) {
                // An element that refuses cloning is inserted as the original object.
                this.add(start++, item);
            }
        }
        return b;
    }

    @Override
    public boolean addAll(Collection collection) {
        // Appending is an insertion at the current size.
        return this.addAll(this.size(), collection);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Vector vector = new Vector();
        for (int i = 0; i < this.size(); ++i) {
            // Each stored node is taken out of its KeyHolder view and cloned into the new backing
            // Vector.
            DnNode wrapper = unwrapEntry((KeyHolder) this.get(i));
            vector.add(wrapper.clone());
        }
        ConvertingList list = new CloneableList(vector, this.readOnly);
        return list;
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public Object convertOut(Object obj) {
        return new KeyHolder((DnNode) obj);
    }

    @Override
    public Object convertIn(Object obj) {
        return unwrapEntry((KeyHolder) obj);
    }

    public DnNode unwrapEntry(KeyHolder entry) {
        return entry.keyData;
    }
    
}
