/*
 * Keeps long values in a growable long array behind the raw List interface. Incoming objects are
 * converted with toLong, and values go out boxed as Long. Its layout and growth rules match
 * IntList: only the first size slots are live, and ensureSize and expand grow the array. The
 * Object methods funnel into addLong, getLong, removeLongAt and indexOfLong. Iterators walk a
 * snapshot built by toArray, so they do not follow later changes.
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
public class LongList implements List, Cloneable, Serializable {

	/**
	 * Backing array; its length is the capacity, and entries at or beyond size are not part of the
	 * list.
	 */
	private long[] values;

	/**
	 * Count of live elements, always no greater than values.length.
	 */
	private int size;

	public LongList(int capacity) {
		values = new long[capacity];
		size = 0;
	}

	/**
	 * Uses the given array directly as storage, so the caller and the list share it until the
	 * first regrowth.
	 */
	public LongList(long[] values) {
		this.values = values;
		size = values.length;
	}

	public LongList() {
		this(10);
	}

	public void add(int index, Object element) {
		addLong(index, toLong(element));
	}

	public boolean add(Object o) {
		return addLong(toLong(o));
	}

	/**
	 * Pre-sizes for the whole of c, then either block-copies another LongList or converts each
	 * element with toLong. Returns false when c is empty.
	 */
	public boolean addAll(Collection c) {
		expand(size + c.size());
		boolean modified = false;
		if (c instanceof LongList) {
			LongList sl = (LongList) c;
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
				addLong(toLong(element));
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Shifts the tail right by c.size() to make a gap at index and writes the new values into it.
	 * Example: [1,2] at index 0 with [7] becomes [7,1,2].
	 */
	public boolean addAll(int index, Collection c) {
		boolean modified = false;
		if (c instanceof LongList) {
			LongList sl = (LongList) c;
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
				values[index++] = toLong(obj);
			}
			size += newsize;
		}
		return c.size() > 0;
	}

	public void clear() {
		size = 0;
	}

	/**
	 * Since toLong maps null to 0, contains(null) is true when a 0 is stored.
	 */
	public boolean contains(Object o) {
		return containsLong(toLong(o));
	}

	public boolean containsAll(Collection c) {
		if (c instanceof LongList) {
			LongList sl = (LongList) c;
			for (int i = 0; i < sl.size(); i++) {
				if (!containsLong(sl.values[i])) {
					return false;
				}
			}
		} else {
			Iterator it = c.iterator();
			while (it.hasNext()) {
				if (!containsLong(toLong(it.next()))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares element-wise after toLong, so a List of Integers [1,2] equals a LongList holding 1
	 * and 2. A null in the other list makes them unequal.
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
			if (sl instanceof LongList) {
				LongList isl = (LongList) sl;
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
					long j = toLong(ival);
					if (values[i] != j) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	public Object get(int index) {
		long i = getLong(index);
		return new Long(i);
	}

	/**
	 * Long.hashCode folds the high and low 32 bits together with XOR before they are mixed in.
	 */
	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < size; i++) {
			// Same as List.hashCode over Longs.
			hash = 31 * hash + Long.hashCode(values[i]);
		}
		return hash;
	}

	public int indexOf(Object o) {
		return indexOfLong(toLong(o));
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Built from a fresh boxed copy, so it does not see later changes to this list.
	 */
	public Iterator iterator() {
		Object[] obj = toArray();
		return Arrays.asList(obj).iterator();
	}

	public int lastIndexOf(Object o) {
		return lastIndexOfLong(toLong(o));
	}

	public ListIterator listIterator() {
		return listIterator(0);
	}

	public ListIterator listIterator(int index) {
		Object[] os = toArray();
		return Arrays.asList(os).listIterator(index);
	}

	public Object remove(int index) {
		long i = removeLongAt(index);
		return new Long(i);
	}

	public boolean remove(Object o) {
		int index = indexOfLong(toLong(o));
		if (index > -1) {
			removeLongAt(index);
			return true;
		}
		return false;
	}

	/**
	 * For each value in c, removes all of its occurrences. The inner j-- re-checks the position a
	 * shifted element now occupies. Example: [4,4,9] minus [4] leaves [9].
	 */
	public boolean removeAll(Collection c) {
		boolean modified = false;
		if (c instanceof LongList) {
			LongList sl = (LongList) c;
			for (int i = 0; i < sl.size; i++) {
				for (int j = 0; j < size; j++) {
					if (sl.values[i] == values[j]) {
						modified = true;
						removeLongAt(j);
						j--;
					}
				}
			}
		} else {
			Iterator it = c.iterator();
			while (it.hasNext()) {
				Object itelm = it.next();
				long itemv = toLong(itelm);
				int ixof = -1;
				while ((ixof = indexOfLong(itemv)) > -1) {
					removeLongAt(ixof);
					modified = true;
				}
			}
		}
		return modified;
	}

	/**
	 * Truncates by resetting size when the range runs to the end; otherwise moves the elements
	 * from toIndex down to fromIndex. Example: size 6, range 2..4 leaves size 4.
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
	 * Removes elements not found in c, re-testing the same index after each removal. For a
	 * non-LongList c the probe is a boxed Long, and c's own contains decides the match.
	 */
	public boolean retainAll(Collection c) {
		boolean modified = false;
		if (c instanceof LongList) {
			LongList sl = (LongList) c;
			for (int i = 0; i < size; i++) {
				if (!sl.containsLong(values[i])) {
					removeLongAt(i);
					i--;
					modified = true;
				}
			}

		} else {
			for (int i = 0; i < size; i++) {
				if (!c.contains(new Long(values[i]))) {
					removeLongAt(i);
					i--;
					modified = true;
				}
			}
		}
		return modified;
	}

	public Object set(int index, Object element) {
		// A null element is stored as 0, as in add.
		long prev = getLong(index);
		long v = toLong(element);
		values[index] = v;
		return new Long(prev);
	}

	public int size() {
		return size;
	}

	/**
	 * Copies the range fromIndex inclusive to toIndex exclusive into a new LongList; edits to it
	 * stay separate from this list.
	 */
	public List subList(int fromIndex, int toIndex) {
		long[] nv = new long[toIndex - fromIndex];
		System.arraycopy(values, fromIndex, nv, 0, toIndex - fromIndex);
		LongList sl = new LongList(nv);
		return sl;
	}

	public final Object[] toArray() {
		Object[] oa = new Object[size];
		for (int i = 0; i < size; i++) {
			oa[i] = new Long(values[i]);
		}
		return oa;
	}

	public final long[] toLongArray() {
		long[] nv = new long[size];
		for (int i = 0; i < size; i++) {
			nv[i] = values[i];
		}
		return nv;
	}

	/**
	 * Reuses a when it has room and returns it, leaving entries after size as they were. Otherwise
	 * allocates a Long array of exactly size.
	 */
	public final Object[] toArray(Object[] a) {
		if (a.length >= size) {
			for (int i = 0; i < size; i++) {
				a[i] = new Long(values[i]);
			}
			return a;
		} else {
			Long[] nv = new Long[size];
			for (int i = 0; i < size; i++) {
				nv[i] = new Long(values[i]);
			}
			return nv;
		}
	}

	/**
	 * Growing to twice plus one means even an empty-capacity array gets a slot: 0 becomes 1, and
	 * 10 becomes 21.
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
		// Requests at or below the current capacity are ignored, so this only ever grows the
		// array.
		if (capacity <= values.length) {
			return;
		}
		long[] nv = new long[capacity];
		System.arraycopy(values, 0, nv, 0, size);
		values = nv;
	}

	/**
	 * shrinks the capacity to be the same as the size of this list
	 */
	public void trimToSize() {
		if (values.length > size) {
			long[] nv = new long[size];
			System.arraycopy(values, 0, nv, 0, size);
			values = nv;
		}
	}

	/**
	 * Null becomes 0, and Numbers go through longValue, so 2.7 becomes 2. Other objects are parsed
	 * from their string by StringUtil.toLong with 0L as the default.
	 */
	private static long toLong(Object o) {
		if (o == null) {
			return 0;
		}
		return o instanceof Number ? ((Number) o).longValue() : StringUtil.toLong(o
		        .toString(), 0L);
	}

	/**
	 * The copy gets its own clone of the full backing array and the same size, so it does not
	 * share storage with this list.
	 */
	public Object clone() {
		long[] nv = new long[values.length];
		nv = values.clone();
		LongList sl = new LongList(nv);
		sl.size = size;
		return sl;
	}

	public String toString() {
		// Eight characters per element is only the starting buffer size; the buffer grows as
		// needed.
		StringBuffer sb = new StringBuffer(size * 8);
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

	// ---- LongList specific method below ----
	public boolean addLong(long value) {
		ensureSize();
		values[size] = value;
		size++;
		return true;
	}

	/**
	 * After ensureSize guarantees one free slot, elements from index onward move up one so value
	 * fits at index.
	 */
	public boolean addLong(int index, long value) {
		ensureSize();
		System.arraycopy(values, index, values, index + 1, size - index);
		values[index] = value;
		size++;
		return true;
	}

	public boolean containsLong(long value) {
		for (int i = 0; i < size; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the range, then closes the gap by copying the size - index - 1 elements that follow
	 * index one slot left.
	 */
	public long removeLongAt(int index) {
		if (index >= size || index < 0) {
			throw new IndexOutOfBoundsException("IntList index:" + index + ", size: " + size);
		}
		long oldValue = values[index];
		if (index != size) {
			System.arraycopy(values, index + 1, values, index, size - index - 1);
		}
		size--;
		return oldValue;
	}

	public boolean removeLong(long value) {
		int ix = indexOfLong(value);
		if (ix == -1) {
			return false;
		}
		removeLongAt(ix);
		return true;
	}

	public int indexOfLong(long value) {
		for (int i = 0; i < size; i++) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Searches backwards and returns the last matching position, or -1.
	 */
	public int lastIndexOfLong(long value) {
		for (int i = size - 1; i >= 0; i--) {
			if (value == values[i]) {
				return i;
			}
		}
		return -1;
	}

	public long getLong(int index) {
		if (index >= size || index < 0) {
			throw new IndexOutOfBoundsException("LongList index:" + index + ", size: " + size);
		}
		return values[index];
	}

}
