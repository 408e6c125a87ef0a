/*
 * Wraps an Iterator so each advance() stores the next element in currentObject and reports whether
 * one existed.
 */
package app.text;

import java.util.Iterator;

public class IteratorCursor
{
	public Iterator iter;
	public Object currentObject = null;
	public IteratorCursor(Iterator iter) {
		this.iter = iter;
	}
	public boolean advance() {
		if (! iter.hasNext()) return false;
		currentObject = iter.next();
		return true;
	}
}
