/*
 * Stores ints in a growable int array and exposes them through the raw List interface. Incoming
 * objects are converted with toInt, and values go out boxed as Integer. Only the first size slots
 * of values are live. Capacity grows through ensureSize and expand, and shrinks only in
 * trimToSize. The Object-based List methods delegate to the int-specific methods at the end.
 * Iterators walk a boxed snapshot taken by toArray, so later changes to the list do not show in
 * them.
 */
package com.galvetix.lite;

import com.galvetix.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class is similar to a java.util.Vector but contains only primitive
 * elements to save memory.
 */
public class IntList implements List, Cloneable, Serializable {

	/**
	 * Backing storage; its length is the capacity, and slots from size upward hold leftover data
	 * that is never read.
	 */
	private int[] values;

	/**
	 * Number of live elements at the front of values.
	 */
	private int size;

	public IntList(int capacity) {
		values = new int[capacity];
		size = 0;
	}

	/**
	 * Adopts the caller's array without copying, so writes through either side are seen by the
	 * other until a resize replaces values.
	 */
	public IntList(int[] values) {
		this.values = values;
		size = values.length;
	}

	public IntList() {
		this(10);
	}

	public void add(int index, Object element) {
		addInt(index, toInt(element));
	}

	public boolean add(Object o) {
		return addInt(toInt(o));
	}

	/**
	 * Reserves room for all of c first so the per-element addInt calls do not regrow. An IntList
	 * source is block-copied; any other is converted one by one. The result is true only when c
	 * had elements.
	 */
	public boolean addAll(Collection c) {
		expand(size + c.size());
		boolean modified = false;
		if (c instanceof IntList) {
			IntList sl = (IntList) c;
			if (sl.size > 0) {
				expand(size + sl.size);
				System.arraycopy(sl.values, 0, values, size, sl.size);
				modified = true;
				size += sl.size;
			}
		} else {
			Iterator it = c.iterator();
			while (it.hasNext()) {
				Object element = it.next();
				addInt(toInt(element));
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Opens a gap of c.size() slots at index by shifting the tail right, then fills it. Example:
	 * [1,2,3] at index 1 with [9,8] moves 2,3 to slots 3,4 and writes 9,8, giving [1,9,8,2,3].
	 */
	public boolean addAll(int index, Collection c) {
		boolean modified = false;
		if (c instanceof IntList) {
			IntList sl = (IntList) c;
			expand(size + sl.size);
			System.arraycopy(values, index, values, index + sl.size, size - index);
			System.arraycopy(sl.values, 0, values, index, sl.size);
			size += sl.size;
		} else {
			Iterator it = c.iterator();
			int newsize = c.size();
			expand(size + newsize);
			System.arraycopy(values, index, values, index + c.size(), size - index);
			while (it.hasNext()) {
				Object obj = it.next();
				values[index++] = toInt(obj);
			}
			size += newsize;
		}
		return c.size() > 0;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * Converts o with toInt first, so contains(null) looks for a stored 0.
	 */
	public boolean contains(Object o) {
		return containsInt(toInt(o));
	}

	public boolean containsAll(Collection c) {
		if (c instanceof IntList) {
			IntList sl = (IntList) c;
			for (int i = 0; i < sl.size(); i++) {
				if (!containsInt(sl.values[i])) {
					return false;
				}
			}
		} else {
			Iterator it = c.iterator();
			while (it.hasNext()) {
				if (!containsInt(toInt(it.next()))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Equal to any List of the same size whose elements convert by toInt to the same ints in
	 * order. A null element in the other list makes them unequal even where this list holds 0.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof List && o != null) {
			List sl = (List) o;
			if (sl.size() != size) {
				return false;
			}
			if (sl instanceof IntList) {
				IntList isl = (IntList) sl;
				for (int i = 0; i < size; i++) {
					if (isl.values[i] != values[i]) {
						return false;
					}
				}
			} else {
				for (int i = 0; i < size; i++) {
					Object ival = sl.get(i);
					if (ival == null) {
						return false;
					}
					int j = toInt(ival);
					if (values[i] != j) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * getInt throws IndexOutOfBoundsException for indexes outside 0..size-1.
	 */
	public Object get(int index) {
		int i = getInt(index);
		return new Integer(i);
	}

	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < size; i++) {
			// Same as List.hashCode over Integers: for [2,3], 31*1+2=33, then 31*33+3=1026.
			hash = 31 * hash + values[i];
		}
		return hash;
	}

	public int indexOf(Object o) {
		return indexOfInt(toInt(o));
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Iterates a boxed copy made now, so later changes to this list are not seen.
	 */
	public Iterator iterator() {
		Object[] obj = toArray();
		return Arrays.asList(obj).iterator();
	}

	public int lastIndexOf(Object o) {
		return lastIndexOfInt(toInt(o));
	}

	public ListIterator listIterator() {
		return listIterator(0);
	}

	public ListIterator listIterator(int index) {
		Object[] os = toArray();
		return Arrays.asList(os).listIterator(index);
	}

	public Object remove(int index) {
		int i = removeIntAt(index);
		return new Integer(i);
	}

	public boolean remove(Object o) {
		int index = indexOfInt(toInt(o));
		if (index > -1) {
			removeIntAt(index);
			return true;
		}
		return false;
	}

	/**
	 * Removes every occurrence of each value, not only the first. j-- re-tests the slot that
	 * removeIntAt just shifted a later element into. Example: [5,5,7] minus [5] removes index 0,
	 * re-tests index 0 (now 5), removes it, leaving [7].
	 */
	public boolean removeAll(Collection c) {
		boolean modified = false;
		if (c instanceof IntList) {
			IntList sl = (IntList) c;
			for (int i = 0; i < sl.size; i++) {
				for (int j = 0; j < size; j++) {
					if (sl.values[i] == values[j]) {
						modified = true;
						removeIntAt(j);
						j--;
					}
				}
			}
		} else {
			Iterator it = c.iterator();
			while (it.hasNext()) {
				Object itelm = it.next();
				int itemv = toInt(itelm);
				int ixof = -1;
				while ((ixof = indexOfInt(itemv)) > -1) {
					removeIntAt(ixof);
					modified = true;
				}
			}
		}
		return modified;
	}

	/**
	 * When toIndex reaches the end, cutting size to fromIndex drops the tail. Otherwise the
	 * elements from toIndex on slide down. Example: with size 5 and range 1..3, two elements move
	 * to slots 1,2 and size becomes 3.
	 */
	protected void removeRange(int fromIndex, int toIndex) {
		if (toIndex >= size) {
			size = fromIndex;
			return;
		}
		System.arraycopy(values, toIndex, values, fromIndex, size - toIndex);
		size -= toIndex - fromIndex;
	}

	/**
	 * Drops each element that c lacks, stepping i back after a removal so the element shifted in
	 * is tested. A non-IntList c is probed with a boxed Integer, so its own contains decides.
	 */
	public boolean retainAll(Collection c) {
		boolean modified = false;
		if (c instanceof IntList) {
			IntList sl = (IntList) c;
			for (int i = 0; i < size; i++) {
				if (!sl.containsInt(values[i])) {
					removeIntAt(i);
					i--;
					modified = true;
				}
			}

		} else {
			for (int i = 0; i < size; i++) {
				if (!c.contains(new Integer(values[i]))) {
					removeIntAt(i);
					i--;
					modified = true;
				}
			}
		}
		return modified;
	}

	public Object set(int index, Object element) {
		// A null element is stored as 0, as in add.
		int prev = getInt(index);
		int v = toInt(element);
		values[index] = v;
		return new Integer(prev);
	}

	public int size() {
		return size;
	}

	/**
	 * Returns an independent copy of fromIndex up to but excluding toIndex, not a view.
	 */
	public List subList(int fromIndex, int toIndex) {
		int[] nv = new int[toIndex - fromIndex];
		System.arraycopy(values, fromIndex, nv, 0, toIndex - fromIndex);
		IntList sl = new IntList(nv);
		return sl;
	}

	public final Object[] toArray() {
		Object[] oa = new Object[size];
		for (int i = 0; i < size; i++) {
			oa[i] = new Integer(values[i]);
		}
		return oa;
	}

	public final int[] toIntArray() {
		int[] nv = new int[size];
		for (int i = 0; i < size; i++) {
			nv[i] = values[i];
		}
		return nv;
	}

	
	/**
	 * The cast keeps only the low 16 bits, so 70000 becomes 4464.
	 */
	public final short[] toShortArray() {
		short[] nv = new short[size];
		for (int i = 0; i < size; i++) {
			nv[i] = (short)values[i];
		}
		return nv;
	}

	
	/**
	 * The cast keeps only the low 8 bits, so 300 becomes 44.
	 */
	public final byte[] toByteArray() {
		byte[] nv = new byte[size];
		for (int i = 0; i < size; i++) {
			nv[i] = (byte)values[i];
		}
		return nv;
	}

	/**
	 * Fills a when it is long enough and returns it, leaving slots past size untouched. Otherwise
	 * returns a new Integer array of exactly size.
	 */
	public final Object[] toArray(Object[] a) {
		if (a.length >= size) {
			for (int i = 0; i < size; i++) {
				a[i] = new Integer(values[i]);
			}
			return a;
		} else {
			Integer[] nv = new Integer[size];
			for (int i = 0; i < size; i++) {
				nv[i] = new Integer(values[i]);
			}
			return nv;
		}
	}

	/**
	 * Doubling plus one lets a zero-capacity list still grow: 0 becomes 1, and 10 becomes 21.
	 */
	private void ensureSize() {
		if (values.length == size) {
			expand(values.length * 2 + 1);
		}
	}

	/**
	 * changes the capacity
	 */
	private void expand(int capacity) {
		// Never shrinks. Copying only size elements suffices because later slots are not live.
		if (capacity <= values.length) {
			return;
		}
		int[] nv = new int[capacity];
		System.arraycopy(values, 0, nv, 0, size);
		values = nv;
	}

	/**
	 * shrinks the capacity to be the same as the size of this list
	 */
	public void trimToSize() {
		if (values.length > size) {
			int[] nv = new int[size];
			System.arraycopy(values, 0, nv, 0, size);
			values = nv;
		}
	}

	/**
	 * Null gives 0, and a Number is truncated by intValue, e.g. 3.9 gives 3. Anything else has its
	 * string passed to StringUtil.toInt with 0 as the default.
	 */
	private static int toInt(Object o) {
		if (o == null) {
			return 0;
		}
		return o instanceof Number ? ((Number) o).intValue() : StringUtil.toInt(o
		        .toString(), 0);
	}

	/**
	 * Clones the whole backing array, spare capacity included, so the copy shares no storage with
	 * this list.
	 */
	public Object clone() {
		int[] nv = new int[values.length];
		nv = values.clone();
		IntList sl = new IntList(nv);
		sl.size = size;
		return sl;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(size * 20);
		sb.append("[");
		for (int i = 0; i < size; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append("" + values[i]);
		}
		sb.append("]");
		return sb.toString();
	}

	// ---- IntList specific method below ----
	public boolean addInt(int value) {
		ensureSize();
		values[size] = value;
		size++;
		return true;
	}

	/**
	 * ensureSize makes room for one more element before index..size-1 shifts right by one.
	 */
	public boolean addInt(int index, int value) {
		ensureSize();
		System.arraycopy(values, index, values, index + 1, size - index);
		values[index] = value;
		size++;
		return true;
	}

	public boolean containsInt(int value) {
		for (int i = 0; i < size; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Slides the elements after index left over it. size - index - 1 counts them and is 0 when
	 * removing the last one.
	 */
	public int removeIntAt(int index) {
		if (index >= size || index < 0) {
			throw new IndexOutOfBoundsException("IntList index:" + index + ", size: " + size);
		}
		int oldValue = values[index];
		if (index != size) {
			System.arraycopy(values, index + 1, values, index, size - index - 1);
		}
		size--;
		return oldValue;
	}

	public boolean removeInt(int value) {
		int ix = indexOfInt(value);
		if (ix == -1) {
			return false;
		}
		removeIntAt(ix);
		return true;
	}

	public int indexOfInt(int value) {
		for (int i = 0; i < size; i++) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans from the end, so the highest matching index wins; -1 if none.
	 */
	public int lastIndexOfInt(int value) {
		for (int i = size - 1; i >= 0; i--) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}

	public int getInt(int index) {
		if (index >= size || index < 0) {
			throw new IndexOutOfBoundsException("IntList index:" + index + ", size: " + size);
		}
		return values[index];
	}

}
