package com.galvetix.xml2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * InstanceSerializer が使う要素化のインターフェース.
 * 書き出した要素は InstanceLoader で読み戻せること.
 */
public interface SerializerInterface {

	/**
	 * シリアライズ可能かどうかの判断.
	 * @param clazz クラス (フィールドでは宣言された型)
	 * @param o オブジェクト
	 */
	public boolean isSerializable(Class clazz,Object o);

	/**
	 * 要素の属性値 (field-value-xxx) として表現可能かどうかの判断.
	 */
	public boolean isAttributeObject(Class clazz,Object o);

	/**
	 * Object を要素の属性値として文字列化する.
	 */
	public String toAttributeString(Class clazz,Object o);

	/**
	 * Object の要素化.
	 */
	public Element toElement(Class clazz,Object o, Document doc, InstanceSerializer mgr) throws IllegalAccessException;
}
