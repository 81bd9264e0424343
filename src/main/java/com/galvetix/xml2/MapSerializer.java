/*
 * Serializes a non-null Map as an object element naming the given class, with one method element
 * named put per entry. Each put element has two children: the key and then the value, each
 * serialized through the InstanceSerializer. InstanceLoader rebuilds the map by creating the class
 * with its public no-argument constructor and invoking each put with both children as arguments.
 */
package com.galvetix.xml2;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Map を [object class="HashMap"][method name="put"][..key..][..value..]の形式に変換.
 */
class MapSerializer implements SerializerInterface {

	/**
	 * シリアライズ可能かどうかの判断.
	 */
	public boolean isSerializable(Class clazz,Object o){
		// Null values are declined here and left to NullSerializer, which InstanceSerializer
		// registers first.
		if(o==null){
			return false;
		}
		return Map.class.isAssignableFrom(clazz);
	}

	public boolean isAttributeObject(Class clazz,Object o){
		return false;
	}

	/**
	 * Object をプリミティブの属性値として文字列化する.
	 * @param clazz クラス
	 * @param o オブジェクト
	 */
	public String toAttributeString(Class clazz,Object o){
		return null;
	}

	/**
	 * Map を [object class="HashMap"][method name="put"][..key..][..value..]の形式に変換.
	 */
	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {

		if(o==null){
			return doc.createElement("null");
		}

		Element result= doc.createElement("object");
		result.setAttribute("class",clazz.getName());

		Map m= (Map)o;
		Element method;
		Object key;
		Object value;

		// Entries are written in the map's own iteration order, and the loader replays the put
		// calls in that order.
		Iterator it= m.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry= (Map.Entry)it.next();
			method= doc.createElement("method");
			method.setAttribute("name","put");

			key= entry.getKey();
			value= entry.getValue();

			// A null key or value is passed with Object.class so that serializer lookup has a
			// class; NullSerializer then emits a null element.
			method.appendChild(mgr.toElement(key==null?Object.class:key.getClass(),key,doc));
			method.appendChild(mgr.toElement(value==null?Object.class:value.getClass(),value,doc));

			result.appendChild(method);
		}
		
		return result;
	}
}
