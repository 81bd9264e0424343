/*
 * A list where removal nulls a slot instead of shifting, and later inserts reuse the lowest null
 * slot. Membership and removal compare by reference (==), not equals. size therefore counts null
 * holes too, while objectCount counts only filled slots.
 */
package com.galvetix.lite;

public class IdentifyRSet extends AryLst implements RSet {
    public static final long serialVersionUID = 239842939L;

    public IdentifyRSet(int size){ super(size); }
    public IdentifyRSet(){}

    /**
     * Takes the first hole if any, else appends; no duplicate check.
     */
    public void setNew( Object value ){
	for ( int i = 0; i < size; i++ ) {
	    if( ed[ i ] == null ) {
		ed[ i ] = value;
		return;
	    }
	}
	super.add( value );
    }

    /**
     * Returns false if this exact reference is already present; otherwise it fills a hole or
     * appends.
     */
    public boolean setIfNotContains( Object value ){
	if ( contains( value )) return false;
	for ( int i = 0; i < size; i++ ) {
	    if( ed[ i ] == null ) {
		ed[ i ] = value;
		return true;
	    }
	}
	super.add( value );
	return true;
    }

    public boolean contains( Object element ){
	for ( int i = 0; i < size; i++ ) if ( element == ed[ i ] ) return true;
	return false;
    }

    /**
     * Clears the lowest filled slot without shrinking size, so the slot becomes a hole for later
     * inserts.
     */
    public Object removeFirst() {
	for ( int i = 0; i < size; i++ ) {
	    if( null != ed[ i ] ) {
		Object ret = ed[ i ];
		ed[ i ] = null;
		return ret;
	    }
	}
        return null;
    }


    /**
     * null is refused up front, since it would otherwise match the first hole.
     */
    public boolean remove( Object element )
    {
	if( element==null ) return false;
	for ( int i = 0; i < size; i++ ) {
	    if( element == ed[ i ] ) {
		ed[ i ] = null;
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns the inherited array itself, holes included, so writes through it change this set.
     */
    public Object[] getRefer(){ return ed; }
    /**
     * Packs filled slots into o from index 0; o needs at least objectCount slots, and the entries
     * after them are left as they were.
     */
    public Object[] toArray( Object[]o ){
	int j = 0;
	for ( int i = 0; i < size; i++ ) {
	    if ( ed[ i ] != null ) o[ j++ ] = ed[ i ];
	}
	return o;
    }

    public int objectCount() {
	int c = 0;
	for ( int i = 0; i < size; i++ ) {
	    if ( ed[ i ] != null ) {
		c++;
	    }
	}
        return c;
    }

    /**
     * Counts slots up to size, holes included.
     */
    public int referSize() {
	return size;
    }
}
