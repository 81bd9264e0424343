/*
 * Walks an array of lists as one sequence, list by list and each from position 0, skipping null
 * and empty lists. index names the current list and cursor the position in it. searchNext prepares
 * the next element ahead of time, so hasNext only checks index, and next returns the prepared
 * element and then advances.
 */
package com.galvetix.lite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiListIterator implements Iterator {
	public static final long serialVersionUID = 239842318L;
	public final List[] list;

	int index = 0;
	int cursor = -1;
	public MultiListIterator (List[] keyList) {
		list = keyList;
		searchNext ();
	}
	protected void searchNext () {
		for (int i = index; i < list.length; i++) {
			List l = list [i];
			if (l == null) {
				cursor = -1;
				continue;
			}
			if (l.size () - 1 > cursor) {
				cursor++;
				index = i;
				return;
			}
			else {
				cursor = -1;
			}
		}
		// index -1 marks the end; next then returns null instead of throwing.
		index = -1;
	}
	@Override
	public boolean hasNext () {
		return index >= 0;
	}
	@Override
	public Object next () {
		if (index < 0) {
			return null;
		}
		Object r = list [index].get (cursor);
		searchNext ();
		return r;
	}
	@Override
	public void remove () {
		throw new UnsupportedOperationException ();
	}
	public static void main (String[] args) throws Exception
	{
		List[] ml = new List [5];
		for (int i = 0; i < ml.length; i++) {
			ml[i] = new ArrayList ();
			for (int j = 0; j < 3; j++) {
				ml[i].add (String.valueOf (i*3+j));
			}
		}
		for (Iterator i = new MultiListIterator (ml); i.hasNext (); ) {
			Object o = i.next ();
			System.out.println (o);
		}
		System.out.println ("fin.");
		System.exit (0);
	}
}
