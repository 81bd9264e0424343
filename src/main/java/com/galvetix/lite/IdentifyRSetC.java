/*
 * Keeps a running count of stored objects, raised or lowered after each successful insert or
 * removal. objectCount then returns it directly instead of scanning the slots.
 */
package com.galvetix.lite;

public class IdentifyRSetC extends IdentifyRSet {

    public static final long serialVersionUID = 239842949L;

    public IdentifyRSetC(int size){ super(size); }
    public IdentifyRSetC(){}

    /**
     * Tracks only changes made through the overridden methods below.
     */
    protected int countObject = 0;
    public int objectCount() {
        return countObject;
    }

    public Object removeFirst(){
	Object ret = super.removeFirst();
	if ( ret != null) {
	    countObject--;
	}
	return ret;
    }

    public boolean remove( Object element )
    {
	boolean ret = super.remove( element );
	if ( ret ) {
	    countObject--;
	}
	return ret;
    }

    public boolean setIfNotContains( Object value ){
	if ( super.setIfNotContains( value )) {
	    countObject++;
	    return true;
	} else {
	    return false;
	}
    }

    public void setNew( Object value ){
	super.setNew( value );
	countObject++;
    }
}
