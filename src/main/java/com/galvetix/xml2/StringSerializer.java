/*
 * Writes a String as a string element holding the value as a text node. Only the exact String
 * class is accepted, and isAttributeObject always returns false, so strings never become field
 * attributes.
 */
package com.galvetix.xml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * String を [string]text[/string]の形式に変換.
 * 属性値にはしない (空文字列の field-value は InstanceLoader が読み飛ばすため).
 */
class StringSerializer implements SerializerInterface {

	public boolean isSerializable(Class clazz,Object o){
		return String.class.equals(clazz);
	}

	public boolean isAttributeObject(Class clazz,Object o){
		return false;
	}

	public String toAttributeString(Class clazz,Object o){
		return o.toString();
	}

	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {
		Element result= doc.createElement("string");
		result.appendChild(doc.createTextNode(o.toString()));
		return result;
	}
}
