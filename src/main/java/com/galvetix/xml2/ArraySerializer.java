/*
 * Serializes an array to an array element that records the innermost element type, the dimension
 * count and the length. It writes one at child for each non-null element, and each element value
 * is handed back to mgr.
 */
package com.galvetix.xml2;

import java.lang.reflect.Array;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 配列を [array class="要素の型" dimension="次元" length="N"][at index="i"][..value..]の形式に変換.
 * dimension は 2 次元以上のときだけ書く. null の要素は書かない (読み戻すと null のまま).
 */
class ArraySerializer implements SerializerInterface {

	public boolean isSerializable(Class clazz,Object o){
		return clazz.isArray();
	}

	public boolean isAttributeObject(Class clazz,Object o){
		return false;
	}

	public String toAttributeString(Class clazz,Object o){
		return null;
	}

	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {
		Class component= o.getClass().getComponentType();
		Class base= component;
		int dimension= 1;
		// Walks component types down to the base. For int[][], the component is int[], the base is
		// int and the dimension is 2.
		while(base.isArray()){
			base= base.getComponentType();
			dimension++;
		}

		Element result= doc.createElement("array");
		result.setAttribute("class",base.getName());
		if(dimension>1){
			result.setAttribute("dimension",String.valueOf(dimension));
		}
		int length= Array.getLength(o);
		result.setAttribute("length",String.valueOf(length));

		for(int cnt=0; cnt<length; cnt++){
			Object value= Array.get(o,cnt);
			if(value==null){
				continue;
			}
			Element at= doc.createElement("at");
			at.setAttribute("index",String.valueOf(cnt));
			// Primitive components pass the component type, since Array.get returns a wrapper such
			// as Integer; other elements pass their runtime class.
			at.appendChild(mgr.toElement(component.isPrimitive()?component:value.getClass(),value,doc));
			result.appendChild(at);
		}
		return result;
	}
}
