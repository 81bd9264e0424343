/*
 * Gives int-array code one shared empty array, taken from ArrayUtil.
 */
package com.galvetix.lite.array;

import com.galvetix.util.ArrayUtil;

public class IntAryUtil {
    public static final int[] EMPTY_ARY = ArrayUtil.EMPTY_INT_ARRAY;
}
