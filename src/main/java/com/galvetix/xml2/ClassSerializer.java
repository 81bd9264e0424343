/*
 * Writes a Class object as a method element calling ReflectUtil.getClass, whose single argument is
 * the class name serialized by mgr as a String.
 */
package com.galvetix.xml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class を [method class="com.galvetix.util.ReflectUtil" name="getClass"][string]name[/string]の形式に変換.
 * (プリミティブ型の Class も読み戻せるよう ReflectUtil.getClass を使う)
 */
class ClassSerializer implements SerializerInterface {

	public boolean isSerializable(Class clazz,Object o){
		return Class.class.equals(clazz);
	}

	public boolean isAttributeObject(Class clazz,Object o){
		return false;
	}

	public String toAttributeString(Class clazz,Object o){
		return null;
	}

	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {
		Element result= doc.createElement("method");
		result.setAttribute("class","com.galvetix.util.ReflectUtil");
		result.setAttribute("name","getClass");
		result.appendChild(mgr.toElement(String.class,((Class)o).getName(),doc));
		return result;
	}
}
