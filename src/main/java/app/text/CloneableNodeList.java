/*
 * Stores KeyValuePair entries but hands out DeepCopyable wrappers: convertOut wraps a stored
 * entry, and convertIn returns a wrapper's state. Bulk additions and clone copy the elements
 * rather than sharing them.
 */
package app.text;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CloneableNodeList extends ConvertingList implements Cloneable {
   public CloneableNodeList(List entities, boolean readOnly) {
      super(entities, readOnly);
   }

   @Override
   public boolean addAll(int index, Collection collection) {
      // Read-only lists reject bulk additions.
      if (this.readOnly) {
         throw new UnsupportedOperationException(Decoder.xorDecode("", 0, 40, 27));
      } else {
         boolean changed = false;
         Iterator it = collection.iterator();
         if (it.hasNext()) {
            // Returns true as soon as the collection has any element.
            changed = true;

            while(it.hasNext()) {
               Object item = it.next();
               try {
                  // Each item is cloned before insertion; if the clone fails, the item itself is
                  // inserted. index advances, so input order is kept.
                  this.add(index++, (DeepCopyable)((DeepCopyable)item).clone());
               } catch (CloneNotSupportedException e) {
                  this.add(index++, item);
               }
            }
         }

         return changed;
      }
   }

   @Override
   public boolean addAll(Collection collection) {
      // Appends at the end of the list.
      return this.addAll(super.size(), collection);
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      Vector clonedVector = new Vector();

      for(int i = 0; i < super.size(); ++i) {
         Object item = this.get(i);
         // The new list holds clones of each element's state and keeps the same readOnly flag.
         clonedVector.add(((DeepCopyable)item).state.clone());
      }

      return new CloneableNodeList(clonedVector, this.readOnly);
   }

   @Override
   public int size() {
      return super.size();
   }

   @Override
   public Object convertOut(Object obj) {
      KeyValuePair entity = (KeyValuePair)obj;
      return new DeepCopyable(entity);
   }

   @Override
   public Object convertIn(Object obj) {
      DeepCopyable wrapper = (DeepCopyable)obj;
      return wrapper.state;
   }
}
