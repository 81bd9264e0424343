/*
 * Checks ArrayUtil's int, byte and Object helpers by comparing each returned array with the
 * expected one. The cases cover removing duplicates while keeping the order of first occurrences,
 * dropping elements missing from an allowed set, removing by value or index, appending, printing
 * and null-aware equality.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArrayUtilTest {
    @Test
    public void removesDuplicatesAndUnknownsKeepingFirstOrder() {
        // Each value stays at the place of its first occurrence: 3 first, then 1, then 2, so the
        // later 3 and 1 are dropped.
        assertArrayEquals(new int[] {3, 1, 2}, ArrayUtil.removeDuplicate(new int[] {3, 1, 3, 2, 1}));
        int[] a = {4, 4, 5, 4};
        assertArrayEquals(new int[] {4, 5}, ArrayUtil.removeDuplicateUnsafe(a));
        // 5 is not in the allowed set {1, 2} and the second 2 is a repeat, which leaves 2 then 1
        // in input order.
        assertArrayEquals(new int[] {2, 1}, ArrayUtil.removeDuplicateAndRemoveUnknown(new int[] {2, 5, 2, 1}, new int[] {1, 2}));
        // a single unknown element is filtered too
        assertEquals(0, ArrayUtil.removeDuplicateAndRemoveUnknown(new int[] {5}, new int[] {1, 2}).length);
        assertEquals(0, ArrayUtil.removeDuplicateAndRemoveUnknown(new byte[] {5}, new byte[] {1, 2}).length);
        assertArrayEquals(new byte[] {-1, 2}, ArrayUtil.removeDuplicateAndRemoveUnknown(new byte[] {-1, 7, 2, -1}, new byte[] {2, -1}));
        // A null allowed set filters out every element, giving an empty array.
        assertEquals(0, ArrayUtil.removeDuplicateAndRemoveUnknown(new int[] {1, 2}, null).length);
    }

    @Test
    public void removeAddAndCompare() {
        int[] a = {1, 2, 1, 3};
        // When the value is absent, the very same array instance comes back.
        assertSame(a, ArrayUtil.removeAll(a, 9));
        assertArrayEquals(new int[] {2, 3}, ArrayUtil.removeAll(a, 1));
        assertArrayEquals(new int[] {2, 3}, ArrayUtil.removeAllUnsafe(new int[] {1, 2, 1, 3}, 1));
        assertArrayEquals(new byte[] {2, 4}, ArrayUtil.removeAt(new byte[] {2, 3, 4}, 1));
        assertArrayEquals(new Object[] {"a", "c"}, ArrayUtil.remove(new Object[] {"a", "b", "c"}, "b"));
        // a still holds its four original elements here, so removeAll returned a new array instead
        // of shrinking a.
        assertArrayEquals(new int[] {1, 2, 1, 3, 7}, ArrayUtil.addLast(a, 7));
        assertEquals("{1,2,1,3}", ArrayUtil.toString(a));
        assertTrue(ArrayUtil.equals(new Object[] {null, "x"}, new Object[] {null, "x"}));
        assertFalse(ArrayUtil.equals(new int[] {1}, null));
    }
}
