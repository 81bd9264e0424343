/*
 * Makes each bucket of the hash-code collection set an AryLst instance.
 */
package com.galvetix.lite;

import java.util.Collection;

public class HashCodeAryLst extends HashCodeCollections {

    public HashCodeAryLst ( int pBitLength ) {
	super( pBitLength );
    }

    public Collection createCollection () {
	return new AryLst();
    }
}
