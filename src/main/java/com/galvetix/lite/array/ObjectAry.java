package com.galvetix.lite.array;

public class ObjectAry {
    /**
     * In place: shifts a[index..count) one slot right and puts v at index. a must have a slot at count.
     */
    public static void insert(Object[] a, Object v, int index, int count) {
	System.arraycopy(a, index, a, index + 1, count - index);
	a[index] = v;
    }
}
