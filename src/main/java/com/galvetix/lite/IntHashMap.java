/*
 * Hash table keyed by primitive int, with a singly linked chain per bucket. The bucket is the key
 * with its sign bit cleared, modulo the table length. put adds new entries at the head of their
 * chain and rehashes into a larger table once count reaches threshold.
 */
package com.galvetix.lite;

public class IntHashMap {

    private transient Entry[] table;
    private transient int count;
    /**
     * Count at which the next new key triggers rehash.
     */
    private int threshold;

    public IntHashMap() {
	this( 20 );
    }

    public IntHashMap( int initialCapacity ) {
	// Zero or negative capacities become 4.
	if ( initialCapacity<=0 ) initialCapacity = 4;
	table = new Entry[initialCapacity];
	threshold = calcHashThreshold( initialCapacity );
    }

    public int size() {
	return count;
    }

    public boolean isEmpty() {
	return count == 0;
    }

    protected int calcHashThreshold( int size ) {
	// Divides before multiplying: 20 gives 15 and 4 gives 3, but 3 gives 0, so the first put on
	// such a table rehashes at once.
	return ( size/4 * 3 );
    }

    /**
     * Calls equals on the argument, so value must be non-null.
     */
    public boolean containValue( Object value ) {
	Entry tab[] = table;

        for ( int i =  tab.length ; i-- > 0; ) {
            for ( Entry e = tab[i]; e != null; e = e.next ) {
                if ( value.equals( e.value ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsKey( int key ) {
	Entry tab[] = table;
	int hash = key;
	// Clearing the sign bit keeps the index non-negative: key -1 becomes 2147483647, which is 7
	// modulo 20.
	int index = ( hash & 0x7FFFFFFF ) % tab.length;

        for ( Entry e = tab[index]; e != null; e = e.next ) {
            if ( ( e.key == key ) ) {
                return true;
            }
        }
	return false;
    }

    public Object get( int key ) {
	Entry tab[] = table;
	int hash = key;
	int index = ( hash & 0x7FFFFFFF ) % tab.length;
	for ( Entry e = tab[index]; e != null; e = e.next ) {
	    if ( ( e.key == key ) ) {
		return e.value;
            }
        }
	return null;
    }



    /**
     * Capacity becomes 2n+1, so 20 goes to 41 with threshold 41/4*3 = 30. Entries are relinked
     * rather than copied, and chain order can change.
     */
    protected void rehash() {
	int oldCapacity = table.length;
	Entry oldMap[] = table;

	int newCapacity = oldCapacity * 2 + 1;
	table = new Entry[ newCapacity ];
	threshold = calcHashThreshold( newCapacity );

        for ( int i = oldCapacity; i-- > 0; ) {
	    Entry old = oldMap[i];
            while ( old != null ) {
                Entry e = old;
                old = old.next;

		int hash = e.key;
		int newIndex = ( hash & 0x7FFFFFFF ) % newCapacity;
                e.next = table[ newIndex ];
                table[ newIndex ] = e;
            }
        }
    }



    /**
     * An existing key only has its value replaced and keeps count unchanged. The growth check uses
     * the count before this entry, and index is recomputed because the table length changed.
     */
    public Object put( int key, Object value ) {
	Entry tab[] = table;
	int hash = key;
	int index = ( hash & 0x7FFFFFFF ) % tab.length;

        for ( Entry e = tab[index] ; e != null ; e = e.next ) {
	    if ( ( e.key == key ) ) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }

        if ( count>= threshold ) {
	    rehash();
	    tab = table;
	    index = ( hash & 0x7FFFFFFF ) % tab.length;
        }

        Entry e = tab[index];
        tab[index] = new Entry( key, value, e );
        ++count;
        return null;
    }

    /**
     * Walks the chain keeping the previous node so the match can be unlinked from the middle or
     * from the head.
     */
    public Object remove( int key ) {
	Entry tab[] = table;
	int hash = key;
	int index = ( hash & 0x7FFFFFFF ) % tab.length;

        Entry rm_prev=null;
	Entry rm = tab[ index ];

	while ( ( rm != null )&&( rm.key != key )) {
            rm_prev = rm;
            rm = rm.next;
        }

        if ( rm != null ) {
            if ( rm_prev!=null )
                rm_prev.next=rm.next;
            else
                tab[ index ] = rm.next;

            --count;
            Object oldvalue = rm.value;
            // The value is cleared on the detached entry before it is dropped.
            rm.value = null;
            rm = null;
            return oldvalue;
        }

        return null;
    }

    public synchronized void clear() {
	for ( int i = table.length ; --i >= 0;  ) table[i] = null;
        count = 0;
    }

    /**
     * One chain node holding the key, its value and the next node in the same bucket.
     */
    private static class Entry {

	int key;
	Object value;
	Entry next;

	protected Entry( int key, Object value, Entry next ) {
	    this.key = key;
	    this.value = value;
	    this.next = next;
	}
    }
}
