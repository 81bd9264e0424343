/*
 * Counts occurrences per key, stored as Integer values in the inherited sorted map. login raises a
 * key's count and logout lowers it, removing the key when it reaches zero. These methods
 * synchronize on the counter.
 */
package com.galvetix.lite;

/**
 * Hash counter
 */
public class HashCounter extends HMap {
    private static Integer one=new Integer(1);
    
    public HashCounter(int size) { super( size ); }
    public HashCounter() { super(); }

    public synchronized void login( Object key ) {
        Integer counter=(Integer)get(key);
	if ( counter==null ) put(key,one);
	else {
	    int c=counter.intValue();
	    put(key,new Integer(c+1));
	}
    }

    /**
     * Returns false without counting when limit is 0 or the count already reached it; with limit
     * 2, the first two calls succeed and the third fails.
     */
    public synchronized boolean login( Object key,int limit ) {
	Integer counter=(Integer)get(key);
	if ( limit==0 ) return(false);
	if ( counter==null ) {
	    put( key,one );
	} else {
	    int c=counter.intValue();
	    if ( c<limit ) put(key, new Integer(c+1));
	    else return(false);
	}
	return(true);
    }

    /**
     * A key with no count only logs a debug line when debugging is on.
     */
    public synchronized void logout( Object key ) {
        Integer counter=(Integer)get( key );
	if ( counter==null ) {
	    if ( Dump.DEBUG ) Dump.out.debug( "HashObjectCounter counter mismatch !!!!!!!!!!" );
	    return;
	}
	int c=counter.intValue();
	if ( --c==0 ) remove( key );
	else put( key, new Integer(c) );
    }

    public synchronized int getCount( Object key ) {
        Integer counter=(Integer)get(key);
	if ( counter==null ) return( 0 );
	return( counter.intValue() );
    }
}
