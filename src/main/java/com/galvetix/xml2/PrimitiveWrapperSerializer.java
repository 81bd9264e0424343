/*
 * Writes the eight boxed wrapper types as an object element whose init child holds the value
 * serialized as its primitive. That inner element is produced by the InstanceSerializer. WRAPPERS
 * and PRIMITIVES are parallel arrays: indexOf finds the class's position in WRAPPERS, and the same
 * index picks the primitive type.
 */
package com.galvetix.xml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ラッパークラスを [object class="java.lang.Integer"][init][int]1[/int][/init][/object]の形式に変換.
 */
class PrimitiveWrapperSerializer implements SerializerInterface {

	/**
	 * The order must match PRIMITIVES entry for entry; for example, Character at index 3 maps to
	 * char at index 3.
	 */
	static final Class[] WRAPPERS= {Integer.class, Long.class, Short.class, Character.class, Byte.class, Float.class, Double.class, Boolean.class};
	static final Class[] PRIMITIVES= {int.class, long.class, short.class, char.class, byte.class, float.class, double.class, boolean.class};

	public boolean isSerializable(Class clazz,Object o){
		return indexOf(clazz)>=0;
	}

	/**
	 * Linear search by equals; gives -1 for any class not listed, so isSerializable is false for
	 * it.
	 */
	static int indexOf(Class clazz){
		for(int cnt=0; cnt<WRAPPERS.length; cnt++){
			if(WRAPPERS[cnt].equals(clazz)){
				return cnt;
			}
		}
		return -1;
	}

	public boolean isAttributeObject(Class clazz,Object o){
		return false;
	}

	public String toAttributeString(Class clazz,Object o){
		return o.toString();
	}

	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {
		Element result= doc.createElement("object");
		result.setAttribute("class",clazz.getName());
		Element init= doc.createElement("init");
		init.appendChild(mgr.toElement(PRIMITIVES[indexOf(clazz)],o,doc));
		result.appendChild(init);
		return result;
	}
}
