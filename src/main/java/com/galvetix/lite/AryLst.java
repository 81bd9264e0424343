package com.galvetix.lite;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * A raw List on an Object array. ed and size are open to the subclasses of this package,
 * which read and write the slots directly.
 */
public class AryLst extends AbstractList implements Serializable {
    public static final long serialVersionUID = 239842919L;

    Object[] ed;

    int size;

    public AryLst(int capacity) {
	ed = new Object[capacity];
    }

    public AryLst() {
	this(10);
    }

    public int size() {
	return size;
    }

    public Object get(int index) {
	checkIndex(index, size);
	return ed[index];
    }

    public Object set(int index, Object element) {
	checkIndex(index, size);
	Object old = ed[index];
	ed[index] = element;
	return old;
    }

    public void add(int index, Object element) {
	checkIndex(index, size + 1);
	ensureSize();
	System.arraycopy(ed, index, ed, index + 1, size - index);
	ed[index] = element;
	size++;
	modCount++;
    }

    public boolean add(Object element) {
	ensureSize();
	ed[size++] = element;
	modCount++;
	return true;
    }

    public Object remove(int index) {
	checkIndex(index, size);
	Object old = ed[index];
	System.arraycopy(ed, index + 1, ed, index, size - index - 1);
	ed[--size] = null;
	modCount++;
	return old;
    }

    public void clear() {
	for (int i = 0; i < size; i++) ed[i] = null;
	size = 0;
	modCount++;
    }

    /**
     * Fills o, which must have room for size elements, and returns it.
     */
    public Object[] toArray(Object[] o) {
	System.arraycopy(ed, 0, o, 0, size);
	return o;
    }

    /**
     * shrinks the capacity to be the same as the size of this list
     */
    public void trimToSize() {
	if (size < ed.length) {
	    Object[] ne = new Object[size];
	    System.arraycopy(ed, 0, ne, 0, size);
	    ed = ne;
	}
    }

    private static void checkIndex(int index, int limit) {
	if (index < 0 || index >= limit) {
	    throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + limit);
	}
    }

    private void ensureSize() {
	if (ed.length == size) {
	    expand(ed.length * 2 + 1);
	}
    }

    private void expand(int capacity) {
	Object[] ne = new Object[capacity];
	System.arraycopy(ed, 0, ne, 0, size);
	ed = ne;
    }
}
