/*
 * Turns primitive values into XML for InstanceSerializer. As fields, every primitive except char
 * is written as an attribute string taken from toString. Chars, and primitives written on their
 * own, become an element named after the primitive type, with the value as text. A '\0' char is
 * instead written as a call to Array.getChar on a one-element char array, at index 0.
 */
package com.galvetix.xml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * プリミティブを [int]1[/int] などの形式に変換.
 * フィールドでは char 以外を field-value-xxx 属性にする
 * (ReflectUtil.createObject は char の値を trim するため空白文字を読み戻せない).
 */
class PrimitiveSerializer implements SerializerInterface {

	public boolean isSerializable(Class clazz,Object o){
		return clazz.isPrimitive();
	}

	public boolean isAttributeObject(Class clazz,Object o){
		return !char.class.equals(clazz);
	}

	public String toAttributeString(Class clazz,Object o){
		return o.toString();
	}

	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {
		if(Character.valueOf('\0').equals(o)){
			// XML には '\0' を書けないので new char[1] の [0] として読み戻させる
			Element result= doc.createElement("method");
			result.setAttribute("class","java.lang.reflect.Array");
			result.setAttribute("name","getChar");
			Element array= doc.createElement("array");
			array.setAttribute("class","char");
			array.setAttribute("length","1");
			result.appendChild(array);
			// The index is serialized through mgr like any other int value.
			result.appendChild(mgr.toElement(int.class,Integer.valueOf(0),doc));
			return result;
		}
		Element result= doc.createElement(clazz.getName());
		result.appendChild(doc.createTextNode(o.toString()));
		return result;
	}
}
