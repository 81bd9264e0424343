/*
 * Holds two objects compared by value, with a linear lookup by first element over a list of pairs.
 */
package com.galvetix.util;

import java.util.List;

public class Pair {

    public Object o1;
    public Object o2;

    public Pair() {
    }

    public Pair(Object o1, Object o2) {
        this.o1 = o1;
        this.o2 = o2;
    }

    public int hashCode(){
        return o1.hashCode()+o2.hashCode();
    }

    /**
     * Any exception, such as from a null or non-Pair argument, yields false.
     */
    public boolean equals(Object object){
        try {
            Pair p = (Pair) object;
            return o1.equals(p.o1)&&o2.equals(p.o2);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first index whose o1 equals the given o1, else -1; each element must be a Pair.
     */
    public static int getIndexOfO1(List pairList, Object o1){
        for (int i = 0; i < pairList.size(); i++) {
            Pair p = (Pair) pairList.get(i);
            if (o1.equals(p.o1))
                return i;
        }
        return -1;
    }
}
