package com.galvetix.xml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * null -> [null]の形式.
 */
class NullSerializer implements SerializerInterface {

	/**
	 * シリアライズ可能かどうかの判断.
	 */
	public boolean isSerializable(Class clazz,Object o){
		if(o==null){
			return true;
		}
		return false;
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
	 * null を [null]の形式に変換.
	 */
	public Element toElement (Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException {
		
		return doc.createElement("null");
	}
}
