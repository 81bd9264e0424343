/*
 * Spreads objects over 2^pBitLength buckets, picking a bucket from the low bits of hashCode. add,
 * contains and remove act on one bucket only, while size, isEmpty, clear and the string methods
 * walk every bucket. Subclasses supply the bucket type through createCollection. The superclass
 * constructor calls it, so it runs before any subclass field is assigned.
 */
package com.galvetix.lite;

import java.util.Collection;

public abstract class HashCodeCollections {

    public Collection content[];
    public final int hashBit;
    public final int hashMask;

    public HashCodeCollections ( int pBitLength ) {
	hashBit = pBitLength;
	hashMask = mask( hashBit );
	initializeCollections();
    }

    /**
     * Sets the low pHashBit bits: 3 gives 7.
     */
    protected  int mask ( int pHashBit ) {
	int mask = 0;
	for ( int i=0; i < pHashBit; i++ ) {
	    mask |= ( 1 << i );
	}
	return mask;
    }

    /**
     * One bucket per masked value: 2 bits give a mask of 3 and 4 buckets.
     */
    public  int getIndexCount () {
	return hashMask + 1;
    }

    /**
     * Masking keeps only low bits, so a negative hash code still lands in range; hash 13 with 2
     * bits gives 13&3 = 1.
     */
    public  int getCollectionIndex ( Object pContent ) {
	return pContent.hashCode() & hashMask;
    }

    public  Collection getCollectionFor ( Object pContent ) {
	return content[ getCollectionIndex( pContent ) ];
    }

    public void initializeCollections () {
	int indexCount = getIndexCount();
	content = new Collection[indexCount];
	for ( int i = 0; i < indexCount; i++ ) {
	    content[i] = createCollection();
	}
    }

    public abstract Collection createCollection ();

    /**
     * With 2 bits this prints 3 and then 4.
     */
    public static void main ( String params[] ) {
	HashCodeCollections col = new HashCodeLsts( 2 );
	System.out.println( col.hashMask );
	System.out.println( col.getIndexCount() );
    }

    public  boolean add ( Object pContent ) {
	return getCollectionFor( pContent ).add( pContent );
    }

    public  void clear () {
	int indexCount = getIndexCount();
	for ( int i = 0; i < indexCount; i++ ) {
	    content[i].clear();
	}
    }

    public  boolean contains ( Object pContent ) {
	return getCollectionFor( pContent ).contains( pContent );
    }

    public  boolean isEmpty () {
	int indexCount = getIndexCount();
	for ( int i = 0; i < indexCount; i++ ) {
	    if ( !content[i].isEmpty() ) {
		return false;
	    }
	}
	return true;
    }

    public  boolean remove ( Object pContent ) {
	return getCollectionFor( pContent ).remove( pContent );
    }

    public  int size () {
	int size = 0;
	int indexCount = getIndexCount();
	for ( int i = 0; i < indexCount; i++ ) {
	    size += content[i].size();
	}
	return size;
    }

    /**
     * Bucket sizes joined by commas, in index order.
     */
    public String getDebugStringForSize () {
	int indexCount = getIndexCount();
	StringBuffer deBuf = new StringBuffer( indexCount * 4 );
	for ( int i = 0; i < indexCount; i++ ) {
	    if ( i != 0 ) {
		deBuf.append( ',' );
	    }
	    deBuf.append( content[i].size() );
	}
	return deBuf.toString();
    }

    /**
     * Each non-empty bucket appears as its index followed directly by its contents, with no
     * separator.
     */
    public String toString () {
	StringBuffer deBuf = new StringBuffer();
	int indexCount = getIndexCount();
	for ( int i = 0; i < indexCount; i++ ) {
	    if ( !content[i].isEmpty() ) {
		deBuf.append( i );
		deBuf.append( content[i].toString() );
	    }
	}
	return deBuf.toString();
    }
}
