package com.galvetix.lite;

import com.galvetix.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * DoubleList <br>
 * <br>
 * double を要素とするListインタフェース実装の基本クラス。<br>
 * <br>
 * double型の配列のインタフェースを追加。<br>
 * 内部配列は各要素を直接格納する。
 */
public class DoubleList implements List, Cloneable, Serializable {

    /**
     * Elements live in values[0..size); slots from size up to values.length are spare capacity and
     * may keep stale values after a removal or clear.
     */
    private double[] values;
    private int size;

    /**
     * A capacity of 0 is allowed, since the first add grows the array to 1; a negative one fails
     * at array creation.
     */
    public DoubleList(int initialCapacity) {
        values = new double[initialCapacity];
        size = 0;
    }

    public DoubleList(double[] values) {
        // The caller's array is kept, not copied, so writes through either side show in the other
        // until a growth replaces it; every slot counts as an element.
        this.values = values;
        size = values.length;
    }

    public DoubleList() {
        this(10);
    }

    // -------------------------------------
    // List method
    // -------------------------------------

    public void add(int index, Object element) {
        addDouble(index, toDouble(element));
    }

    public boolean add(Object e) {
        return addDouble(toDouble(e));
    }

    public boolean addAll(Collection c) {
        // TODO:最適化。
        boolean ret = false;

        // Growing once to the combined size means the element-by-element path below never has to
        // regrow, as long as c yields c.size() elements.
        expand(size + c.size());

        if (c instanceof DoubleList) {
            DoubleList other = (DoubleList) c;
            if (other.size > 0) {
                expand(size + other.size);
                // Copies the other list's live elements straight after this list's last one; an
                // empty DoubleList leaves ret false.
                System.arraycopy(other.values, 0, values, size, other.size);
                ret = true;
                size += other.size;
            }

        } else {
            // ret turns true for any non-empty collection, even when its elements are null and are
            // stored as 0.
            for (Object element : c) {
                addDouble(toDouble(element));
                ret = true;
            }
        }
        return ret;
    }

    public boolean addAll(int index, Collection c) {
        // TODO:最適化。
        int add_size = 0;
        if (c instanceof DoubleList) {
            DoubleList other = (DoubleList) c;
            expand(size + other.size);

            // Example: [a,b,c] with two elements inserted at index 1 moves b and c to slots 3 and
            // 4, then copies the new values into slots 1 and 2, giving size 5.
            System.arraycopy(values, index, values, index + other.size, size - index);
            System.arraycopy(other.values, 0, values, index, other.size);
            size += other.size;

        } else {
            add_size = c.size();
            expand(size + add_size);

            // insert空間作成の move はまとめてやる。
            System.arraycopy(values, index, values, index + c.size(), size - index);

            // The tail was already moved as one block, so each converted element is written
            // straight into the gap; this assumes c yields exactly c.size() elements.
            for (Object element : c) {
                values[index++] = toDouble(element);
            }
            size += add_size;
        }
        return c.size() > 0;
    }

    public void clear() {
        size = 0;
    }

    public boolean contains(Object o) {
        return containsDouble(toDouble(o));
    }

    public boolean containsAll(Collection c) {
        // TODO:最適化。
        if (c instanceof DoubleList) {
            // Each element costs a linear scan of this list; an empty c returns true.
            DoubleList other = (DoubleList) c;
            for (int i = 0; i < other.size(); i++) {
                if (!containsDouble(other.values[i])) {
                    return false;
                }
            }

        } else {
            for (Object element : c) {
                if (!containsDouble(toDouble(element))) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof List) || o == null) {
            return false;
        }

        List other = (List) o;
        if (other.size() != size) {
            return false;
        }
        if (other instanceof DoubleList) {
            DoubleList poslist = (DoubleList) other;
            for (int i = 0; i < size; i++) {
                if (poslist.values[i] != values[i]) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                Object element = other.get(i);
                if (element == null) {
                    return false;
                }
                double value = toDouble(element);
                if (values[i] != value) {
                    return false;
                }
            }
        }
        return true;
    }

    public Object get(int index) {
        double val = getDouble(index);
        return new Double(val);
    }

    public int hashCode() {
        // Example: [1.0] gives 31 * 1 + Double.hashCode(1.0) = 31 + 1072693248 = 1072693279, the
        // same as a java.util.List holding Double 1.0.
        int h = 1;

        for (int i = 0; i < size; i++) {
            // Same as List.hashCode over Doubles; -0.0 hashes as 0.0, since equals finds them equal.
            h = 31 * h + (values[i] == 0 ? 0 : Double.hashCode(values[i]));
        }
        return h;
    }

    public int indexOf(Object o) {
        return indexOfDouble(toDouble(o));
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Walks a boxed snapshot taken by toArray, so it misses later changes, and its remove throws
     * UnsupportedOperationException.
     */
    public Iterator iterator() {

        // TODO:配列からIteratorに変換する処理を独自に実装すべきだが、重いので一旦 Arrays を流用する。
        return Arrays.asList(this.toArray()).iterator();
    }

    public int lastIndexOf(Object o) {
        return lastIndexOfDouble(toDouble(o));
    }

    public ListIterator listIterator() {
        return listIterator(0);
    }

    /**
     * Uses the same snapshot as iterator: set writes only to the snapshot, and an index outside
     * 0..size throws IndexOutOfBoundsException.
     */
    public ListIterator listIterator(int index) {

        // TODO:配列からIteratorに変換する処理を独自に実装すべきだが、重いので一旦 Arrays を流用する。
        return Arrays.asList(this.toArray()).listIterator(index);
    }

    public Object remove(int index) {
        return new Double(removeDoubleAt(index));
    }

    public boolean remove(Object o) {
        // Only the first matching value is removed.
        int pos = indexOfDouble(toDouble(o));
        if (pos < 0) {
            return false;
        }
        removeDoubleAt(pos);
        return true;
    }

    public boolean removeAll(Collection c) {
        boolean ret = false;

        if (c instanceof DoubleList) {
            DoubleList other = (DoubleList) c;
            // Every element equal to each value of the other list is removed; j-- keeps j on the
            // element that shifted into the freed slot. Example: [2,2,3] minus [2] removes twice
            // at j=0, leaving [3].
            for (int i = 0; i < other.size; i++) {
                int j = 0;
                while (j < size) {
                    if (other.values[i] == values[j]) {
                        ret = true;
                        removeDoubleAt(j);
                        j--;
                    }
                    j++;
                }
            }

        } else {
            for (Object element : c) {
                double value = toDouble(element);

                int pos = -1;
                // indexOfDouble restarts from the front after each removal, so every copy of the
                // value goes, at the cost of one scan per removal.
                while ((pos = indexOfDouble(value)) > -1) {
                    removeDoubleAt(pos);
                    ret = true;
                }
            }
        }
        return ret;
    }

    protected void removeRange(int fromIndex, int toIndex) {
        // TODO:多分来ないけどrange check必要。
        if (toIndex >= size) {
            // When the range reaches the end, nothing needs moving, so size is simply cut to
            // fromIndex.
            size = fromIndex;
        } else {
            // Example: size 5 and range [1,3) copy slots 3 and 4 to 1 and 2, and size becomes 3.
            System.arraycopy(values, toIndex, values, fromIndex, size - toIndex);
            size -= (toIndex - fromIndex);
        }
    }

    public boolean retainAll(Collection c) {
        // TODO:最適化。
        boolean ret = false;
        if (c instanceof DoubleList) {
            DoubleList other = (DoubleList) c;
            // i-- after a removal re-examines the element that shifted into slot i.
            for (int i = 0; i < size; i++) {
                if (!other.containsDouble(values[i])) {
                    removeDoubleAt(i);
                    i--;
                    ret = true;
                }
            }

        } else {
            for (int i = 0; i < size; i++) {
                // Membership follows c.contains with a boxed Double, so Double.equals applies: NaN
                // counts as present, 0.0 and -0.0 differ, and a collection of Integers retains
                // nothing.
                if (!c.contains(new Double(values[i]))) {
                    removeDoubleAt(i);
                    i--;
                    ret = true;
                }
            }
        }
        return ret;
    }

    public Object set(int index, Object element) {
        // A null element is stored as 0, as in add.
        double oldval = getDouble(index);
        values[index] = toDouble(element);
        return new Double(oldval);
    }

    public int size() {
        return size;
    }

    /**
     * Returns an independent copy rather than a view; fromIndex above toIndex fails at array
     * creation with NegativeArraySizeException.
     */
    public List subList(int fromIndex, int toIndex) {
        // TODO:多分来ないけどrange check必要。
        double[] sub = new double[toIndex - fromIndex];
        System.arraycopy(values, fromIndex, sub, 0, toIndex - fromIndex);
        return new DoubleList(sub);
    }

    public final Object[] toArray() {
        Object[] array = new Object[size];
        for (int i = 0; i < size; i++) {
            array[i] = new Double(values[i]);
        }
        return array;
    }

    public final double[] toDoubleArray() {
        double[] array = new double[size];
        for (int i = 0; i < size; i++) {
            array[i] = values[i];
        }
        return array;
    }

    public final Object[] toArray(Object[] inputa) {
        // An array that is large enough is filled from slot 0 and returned as is; one whose
        // component type cannot hold Double throws ArrayStoreException.
        if (inputa.length >= size) {
            for (int i = 0; i < size; i++) {
                inputa[i] = new Double(values[i]);
            }
            return inputa;
        }

        // A smaller array is replaced by a new Double[] of exactly size elements, whatever the
        // type of the array passed in.
        Double[] array = new Double[size];
        for (int i = 0; i < size; i++) {
            array[i] = new Double(values[i]);
        }

        return array;
    }

    //---------------------------------------
    // 内部処理
    //---------------------------------------
    private void ensureSize() {
        // TODO:とりあえず
        if (values.length == size) {
            // Doubles capacity plus one when full, e.g. 0 to 1 to 3, 10 to 21, so each single add
            // has a free slot at values[size].
            expand(values.length * 2 + 1);
        }
    }

    /**
     * The parameter shadows the field: size here is the wanted capacity, while this.size is the
     * element count used for the copy. A request at or below the current length does nothing.
     */
    private void expand(int size) {
        if (size <= values.length) {
            return;
        }
        double[] old = values;
        values = new double[size];
        System.arraycopy(old, 0, values, 0, this.size);
    }

    /**
     * メソッドtrimToSizeは、このベクタの容量を、現在のサイズにトリミングします。
     */
    public void trimToSize() {
        if (values.length > size) {
            double[] old = values;
            values = new double[size];
            System.arraycopy(old, 0, values, 0, size);
        }
    }

    private static double toDouble(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else {
            return StringUtil.toDouble(o.toString(), 0);
        }
    }

    //------------------------------------------------------------
    // java.lang.Object
    //------------------------------------------------------------
    public Object clone() {
        double[] copy = values.clone();
        DoubleList ret = new DoubleList(copy);
        // The constructor counts the whole copied array as elements, so size must be reset to this
        // list's count; spare capacity is copied too.
        ret.size = size;
        return ret;
    }

    public String toString() {
        // Prints as [1.0,2.5] with no space after the comma; size * 8 is only a starting capacity.
        StringBuffer ret = new StringBuffer(size * 8);
        ret.append("[");
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                ret.append(",");
            }
            ret.append("" + values[i]);
        }
        ret.append("]");
        return ret.toString();
    }

    //------------------------------------------------------------
    // 特殊メソッド(double型)
    //------------------------------------------------------------
    public boolean addDouble(double o) {
        ensureSize();
        values[size] = o;
        size++;
        return true;
    }

    public boolean addDouble(int index, double o) {
        ensureSize();
        // index must lie in 0..size; one above size makes the copy length negative, which
        // System.arraycopy rejects with IndexOutOfBoundsException.
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = o;
        size++;
        return true;
    }

    public boolean containsDouble(double o) {
        for (int i = 0; i < size; i++) {
            if (values[i] == o) {
                return true;
            }
        }
        return false;
    }

    public double removeDoubleAt(int index) {
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException("IntList index:" + index + ", size: " + size);
        }
        double old = values[index];
        if (index != size) {
            // Shifts the later elements left by one; for the last element the length is 0 and
            // nothing moves, and the old end slot keeps its value outside size.
            System.arraycopy(values, index + 1, values, index, size - index - 1);
        }
        size--;
        return old;
    }

    public boolean removeDouble(double o) {
        int pos = indexOfDouble(o);
        if (pos == -1) {
            return false;
        } else {
            removeDoubleAt(pos);
            return true;
        }
    }

    public int indexOfDouble(double obj) {
        for (int i = 0; i < size; i++) {
            if (obj == values[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans from the back, so the highest matching index is found first.
     */
    public int lastIndexOfDouble(double obj) {
        for (int i = size - 1; i >= 0; i--) {
            if (obj == values[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The check uses size rather than the array length, so spare slots are never readable.
     */
    public double getDouble(int index) {
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException("DoubleList index:" + index + ", size: " + size);
        }
        return values[index];
    }
}
