package com.galvetix.xml2;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Object から XML を作成するユーティリティ.
 */
public class InstanceSerializer {

	/** Serializer 格納 Vector */
	protected final Vector vecSerializer= new Vector();

	/**
	 * コンストラクタ.
	 */
	public InstanceSerializer(){
		loadSerializer();
	}
	
	/**
	 * シリアライザのロード
	 */
	protected void loadSerializer() {
		// 順番には意味があるので注意！！
                addSerializer(new NullSerializer());
                addSerializer(new ClassSerializer());
                addSerializer(new ArraySerializer());
		addSerializer(new StringSerializer());
		addSerializer(new PrimitiveSerializer());
		addSerializer(new PrimitiveWrapperSerializer());
		addSerializer(new CollectionSerializer());
                addSerializer(new MapSerializer());
		addSerializer(new ObjectSerializer());
 		
	}

	/**
	 * Serializer の登録.
	 */
	public void addSerializer(SerializerInterface si) {
		vecSerializer.add(si);
	}

	/**
	 * 要素の属性値として表現可能かどうかの判断.
	 * @param clazz クラス
	 * @param o オブジェクト
	 */
	public boolean isAttributeObject(Class clazz, Object o){
		return getSerializer(clazz,o).isAttributeObject(clazz,o);
	}
	
	/**
	 * Serializer の取得.
	 *
	 */
	public SerializerInterface getSerializer(Class clazz, Object o) {
		Enumeration en= vecSerializer.elements();
		while(en.hasMoreElements()){
			SerializerInterface si= (SerializerInterface)en.nextElement();
			if(si.isSerializable(clazz,o)){
				return si;
			}
		}
		throw new IllegalStateException("serializer not found");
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
	 * Object の要素化.
	 * @param clazz クラス
	 * @param o オブジェクト
	 */
	public Element toElement(Class clazz,Object o, Document doc) throws IllegalAccessException {
		return getSerializer(clazz,o).toElement(clazz,o,doc,this);
	}
}
