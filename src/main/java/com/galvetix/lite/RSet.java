package com.galvetix.lite;

/**
 * A set kept by reference identity, with holes left by removal (see IdentifyRSet).
 */
public interface RSet {
    void setNew(Object value);

    boolean setIfNotContains(Object value);

    boolean contains(Object element);

    Object removeFirst();

    boolean remove(Object element);

    Object[] getRefer();

    Object[] toArray(Object[] o);

    int objectCount();

    int referSize();
}
