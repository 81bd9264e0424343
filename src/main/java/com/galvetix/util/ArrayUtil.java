/*
 * Static helpers for int, byte and Object arrays: deduplication, filtering, element insertion and
 * removal, search, comparison and formatting. Methods named Unsafe compact the caller's array in
 * place. The other methods build new arrays, though several return the input itself when nothing
 * changes.
 */
package com.galvetix.util;

import com.galvetix.lite.IntList;

import java.util.ArrayList;

public class ArrayUtil {
    
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    
    
    /**
     * Keeps the first occurrence of each value in order by overwriting the input; {3,1,3,2} leaves
     * a as {3,1,2,2} and returns a new {3,1,2}, while a duplicate-free input is returned as is.
     */
    public static int[] removeDuplicateUnsafe(int[] a){
    	if(a.length <= 1)
    		return a;
    	
    	int index = 0;
    	for(int i=0; i<a.length; i++){
    		boolean found = false;
    		for(int j=0; j<index; j++){
    			if(a[i] == a[j]){
    				found = true;
    				break;
    			}
    		}
    		
    		if(!found){
    			if(i != index){
    				a[index] = a[i];
    			}
    			index ++;
    		}
    	}
    	
    	if(index != a.length){
    		int b[] = new int[index];
    		System.arraycopy(a, 0, b, 0, index);
    		return b;
    	}else{
    		return a;
    	}
    }
    
    public static int[] removeDuplicate(int[] a){
    	if(a.length <= 1)
    		return a;
    	
    	// IntList preserves first-seen order; inputs of length 0 or 1 come back as the same array.
    	IntList list = new IntList(a.length);
    	
    	for(int i=0; i<a.length; i++){
    		if(!list.containsInt(a[i]))
    			list.addInt(a[i]);
    	}
    	return list.toIntArray();
    }
    
    /**
     * Keeps only values found in knowns, once each and in order; a null knowns makes every lookup
     * fail and yields an empty array.
     */
    public static int[] removeDuplicateAndRemoveUnknown(int[] a, int[] knowns){
    	if(a.length == 0)
    		return a;
    	
    	IntList list = new IntList(a.length);
    	
    	for(int i=0; i<a.length; i++){
    		if(!list.containsInt(a[i])){
    			if(indexOf(knowns,a[i]) >= 0)
    				list.addInt(a[i]);
    		}
    	}
    	return list.toIntArray();
    }
    
    public static byte[] removeDuplicateAndRemoveUnknown(byte[] a, byte[] knowns){
    	if(a.length == 0)
    		return a;
    	
    	IntList list = new IntList(a.length);
    	
    	for(int i=0; i<a.length; i++){
    		// Bytes widen to int for the list, so negative bytes are compared by their signed
    		// value.
    		if(!list.containsInt(a[i])){
    			if(indexOf(knowns,a[i]) >= 0)
    				list.addInt(a[i]);
    		}
    	}
    	return list.toByteArray();
    }

    /**
     * Compacts the values unequal to elm to the front of a, and returns a trimmed copy only when
     * something was removed.
     */
    public static int[] removeAllUnsafe(int[] a, int elm){
    	int index = 0;
    	for(int i=0; i<a.length; i++){
    		if(elm != a[i]){
    			if(i != index){
    				a[index] = a[i];
    			}
    			index ++;
    		}
    	}
    	
    	if(index != a.length){
    		int b[] = new int[index];
    		System.arraycopy(a, 0, b, 0, index);
    		return b;
    	}else{
    		return a;
    	}
    }
    
    public static int[] removeAll(int[] a, int elm){
    	int index = 0;
    	
    	// Counting first sizes the result exactly; with no match the input, even null, is returned
    	// unchanged.
    	int len = countOf(a, elm);
    	if(len == 0)
    		return a;

    	int b[] = new int[a.length-len];
    	for(int i=0; i<a.length; i++){
    		if(elm != a[i]){
    			b[index] = a[i];
    			index ++;
    		}
    	}
    	return b;
    }
    
    public static int indexOf(int[] a, int elm){
    	if(a == null){
    		return -1;
    	}
    	
    	for(int i=0; i<a.length; i++){
    		if(a[i] == elm)
    			return i;
    	}
    	return -1;
    }

    public static int indexOf(byte[] a, byte elm){
    	if(a == null){
    		return -1;
    	}
    	
    	for(int i=0; i<a.length; i++){
    		if(a[i] == elm)
    			return i;
    	}
    	return -1;
    }

    /**
     * Requires 0 <= index < orig.length; removing index 2 from {2,3,4} gives {2,3}.
     */
    public static byte[] removeAt(byte[] orig, int index){
    	byte[] b = new byte[orig.length-1];
    	for(int i=0; i<index; i++){	// copy orig[0] -> orig[index-1] to b[0]-> b[index-1]
    		b[i] = orig[i];
    	}
    	for(int i=index; i<b.length; i++){	// copy orig[index+1] -> orig[orig.length-1] to b[index] -> b[b.length-1]
    		b[i] = orig[i+1];
    	}
    	return b;
    }
    	
    public static int countOf(int[] a, int elm){
    	if(a == null){
    		return 0;
    	}
    	
    	int count = 0;
    	for(int i=0; i<a.length; i++){
    		if(a[i] == elm)
    			count ++;
    	}
    	return count;
    }

    public static int[] addLast(int[] a, int elm){
    	int[] b = new int[a.length+1];
    	System.arraycopy(a, 0, b, 0, a.length);
    	b[a.length] = elm;
    	return b;
    }

    public static byte[] addLast(byte[] a, byte elm){
    	byte[] b = new byte[a.length+1];
    	System.arraycopy(a, 0, b, 0, a.length);
    	b[a.length] = elm;
    	return b;
    }

    /**
     * Produces for example "{1,2,3}"; the capacity is only an initial guess.
     */
    public static String toString(int[] a){
    	if(a==null)
    		return "null";
    	
    	StringBuffer sb = new StringBuffer(a.length*5+2);
    	sb.append('{');
		for(int i=0; i<a.length; i++){	
			if(i != 0)
				sb.append(',');
			sb.append(a[i]);
		}
		sb.append('}');
		return sb.toString();
    }
    
    public static String toStringWithoutCurlyBracket(int[] a){
    	if(a==null)
    		return "null";
    	
    	StringBuffer sb = new StringBuffer(a.length*5+2);
		for(int i=0; i<a.length; i++){	
			if(i != 0)
				sb.append(',');
			sb.append(a[i]);
		}
		return sb.toString();
    }

    public static String toStringWithoutCurlyBracket(byte[] a){
    	if(a==null)
    		return "null";
    	
    	StringBuffer sb = new StringBuffer(a.length*5+2);
		for(int i=0; i<a.length; i++){	
			if(i != 0)
				sb.append(',');
			// Bytes print as signed values, so (byte)0xFF appears as -1.
			sb.append(a[i]);
		}
		return sb.toString();
    }

    
    /**
     * Null equals only null; otherwise lengths and every element must match.
     */
    public static boolean equals(int[] xs, int[] ys){
    	if(xs == null){
    		if(ys == null)
    			return true;
    		else
    			return false;
    	}
    	if(ys == null){
    		return false;
    	}
    	if(xs.length != ys.length)
    		return false;
    	
    	for(int i=0; i<xs.length; i++){
    		if(xs[i] != ys[i])
    			return false;
    	}
    	return true;
    }
    
    public static boolean equals(Object[] xs, Object[] ys){
    	if(xs == null){
    		if(ys == null)
    			return true;
    		else
    			return false;
    	}
    	if(ys == null){
    		return false;
    	}
    	if(xs.length != ys.length)
    		return false;
    	
    	for(int i=0; i<xs.length; i++){
    		// Null elements match only null; other elements use their own equals.
    		if(xs[i] == null){
    			if(ys[i] != null)
    				return false;
    		}else{
    			if(!xs[i].equals(ys[i]))
    				return false;
    		}
    	}
    	return true;
    }
    
    
    /**
     * Prints the result of removing the last of three bytes.
     */
    public static void main(String args[]){
    	byte[] a = new byte[3];
    	a[0] = 2;
    	a[1] = 3;
    	a[2] = 4;
    	a = removeAt(a, 2);
    	for(int i=0; i<a.length; i++){
    		System.out.println(a[i]);
    	}
        
        
    }
    public static Object[] add(Object[] e, Object o) {
        Object[] a = new Object[e.length + 1];
        System.arraycopy(e, 0, a, 0, e.length);
        a[e.length] = o;
        return a;
      }

    /**
     * The second copy moves the b.length - i elements after i down by one; for length 4 and i 1
     * that copies a[2..3] into b[1..2].
     */
    public static Object[] remove (Object[] a, int i){
    	Object[] b = new Object[a.length - 1];
    	System.arraycopy(a, 0, b, 0, i);
    	System.arraycopy(a, i + 1, b, i, b.length - i);
    	
    	return b;
    }

	
    public static Object[] remove (Object[] a, Object o){
    	// When the lookup gives a negative index, the same array is returned.
    	int i= Util.getArrayIndexOf(a, o);
    	
    	if(i<0)
    		return a;
    	
    	return remove(a,i);
    }
    
    public static ArrayList toArrayList(Object[] a){
    	// The capacity leaves room for one more element beyond the copied ones.
    	ArrayList al = new ArrayList(a.length+1);
    	for(int i=0; i<a.length; i++){
    		al.add(a[i]);
    	}
    	return al;
    }

}
