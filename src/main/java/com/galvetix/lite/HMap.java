/*
 * Keeps a map in two parallel arrays. emt holds each key at an even slot with its value right
 * after it, and hash holds each key's hashCode in ascending order at the same pair position.
 * Lookups binary-search hash, then compare keys with equals across the run of equal hash codes.
 * put finds its insertion point the same way, and add and remove shift both arrays so they stay
 * aligned and sorted. Keys must be non-null, because hashCode is called on them.
 */
package com.galvetix.lite;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Hash Map Class
 */
public class HMap implements Map , Cloneable , Serializable{

	// メンバ
	Object[] emt;
	/**
	 * hash[i] is the hashCode of the key at emt[2*i]; the first size entries must stay in
	 * ascending order or the binary searches miss keys.
	 */
	int[] hash;
	/**
	 * Number of pairs in use; slots past size*2 in emt and past size in hash are spare capacity.
	 */
	int size;

	// コンストラクタ
	public HMap() { this(8); }
	/**
	 * Builds a map with the same pair capacity and copies only the used slots; the copied key and
	 * value references are shared with this map.
	 */
	public Object clone(){
        HMap newMap =new HMap( hash.length ); 
		System.arraycopy( emt , 0 , newMap.emt , 0 , size*2 );
		System.arraycopy( hash , 0 , newMap.hash , 0 , size );
		newMap.size = this.size;
		return newMap;
	}
	/**
	 * Capacity counts pairs, so emt gets two slots per pair: 8 gives 16 object slots and 8 hash
	 * slots.
	 */
	public HMap( int initialCapacity ){
		emt = new Object[initialCapacity*2];
		hash = new int[initialCapacity];
	}

	// サイズコントロール
	public void clear(){
		// Only used slots are nulled so the references are released; stale hash entries stay, but
		// nothing reads past size.
		for ( int ii=0; ii < size*2; ii++ ) emt[ii] = null;
		size = 0;
	}

	/**
	 * Shrinks both arrays to exactly size pairs; the next add grows them again through
	 * ensureCapacity.
	 */
	public void trimToSize(){
        int capacity=hash.length;
		if ( size < capacity ){
			Object[] oldemt = emt;
			int[] oldhash = hash;
			emt=new Object[size*2];
			hash=new int[size];
			System.arraycopy( oldemt , 0 , emt , 0 , size*2 );
			System.arraycopy( oldhash , 0 , hash , 0 , size );
		}
	}
	
	
    public boolean containsKey( Object key ) {
        return getIndex( key ) >= 0;
    }
	
	// アクセス用:
	public Object getKey( int index ){ return emt[index*2]; }
	/**
	 * index is a pair position: the key sits at emt[2*index] and its value at the slot after it.
	 */
	public Object getValue( int index ){ return emt[index*2+1]; }
	public void setValue( int index, Object obj ){ emt[index*2+1]=obj; }
	
	// Hash検索
	public int getIndex( Object key ){
		// Binary search on the key's hash code. On a hit, the key there is checked first and then
		// neighbours on both sides while they share the hash. With hashes [3,5,5,9] and target 5,
		// idx is 1; if that key differs, ci=0 stops at hash 3, then ci=2 is tried.
		int top = 0;
		int bottom = size-1;
		int target = key.hashCode();
		while( true ){
			if( bottom < top ) return -1;
			else if( bottom == top ) return ( ( target == hash[top] && key.equals( getKey(top)))? top : -1 );
			int idx = (top+bottom)/2;
			int h = hash[idx];
			if(  h  == target ){
				if( getKey(idx).equals( key )) return idx;
				// scan neighbours sharing the same hash code
				for ( int ci=idx-1; ci >= top && target == hash[ci]; ci-- ) if ( getKey(ci).equals( key )) return ci;
				for ( int ci=idx+1; ci <= bottom && target == hash[ci]; ci++ ) if ( getKey(ci).equals( key )) return ci;
				return -1;
			}
			if( target < h ) bottom = idx - 1;
			else top = idx + 1;
		}
	}

	/**
	 * pIndex must hold the key's hash code. The scan walks down to 0 and then up to size while
	 * hashes stay equal, so it covers the whole run of equal codes.
	 */
	private int getIndexBySameHashObjectIndex( int pIndex, Object key ) {
		int hash_code = key.hashCode();
		int ci = pIndex;
		while( ci >= 0 && hash[ci] == hash_code ){
			if( key.equals( getKey( ci ))) return ci;
			ci--;
		}
		ci = pIndex+1;
		while( ci < size && hash[ci] == hash_code ){
			if( key.equals( getKey( ci ))) return ci;
			ci++;
		}
		//NOT FOUND
		return -1;
	}

	// 挿入先Index検索
	public int getHashIndex( int target_hash ){
		// Returns the index of some entry with the target hash, or else the first index whose hash
		// is larger, which may be size. With hashes [2,7] and target 5: idx 0 has 2, so top=1; idx
		// 1 has 7, so bottom=0; the result is 1.
		int top = 0;
		int bottom = size-1;
		while( true ){
			if( bottom < top ) return top;
			int idx = (top+bottom)/2;
			int h = hash[idx];
			if(  h  == target_hash ) return idx;
			if( target_hash < h ) bottom = idx - 1;
			else top = idx + 1;
		}
    }

	// 過剰サービス
    public boolean containsValue( Object value ) {
        // Linear scan; Objects.equals lets a null argument match a stored null value.
        for ( int ii=0; ii<size; ii++ ) if ( Objects.equals( getValue(ii), value )) return( true );
        return( false );
    }
	public int indexOfValue( Object value ) {
        for ( int ii=0; ii<size; ii++ ) if ( Objects.equals( getValue(ii), value )) return( ii );
        return( -1 );
    }
    public Set entrySet(){ throw new UnsupportedOperationException(); } 



	// Map 実装
    public Object get ( Object key ) {
		// null comes back both for a missing key and for a key mapped to null; containsKey tells
		// the two apart.
		int idx = getIndex( key );
		if( idx < 0 ) return null;
		else return getValue( idx );
    }
    public boolean isEmpty() { return size == 0; } 
    public Set keySet() { throw new UnsupportedOperationException(); } 
    /**
     * If an equal key exists in the run of matching hashes, only its value is replaced and the old
     * value is returned. Otherwise the pair goes in at the insertion point, which is ahead of that
     * run or at the sorted spot, so hash order holds, and null is returned.
     */
    public Object put ( Object key, Object value ) {
		int target_hash = key.hashCode();
		int insertIndex = getHashIndex( target_hash );
		if ( size <= insertIndex ) add( size, key, value ); // adding
		else {
			// HashCode exists?
			if ( size > 0 && hash[ insertIndex ] == target_hash ){
				int index = getIndexBySameHashObjectIndex( insertIndex , key );
				if ( index >= 0 ){ // must replace
					Object o = getValue( index );
					setValue( index, value );
					return o;
				}
			}
			add( insertIndex, key, value );
		}
		return null;
    }
    public void putAll( Map t ) {
		// An HMap source goes through putHMap, which reserves capacity once before copying.
		if( t instanceof HMap ) putHMap(( HMap )t );
		else {
			Set s = t.entrySet();
			Iterator it = s.iterator();
			while( it.hasNext() ){
				Map.Entry entry = ( Map.Entry )it.next();
				put( entry.getKey(), entry.getValue());
			}
		}
    }
	public void putHMap( HMap t ) {
		// Reserves room for the sum of both sizes; overlapping keys only replace values, so the
		// reservation can exceed what is used.
		ensureCapacity( size()+t.size());
		for ( int ii=0; ii < t.size; ii++ ) put( t.getKey(ii),t.getValue(ii));
    }
    /**
     * Returns the removed value, or null when the key is absent.
     */
    public Object remove( Object key ) {
		int idx = getIndex(key);
		if ( idx < 0 ) return null;
		else {
			Object value = getValue(idx);
        	remove( idx );
        	return value;
		}
    }
    public int size() { return size; } 
    public Collection values() { throw new UnsupportedOperationException(); } 



	/**
	 * idx runs from 0 to size, and callers must pick it so hash order holds, as put does with
	 * getHashIndex. ensureCapacity must run before the copies because it can replace both arrays.
	 * po and end are offsets, so they stay valid after growth.
	 */
	public void add( int idx, Object key, Object val ){

		int po = idx*2;
		int end = size*2;

		ensureCapacity( size+1 ); // サイズ＋１分の容量保証
		// ArrayCopy
		System.arraycopy( emt   , po , emt  , po+2, end - po );
		System.arraycopy( hash   , idx , hash   , idx+1, size - idx );
		emt[po] = key;
		emt[po+1] = val;
		hash[idx] = key.hashCode();
		++size;
	}
	/**
	 * Shifts the later pairs one place left, then nulls the last two object slots so the dropped
	 * references are released.
	 */
	public void remove( int idx ) {
		// turn to offset for the emt index
		int po = idx*2;
		int end = size*2;
		int len = size-idx-1;

		if ( len > 0 ){
			System.arraycopy( emt  , po + 2, emt , po , len*2 );
			System.arraycopy( hash  , idx + 1, hash , idx , len );
		}
		emt[end-1]=null;
		emt[end-2]=null;
		--size;
	}
		
	/**
	 * Grows to one and a half times the request plus one. Adding to a full map of 8 asks for 9 and
	 * gets 14 pairs, with only the used part copied.
	 */
	public void ensureCapacity( int capacity ){
		if ( capacity > hash.length ){
			Object[] oldemt = emt;
			int[] oldhash = hash;
			int newCapacity = ( ( capacity*3 )/2 )+1;
			hash=new int[newCapacity];
			emt=new Object[newCapacity*2];
			// ArrayCopy
			System.arraycopy( oldemt  , 0 , emt  , 0 , size*2 );
			System.arraycopy( oldhash  , 0 , hash  , 0 , size );
		}
	}

	/**
	 * Format is {key(hash)=value;...} in stored hash order.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append( "{" );
		for ( int ii=0; ii < size; ii++ ){
			sb.append( getKey(ii));
			sb.append( "(" ); 
			sb.append( hash[ii] ); 
			sb.append( ")" ); 
			sb.append( "=" ); 
			sb.append( getValue( ii ) );
			sb.append( ";" );
		}
		sb.append( "}" );
		return sb.toString();
	}

	/**
	 * hashCode returns only n, so keys with the same n but a different s collide and exercise the
	 * equal-hash runs; equals needs s to be non-null.
	 */
	static class TestKey {
		public int n;
		public String s;

		public boolean equals( Object o ){
			if ( !( o instanceof TestKey )) return false;
			TestKey t = ( TestKey )o;
			if ( n == t.n && s.equals( t.s )) return true;
			return false;
		}

		public int hashCode(){
			return n;
		}

		public String toString(){
			return "[" + n + ":" + s + "]";
		}
	}

}
