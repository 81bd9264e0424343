/*
 * Makes each bucket of the hash-code collection set an Lst instance.
 */
package com.galvetix.lite;

import java.util.Collection;

public class HashCodeLsts extends HashCodeCollections {

    public HashCodeLsts ( int pBitLength ) {
	super( pBitLength );
    }

    public Collection createCollection () {
	return new Lst();
    }
}
