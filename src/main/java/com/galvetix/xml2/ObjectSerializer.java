package com.galvetix.xml2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  オブジェクトの要素化.
 */
public class ObjectSerializer implements SerializerInterface {

	/**
	 * シリアライズ可能かどうかの判断.
	 */
	public boolean isSerializable(Class clazz,Object o){
		return true;
	}

	/**
	 * 要素の属性値として表現可能かどうかの判断.
	 * @param clazz クラス
	 * @param o オブジェクト
	 */
	public boolean isAttributeObject(Class clazz,Object o){
		return false;
	}

	/**
	 * Object を要素の属性値として文字列化する.
	 * @param clazz クラス
	 * @param o オブジェクト
	 */
	public String toAttributeString(Class clazz,Object o){
		return o.toString();
	}


	/**
	 * オブジェクトの変換.
	 * 1. public でない field および static field は変換しない
	 * 2. 属性値として表現可能な値を持つ field は
	 *      field-value-yyy="zzz"としてフィールド名と文字列化した値を属性として所持する
	 * 3. そのほかの field (値が null のものを含む) は
	 * 	[field name="xxx"][value]の形で記述
	 */
	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {

		if(o==null){
			return doc.createElement("null");
		}

		Element result= doc.createElement("object");
		result.setAttribute("class",clazz.getName());

		Element elem= null;

		Field[] fields= clazz.getFields();
		for(int cnt=0; cnt<fields.length; cnt++){
			// static フィールドは強制的に無視
			if(Modifier.isStatic(fields[cnt].getModifiers())){
				continue;
			}
			Class c= fields[cnt].getType();
			Object onow= fields[cnt].get(o);
			if(onow==null){
				elem= doc.createElement("field");
				elem.setAttribute("name",fields[cnt].getName());
				elem.appendChild(doc.createElement("null"));
				result.appendChild(elem);
			}else if(mgr.isAttributeObject(c,onow)){
				String strval= mgr.toAttributeString(c,onow);
				result.setAttribute("field-value-"+fields[cnt].getName(),strval);
			}else{
				elem= doc.createElement("field");
				elem.setAttribute("name",fields[cnt].getName());
				elem.appendChild(mgr.toElement(onow.getClass(),onow,doc));
				result.appendChild(elem);
			}
		}

		return result;
	}
}
