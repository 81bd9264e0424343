/*
 * Keeps a list in a circular array, so elements can be added or removed at either end by moving
 * the start offset instead of shifting the whole array. Each list index maps to an array slot
 * through realIndex, which adds start and wraps once past the array end. Most methods split their
 * work into the run from start to the array end (highindex slots) and the wrapped run from slot 0.
 * When the array is full, growing copies both runs in list order into a larger array and resets
 * start to 0. Iterators and sublists throw UnsupportedOperationException, so callers walk the list
 * with get and size.
 */
package com.galvetix.lite;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Lst implements List, java.util.RandomAccess, Cloneable, java.io.Serializable
{
	// circular buffer: elements run from data[start] and wrap around to data[0]
	Object[] data;
	/**
	 * Count of live elements, counted from start in wrapped order.
	 */
	int size;
	/**
	 * Array slot that holds list element 0.
	 */
	int start;

	public
	Lst (int initialCapacity)
	{
		// Starts empty with start 0; a capacity of 0 still works, because add then grows to 0 * 3
		// / 2 + 1 = 1 slot.
		data = new Object[initialCapacity];
	}
	public
	Lst ()
	{
		// Default capacity of 32 slots.
		this (32);
	}
	public
	Lst (Collection c)
	{
		size = c.size ();
		// Leaves about 10% spare room, computed in long so a large size cannot overflow before the
		// Integer.MAX_VALUE cap; for example 50 elements give 55 slots.
		int newcapacity = (int) Math.min ((long) size * 110L / 100L, Integer.MAX_VALUE);
		data = new Object [newcapacity];
		// Collection.toArray fills a large enough array from slot 0 in iteration order, which
		// matches start staying 0.
		c.toArray (data);
	}

	public void trimToSize ()
	{
		// Copies the elements into an array of exactly size slots, unwrapping them so start can go
		// back to 0.
		if (size < data.length) {
			Object[] old = data;
			data = new Object [size];
			int highindex = old.length - start;
			// highindex counts the slots from start to the array end; if every element lies there
			// one copy is enough, otherwise the wrapped tail from slot 0 follows. Example: length
			// 8, start 6, size 4 copies slots 6 and 7, then 0 and 1.
			if (highindex >= size) {
				System.arraycopy (old, start, data, 0, size);
			}
			else {
				System.arraycopy (old, start, data, 0, highindex);
				System.arraycopy (old, 0, data, highindex, size - highindex);
			}
			start = 0;
			size = data.length;
		}
	}

	@Override
	public int size ()
	{
		return size;
	}
	@Override
	public boolean isEmpty ()
	{
		return size == 0;
	}
	/**
	 * Matches by reference (==) instead of equals.
	 */
	public boolean containsIdentified (Object o)
	{
		return indexOfIdentified (o) >= 0;
	}
	@Override
	public boolean contains (Object o) 
	{
		return indexOf (o) >= 0;
	}
	@Override
	public int indexOf (Object o)
	{
		// Scans in list order: first the run from start, then the wrapped run, where slot i is
		// list index i + highindex (length 8, start 6: slot 1 is index 3). The first match by
		// equals, or the first null slot for a null argument, is returned; -1 means no match.
		int highindex = data.length - start;
		if (o == null) {
			if (highindex >= size) {
				for (int i = start, limit = size + start; i < limit; i++)
					if (data[i] == null) {
						return i - start;
					}
			}
			else {
				for (int i = start; i < data.length; i++)
					if (data[i] == null) {
						return i - start;
					}
				for (int i = 0, limit = size - highindex; i < limit; i++) {
					if (data[i] == null) {
						return i + highindex;
					}
				}
			}
		}
		else {
			if (highindex >= size) {
				for (int i = start, limit = size + start; i < limit; i++)
					if (o.equals (data[i])) {
						return i - start;
					}
			}
			else {
				for (int i = start; i < data.length; i++)
					if (o.equals (data[i])) {
						return i - start;
					}
				for (int i = 0, limit = size - highindex; i < limit; i++) {
					if (o.equals (data[i])) {
						return i + highindex;
					}
				}
			}
		}
		return -1;
	}
	public int indexOfIdentified (Object o) 
	{
		// Same scan as indexOf but compares with ==, so an equal but distinct object is not found.
		int highindex = data.length - start;
		if (o == null) {
			if (highindex >= size) {
				for (int i = start, limit = size + start; i < limit; i++)
					if (data[i] == null) {
						return i - start;
					}
			}
			else {
				for (int i = start; i < data.length; i++)
					if (data[i] == null) {
						return i - start;
					}
				for (int i = 0, limit = size - highindex; i < limit; i++) {
					if (data[i] == null) {
						return i + highindex;
					}
				}
			}
		}
		else {
			if (highindex >= size) {
				for (int i = start, limit = size + start; i < limit; i++)
					if (data[i] == o) {
						return i - start;
					}
			}
			else {
				for (int i = start; i < data.length; i++)
					if (data[i] == o) {
						return i - start;
					}
				for (int i = 0, limit = size - highindex; i < limit; i++) {
					if (data[i] == o) {
						return i + highindex;
					}
				}
			}
		}
		return -1;
	}
	@Override
	public int lastIndexOf (Object o)
	{
		// Scans backwards: first the wrapped run from its last slot (size - highindex - 1) down to
		// 0, then the run from start. startindex equals data.length, so the second loop begins at
		// the last array slot.
		int highindex = data.length - start;
		if (o == null) {
			if (highindex >= size) {
				for (int i = size + start - 1; i >= start; i--)
					if (data[i] == null) {
						return i - start;
					}
			}
			else {
				int startindex = highindex + start;
				for (int i = size - highindex - 1; i >= 0; i--) {
					if (data[i] == null) {
						return i + highindex;
					}
				}
				for (int i = startindex - 1; i >= start; i--) {
					if (data[i] == null) {
						return i - start;
					}
				}
			}
		}
		else {
			if (highindex >= size) {
				for (int i = size + start - 1; i >= start; i--)
					if (o.equals (data[i])) {
						return i - start;
					}
			}
			else {
				int startindex = highindex + start;
				for (int i = size - highindex - 1; i >= 0; i--) {
					if (o.equals(data[i])) {
						return i + highindex;
					}
				}
				for (int i = startindex - 1; i >= start; i--) {
					if (o.equals(data[i])) {
						return i- start;
					}
				}
			}
		}
		return -1;
	}
	@Override
	public Object clone ()
	{
		// The copy gets twice size as capacity and its elements unwrapped from slot 0 with start
		// 0; element objects are shared, because arraycopy copies references.
		Lst c = new Lst (size * 2);
		c.size = size;
		int highindex = data.length - start;
		if (highindex >= size) {
			System.arraycopy (data, start, c.data, 0, size);
		}
		else {
			System.arraycopy (data, start, c.data, 0, highindex);
			System.arraycopy (data, 0, c.data, highindex, size -highindex);
		}
		return c;
	}
	@Override
	public Object[] toArray ()
	{
		// Returns a new array exactly size long in list order.
		Object[] rst = new Object [size];
		int highindex = data.length - start;
		if (highindex >= size) {
			System.arraycopy (data, start, rst, 0, size);
		}
		else {
			System.arraycopy (data, start, rst, 0, highindex);
			System.arraycopy (data, 0, rst, highindex, size -highindex);
		}
		return rst;
	}
	@Override
	public Object[] toArray (Object[] a)
	{
		// If a is too small, a new array of its component type with room for size is used instead.
		if (a.length < size) {
			a = (Object[]) java.lang.reflect.Array.newInstance (a.getClass ().getComponentType (), size);
		}
		int highindex = data.length - start;
		if (highindex >= size) {
			System.arraycopy (data, start, a, 0, size);
		}
		else {
			System.arraycopy (data, start, a, 0, highindex);
			System.arraycopy (data, 0, a, highindex, size -highindex);
		}
		// Following the List contract, the slot right after the last element is set to null when
		// the array has room.
		if (a.length > size) a [size] = null;
		return a;
	}
	/**
	 * Adds start and subtracts data.length once if the sum passes the end, so index must stay
	 * below data.length. Example: length 8, start 6, index 3 gives 9, which is slot 1.
	 */
	public
	int realIndex (int index)
	{
		int i = index + start;
		if (data.length <= i) {
			return i - data.length;
		}
		else {
			return i;
		}
	}
	@Override
	public Object get (int index)
	{
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException ("Index: "+ index + ", Size: " + size);
		}
		return data [realIndex (index)];
	}
	@Override
	public Object set (int index, Object element)
	{
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException ("Index: "+ index + ", Size: " + size);
		}
		index = realIndex (index);
		Object o = data [index];
		data [index] = element;
		return o;
	}
	@Override
	public boolean add (Object o)
	{
		// When full, grows to length * 3 / 2 + 1 (32 becomes 49), unwraps the elements and appends
		// at slot size. Otherwise it writes to the slot after the last element, which realIndex
		// wraps to the front when needed.
		if (data.length <= size) {
			Object[] newData = new Object [data.length * 3 / 2 + 1];
			int highindex = data.length - start;
			if (highindex >= size) {
				System.arraycopy (data, start, newData, 0, size);
			}
			else {
				System.arraycopy (data, start, newData, 0, highindex);
				System.arraycopy (data, 0, newData, highindex, size - highindex);
			}
			newData [size] = o;
			start = 0;
			size++;
			data = newData;
		}
		else {
			int index = realIndex (size);
			data [index] = o;
			size++;
		}
		return true;
	}
	@Override
	public void add (int index, Object element)
	{
		// Inserting at the end or the front goes to add or addFirst, so only indexes 1 to size - 1
		// reach the shifting code.
		if (index == size) {
			add (element);
			return;
		}
		else if (index == 0) {
			addFirst (element);
			return;
		}
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException ("Index: "+ index + ", Size: " + size);
		}
		// Full array: copies into a larger array with a one-slot gap at index, splitting each copy
		// at the wrap point, then puts the element in the gap with start reset to 0.
		if (data.length <= size) {
			Object[] newData = new Object [data.length * 3 / 2 + 1];
			int highindex = data.length - start;
			if (highindex > size) {
				System.arraycopy (data, start, newData, 0, index);
				System.arraycopy (data, start + index, newData, index + 1, size - index);
			}
			else {
				if (index <= highindex) {
					System.arraycopy (data, start, newData, 0, index);
					System.arraycopy (data, start + index, newData, index + 1, highindex - index);
					System.arraycopy (data, 0, newData, highindex + 1, size - highindex);
				}
				else {
					System.arraycopy (data, start, newData, 0, highindex);
					System.arraycopy (data, 0, newData, highindex, index - highindex);
					System.arraycopy (data, index - highindex, newData, index + 1, size - index);
				}
			}
			start = 0;
			newData [index] = element;
			size++;
			data = newData;
		}
		else {
			// For an index in the back half, the elements from index onward move one slot toward
			// the end. For the front half, the elements before index move one slot back and start
			// is decremented, so fewer elements move.
			if (size / 2 < index) {
				int highindex = data.length - start;
				if (highindex > size) {
					System.arraycopy (data, start + index, data, start + index + 1, size - index);
				}
				else {
					if (index < highindex) {
						System.arraycopy (data, 0, data, 1, size - highindex);
						// The last array slot moves to slot 0 to carry the shift across the wrap
						// point.
						data [0] = data [data.length - 1];
						System.arraycopy (data, start + index, data, start + index + 1, highindex - index - 1);
					}
					else {
						System.arraycopy (data, index - highindex, data, index - highindex + 1, size - index);
					}
				}
				int i = realIndex (index);
				data [i] = element;
				size++;
			}
			else {
				int highindex = data.length - start;
				if (highindex > size) {
					if (start == 0) {
						// start is 0, so element 0 moves to the last array slot, which becomes the
						// new first slot, before elements 1 to index - 1 shift down.
						data [data.length - 1] = data [0];
						System.arraycopy (data, 1, data, 0, index - 1);
					}
					else {
						System.arraycopy (data, start, data, start - 1, index);
					}
				}
				else {
					if (highindex >= index) {
						System.arraycopy (data, start, data, start - 1, index);
					}
					else {
						System.arraycopy (data, start, data, start - 1, highindex);
						data [data.length - 1] = data [0];
						System.arraycopy (data, 1, data, 0, index - highindex);
					}
				}
				// Moving start back one slot (from 0 it wraps to the last slot) keeps the shifted
				// elements at their list indexes and frees the slot for index.
				start--;
				if (start < 0) {
					start = data.length - 1;
				}
				int i = realIndex (index);
				data [i] = element;
				size++;
			}
		}
	}
	/**
	 * Puts the element before the current first one by decrementing start with wrap-around, which
	 * moves no elements. When full, it grows and unwraps into slots 1 onward, leaving slot 0 for
	 * the new element.
	 */
	public void addFirst (Object element)
	{
		if (data.length <= size) {
			Object[] newData = new Object [data.length * 3 / 2 + 1];
			int highindex = data.length - start;
			if (highindex >= size) {
				System.arraycopy (data, start, newData, 1, size);
			}
			else {
				System.arraycopy (data, start, newData, 1, highindex);
				System.arraycopy (data, 0, newData, highindex + 1, size - highindex);
			}
			newData [0] = element;
			data = newData;
			size++;
			start = 0;
		}
		else {
			start--;
			if (start < 0) {
				start = data.length - 1;
			}
			data [start] = element;
			size++;
		}
	}
	public Object removeFirst ()
	{
		// Returns null on an empty list instead of throwing.
		if (size == 0) {
			return null;
		}
		Object o = data [start];
		// Clears the vacated slot so the array no longer references the removed object, then
		// advances start with wrap-around.
		data [start] = null;
		start++;
		if (data.length <= start) {
			start = 0;
		}
		size--;
		return o;
	}
	public Object removeLast ()
	{
		if (size == 0) {
			return null;
		}
		// start is unchanged; only the last occupied slot is read and cleared.
		Object o = data [realIndex ( size - 1)];
		data [realIndex ( size - 1)] = null;
		size--;
		return o;
	}
	@Override
	public Object remove (int index)
	{
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException ("Index: "+ index + ", Size: " + size);
		}
		// The two ends go through removeFirst and removeLast; an inner index closes the gap from
		// whichever side has fewer elements to move.
		if (index == 0) {
			return removeFirst ();
		}
		else if (index == size - 1) {
			return removeLast ();
		}
		Object o = null;
		// Back half: elements after index slide one slot toward the front, the old last slot is
		// nulled and start stays.
		if (size / 2 < index) {
			int highindex = data.length - start;
			if (highindex >= size) {
				o = data [start + index];
				try{
					System.arraycopy (data, start + index + 1, data, start + index, size - index - 1);
				}
				catch (ArrayIndexOutOfBoundsException e) {
					throw e;
				}
				data [start + size - 1] = null;
			}
			else {
				if (highindex > index) {
					o = data [start + index];
					System.arraycopy (data, start + index + 1, data, start + index, highindex - index - 1);
					// The element in slot 0 moves to the last array slot to carry the shift across
					// the wrap point.
					data [data.length - 1] = data [0];
					try{
						System.arraycopy (data, 1, data, 0, size - highindex - 1);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						throw e;
					}
					data [size - highindex - 1] = null;
				}
				else {
					o = data [index - highindex];
					try {
						System.arraycopy (data, index - highindex + 1, data, index - highindex, size - index - 1);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						throw e;
					}
					data [size - highindex - 1] = null;
				}
			}
			size--;
			return o;
		}
		else {
			// Front half: elements before index slide one slot toward the end, and the old first
			// slot is nulled so start can advance past it.
			int highindex = data.length - start;
			if (highindex >= size) {
				o = data [start + index];
				try {
					System.arraycopy (data, start, data, start + 1, index);
				}
				catch (ArrayIndexOutOfBoundsException e) {
					throw e;
				}
				data [start] = null;
			}
			else {
				if (highindex > index) {
					o = data [start + index];
					try {
						System.arraycopy (data, start, data, start + 1, index);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						throw e;
					}
					data [start] = null;
				}
				else {
					o = data [index - highindex];
					try {
						System.arraycopy (data, 0, data, 1, index - highindex);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						throw e;
					}
					// The element in the last array slot moves to slot 0 to carry the shift across
					// the wrap point.
					data [0] = data [data.length - 1];
					try {
						System.arraycopy (data, start, data, start + 1, highindex -1);
					}
					catch (ArrayIndexOutOfBoundsException e) {
						throw e;
					}
					data [start] = null;
				}
			}
		}
		size--;
		// Only the front-half path gets here; element 0 now sits one slot later, so start advances
		// with wrap-around.
		start++;
		if (start >= data.length) {
			start = 0;
		}
		return o;
	}
	@Override
	public void clear ()
	{
		// Nulls each occupied slot in both runs; the array, its capacity and start are all kept.
		int highindex = data.length - start;
		if (highindex >= size) {
			for (int i = start; i < start + size; i++) {
				data[i] = null;
			}
		}
		else {
			for (int i = start; i < data.length; i++) {
				data[i] = null;
			}
			for (int i = 0; i < size - highindex; i++) {
				data[i] = null;
			}
		}
		size = 0;
	}

    // -- Serialization support
    synchronized private void writeObject (java.io.ObjectOutputStream s)
    throws java.io.IOException {
        // Write out any hidden serialization magic
        s.defaultWriteObject ();

        // Write out array length
        s.writeInt (data.length);

        // Write out all elements in the proper order.
        for (int i=0; i<size; i++) {
            // Writes elements in list order through realIndex, so the stream holds them unwrapped.
            s.writeObject (data[realIndex (i)]);
		}
    }
    synchronized private void readObject(java.io.ObjectInputStream s)
    throws java.io.IOException, ClassNotFoundException {
        // Read in any hidden serialization magic
        s.defaultReadObject ();

        // Read in array length and allocate array
        data = new Object[s.readInt ()];
        // Elements come back unwrapped into slots 0 onward, so start is 0; size is restored by
        // defaultReadObject.
        start = 0;

        // Read in all elements in the proper order.
        for (int i=0; i<size; i++)
            data[i] = s.readObject ();
    }

	@Override
	public boolean addAll (Collection c) {
		// Appends the collection at the end.
		return addAll (size, c);
	}
	@Override
	public boolean addAll (int index, Collection c) {
		int cSize = c.size ();
		// An empty collection returns false before the index is checked.
		if (cSize == 0) {
			return false;
		}
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException (
				"Index: " + index + ", Size: " + size);
		}
		int newSize = size + cSize;
		if (data.length < newSize) {
			// When the result will not fit, allocates newSize * 3 / 2 + 1 slots and lays out the
			// front part, a gap of cSize slots, then the rest, splitting the copies at the wrap
			// point. The iterator fills the gap and start becomes 0.
			Object[] newData = new Object [newSize * 3 / 2 + 1];
			int highindex = data.length - start;
			if (highindex >= size) {
				System.arraycopy (data, start, newData, 0, index);
				System.arraycopy (data, start + index, newData, index + cSize, size - index);
				for (Iterator iterator = c.iterator (); iterator.hasNext (); ) {
					newData [index++] = iterator.next ();
				}
				size = newSize;
				data = newData;
				start = 0;
				return true;
			}
			else {
				if (highindex < index) {
					System.arraycopy (data, start, newData, 0, highindex);
					System.arraycopy (data, 0, newData, highindex, index - highindex);
					System.arraycopy (data, index - highindex, newData, index + cSize, size - index);
					for (Iterator iterator = c.iterator (); iterator.hasNext (); ) {
						newData [index++] = iterator.next ();
					}
					size = newSize;
					data = newData;
					start = 0;
					return true;
				}
				else {
					System.arraycopy (data, start, newData, 0, index);
					System.arraycopy (data, start + index, newData, index + cSize, highindex - index);
					System.arraycopy (data, 0, newData, highindex + cSize, size - highindex);
					for (Iterator iterator = c.iterator (); iterator.hasNext (); ) {
						newData [index++] = iterator.next ();
					}
					size = newSize;
					data = newData;
					start = 0;
					return true;
				}
			}
		}
		else {
			// Otherwise shifts the elements from index on by cSize places, starting with the last
			// so none is overwritten before it moves, then writes the new elements into the gap.
			// realIndex wraps each slot.
			for (int i = size - 1; i >= index; i--) {
				data [realIndex (i + cSize)] = data [realIndex (i)];
			}
			for (Iterator iterator = c.iterator (); iterator.hasNext (); ) {
				data [realIndex (index++)] = iterator.next ();
			}
			size = newSize;
			return true;
		}
	}

	@Override
	public boolean containsAll (Collection c) {
		// Each check is a linear scan through contains; an empty collection gives true.
		for (Object i : c) {
			if (! this.contains (i)) {
				return false;
			}
		}
		return true;
	}
	@Override
	public boolean retainAll(Collection c) {
		boolean modified = false;
		for (int i = 0; i < size; i++) {
			if (! c.contains (data [realIndex (i)])) {
				// Stepping i back makes the element that shifted into position i get checked next.
				remove (i--);
				modified = true;
			}
		}
		return modified;
	}
	@Override
	public boolean removeAll(Collection c) {
		boolean modified = false;
		for (int i = 0; i < size; i++) {
			if (c.contains (data [realIndex (i)])) {
				// As in retainAll, i steps back after each removal.
				remove (i--);
				modified = true;
			}
		}
		return modified;
	}
	/**
	 * Removes only the first element that is the same object by ==.
	 */
	public boolean removeIdentified (Object o) {
		for (int i = 0; i < size; i++) {
			if (o == data [realIndex (i)]) {
				remove (i);
				return true;
			}
		}
		return false;
	}
	@Override
	public boolean remove (Object o) {
		for (int i = 0; i < size; i++) {
			if (o.equals (data [realIndex (i)])) {
				remove (i);
				return true;
			}
		}
		return false;
	}
	/**
	 * Like remove(Object), but returns the list index the element had, or -1 when nothing matched.
	 */
	public int removeAndGetIndex (Object o) {
		for (int i = 0; i < size; i++) {
			if (o.equals (data [realIndex (i)])) {
				remove (i);
				return i;
			}
		}
		return -1;
	}

	@Override
	public Iterator iterator () {
		throw new UnsupportedOperationException ();
	}
	@Override
	public ListIterator listIterator() {
		throw new UnsupportedOperationException ();
	}
	@Override
	public ListIterator listIterator(int index) {
		throw new UnsupportedOperationException ();
	}
	@Override
	public List subList (int fromIndex, int toIndex) {
		throw new UnsupportedOperationException ();
	}

	@Override
	public String toString ()
	{
		try {
			// Formats as {a,b,c} using each element's String.valueOf form; any exception gives a
			// fixed message instead.
			StringBuffer sb = new StringBuffer (200);
			sb.append ('{');
			for (int i = 0 ; i < size () ; i++) {
				if (i != 0) {
					sb.append (',');
				}
				sb.append (get (i));
			}
			sb.append ('}');
			return sb.toString ();
		}
		catch (Exception e) {
			return "Error.failed to make string.";
		}
	}
}
