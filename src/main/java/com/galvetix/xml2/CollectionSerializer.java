/*
 * Serializes a non-null Collection as an object element of the given class, with one add method
 * element per item in iteration order.
 */
package com.galvetix.xml2;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection を [object class="ArrayList"][method name="add"][..value..]の形式に変換.
 */
class CollectionSerializer implements SerializerInterface {

	public boolean isSerializable(Class clazz,Object o){
		// A null value is refused even when clazz is a Collection type.
		if(o==null){
			return false;
		}
		return Collection.class.isAssignableFrom(clazz);
	}

	public boolean isAttributeObject(Class clazz,Object o){
		return false;
	}

	public String toAttributeString(Class clazz,Object o){
		return null;
	}

	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {
		Element result= doc.createElement("object");
		// clazz is what gets written, so the recorded class is the one the caller passed, not
		// necessarily o's runtime class.
		result.setAttribute("class",clazz.getName());

		Iterator it= ((Collection)o).iterator();
		while(it.hasNext()){
			Object value= it.next();
			Element method= doc.createElement("method");
			method.setAttribute("name","add");
			// A null item is passed with Object.class as its type, since it has no runtime class.
			method.appendChild(mgr.toElement(value==null?Object.class:value.getClass(),value,doc));
			result.appendChild(method);
		}
		return result;
	}
}
