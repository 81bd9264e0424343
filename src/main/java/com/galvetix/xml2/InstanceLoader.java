/*
 * Builds a Java object graph from an XML DOM tree by reflection. The load methods reduce a URL,
 * file or stream to an Element, and that element's first child element becomes the root.
 * toClassAndObject chooses a converter by tag name (object, array, reference, method, string,
 * null, or a primitive type name), and the converters recurse back into it for nested elements.
 * Each loader keeps a map from id to built value, filled in document order as elements carrying id
 * or return-id are converted, so an idref can only find values registered earlier. URL references
 * load a separate loader, which is stored under its URL string.
 */
package com.galvetix.xml2;

import com.galvetix.util.GenericException;
import com.galvetix.util.ReflectUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * インスタンスのロード.
 */
public class InstanceLoader {

	/** ルートインスタンス. */
	protected ClassAndObject rootClassAndObject;

	/** id とインスタンスの HashMap. */
	protected HashMap hashIdAndObj = new HashMap();

	/** 参照 InstanceLoader のURLとの HashMap */
	protected HashMap hashRefInstanceLoader = new HashMap();
	
	/**
	 * コンストラクタ.
	 */
	protected InstanceLoader(){}
	
	/**
	 * クラスインスタンスの取得.
	 * @return クラスインスタンス.
	 */
	public ClassAndObject getRootClassAndObject() {
		return rootClassAndObject;
	}

	/**
	 * ルートオブジェクトのクラスの取得.
	 * @return ルートオブジェクトのクラス.
	 */
	public Class getRootClass() {
		// rootClassAndObject is assigned only inside load(Element), so a loader made with the bare
		// constructor has no root and this dereference throws NullPointerException.
		return rootClassAndObject.c;
	}

	/**
	 * ルートオブジェクの取得.
	 * @return ルートオブジェクト.
	 */
	public Object getRootObject() {
		return rootClassAndObject.o;
	}

	/**
	 * id タグに対応する ClassAndObject の取得.
	 * @return ClassAndInstance.
	 */
	protected ClassAndObject getClassAndObject(String id) {
		// Returns null for an id that has not been registered yet.
		return (ClassAndObject)hashIdAndObj.get(id);
	}

	/**
	 * reference タグの場所に入っている InstanceLoader の取得.
	 * @param url : reference タグ内の URL
	 */
	public InstanceLoader getReferenceInstanceLoader(String url){
		// The key is the url attribute text exactly as written, so two spellings of the same
		// location are stored as separate entries.
		return (InstanceLoader)hashRefInstanceLoader.get(url);
	}
	public InstanceLoader[] getReferenceInstanceLoaders(){
		// Copies the values into an array while holding the map's monitor; the order follows
		// HashMap iteration and is unspecified.
		synchronized(hashRefInstanceLoader){
			Collection col= hashRefInstanceLoader.values();
			InstanceLoader[] il= new InstanceLoader[col.size()];
			Iterator it= col.iterator();
			for(int cnt= 0; cnt<il.length; cnt++){
				il[cnt]= (InstanceLoader)it.next();
			}
			return il;
		}
	}

	/**
	 * テスト
	 */
	public static void main(String[] arg0) {

		try{
			InstanceLoader ins= InstanceLoader.load((new File("array.xml")).toURL().openStream());
			Object o= ins.getRootClassAndObject().o;
			System.out.println(o+":"+o.getClass().getName());
			// Follows element index 1 of each nested Object[] and prints it, stopping at the first
			// value that is not an Object[]; an array shorter than two elements throws, and the
			// catch prints the error.
			while(true){
				if(o instanceof Object[]){
					Object[] oo= (Object[])o;
					System.out.println(""+oo.length);
					o= oo[1];
					System.out.println(o+":"+o.getClass().getName());
				}else{
					break;
				}
			}
			System.out.println("end");
		}catch(Exception e){
			e.printStackTrace();	
		}
	}

	/**
	 * URL またはファイルからのロード.
	 * @param resource XML を含む URL
	 */
	public static InstanceLoader load(String resource) throws GenericException {

		// The string is first tried as a URL; a plain path with no scheme fails here and is
		// retried as a file. Any other failure, including a parse error inside load(InputStream),
		// also triggers the file retry, and only the second failure produces the thrown message.
		try{
			// trying url...
			URL url= new URL(resource);
			return InstanceLoader.load(url.openStream());
		}catch(Exception e){
			try{
				// trying file resource...
				File f= new File(resource);
				return InstanceLoader.load(f.toURL().openStream());
			}catch(Exception e1){
				throw new GenericException("InstanceLoader.load() can not access url : "+resource);
			}
		}
	}
	/**
	 * InputStream からのロード.
	 * @param is XML の InputStream
	 */
	public static InstanceLoader load(InputStream is) throws GenericException {
		// The document element is passed as the base, so the root object is its first child
		// element rather than the document element itself.
		return load(DOMUtil.getDocument(is).getDocumentElement());
	}

	/**
	 * Element からのロード (最初の子要素をルートとする).
	 * @param baseElement XML の Element
	 */
	public static InstanceLoader load(Element baseElement) throws GenericException {
		try {
			// For example, in <root><object class="X"/></root> the object element becomes the
			// root.
			Element targetElement= DOMUtil.getFirstChildElement(baseElement);
			if(targetElement==null){
				throw new GenericException("root element not found");
			}
			InstanceLoader instanceLoader= new InstanceLoader();
			// ルートクラスの生成
			instanceLoader.rootClassAndObject= instanceLoader.toClassAndObject(targetElement);
			return instanceLoader;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenericException(e);
		}
	}

	/**
	 * プリミティブ要素から ClassAndObject への変換.
	 * @param elem プリミティブ要素
	 * @return ClassAndObject
	 */
	protected ClassAndObject toPrimitiveClassAndObject(Element elem) throws GenericException {

		// Handles elements whose tag is the primitive type, such as <int>42</int>, which gives
		// Integer 42 paired with int.class.
		try {
			String tagName= elem.getTagName();
			String id= elem.getAttribute("id");

			// Only the first child node is read. An empty element gives a null node, so the check
			// below throws NullPointerException, which is wrapped. A leading comment node fails
			// the text-node test.
			Node node= elem.getFirstChild();

			if(node.getNodeType()!=Node.TEXT_NODE){
				throw new GenericException("InstanceLoader.toPrimitiveClassAndObject() no text in tag name:"+tagName);
			}

			// The text is not trimmed, so "<int> 42</int>" makes Integer.valueOf throw, and the
			// error is wrapped.
			ClassAndObject instance= ClassAndObject.toPrimitiveClassAndObject(tagName,((Text)node).getData());
			// DOM getAttribute returns an empty string for a missing attribute, so the length test
			// is what skips registration.
			if(id!=null && id.length()!=0){
			 	hashIdAndObj.put(id,instance);
			}
			
			return instance;

		}catch(Exception e){
			throw new GenericException(e);
		}
	}

	/**
	 * 各要素から ClassAndObject への変換.
	 * @param elem 要素
	 * @return ClassAndObject
	 */
	protected ClassAndObject toClassAndObject(Element elem) throws GenericException {

		// Declared outside the try so that the wrapping error can name the tag being converted.
		String tagName= null;

		try{
			tagName= elem.getTagName();
			if("object".equals(tagName)){
				return toGenericClassAndObject(elem);
			}else if("array".equals(tagName)){
				return toArrayClassAndObject(elem);
			}else if("reference".equals(tagName)){
				return toReferenceClassAndObject(elem);
			}else if("method".equals(tagName)){
				// A method element at this level has no receiver object, so it needs a class
				// attribute (static call) or an idref attribute.
				return callMethod(null,elem);
			}else if("string".equals(tagName)){
				ClassAndObject cao= new ClassAndObject();
				cao.c= String.class;
				cao.o= DOMUtil.getTextInElement(elem);
				return cao;
			}else if("null".equals(tagName)){
				return new ClassAndObject(null,null);
			}else{
				// Any unrecognized tag ends up here, and toPrimitiveClassAndObject rejects tag
				// names that are not one of the eight primitive types.
				return toPrimitiveClassAndObject(elem);
			}	
		}catch(Exception e){
			throw new GenericException("InstanceLoader.toClassAndObject() tagname="+tagName,e);
		}
	}


	/**
	 * 要素から Object へのジェネリック変換.
	 * <p>class コンストラクタの引数およびそのメソッドの実行を
	 * init, method 要素でサポートする。
	 * @param elem 各要素
	 * @return ClassAndObject
	 * 
	 */
	protected ClassAndObject toGenericClassAndObject(Element elem) throws GenericException {

		try{
			String ctag= elem.getAttribute("class");
			String id= elem.getAttribute("id");

			// A primitive class attribute, as in <object class="int">3</object>, is read the same
			// way as a primitive tag.
			if(ClassAndObject.isPrimitive(ctag)){
				// primitive
				Node node= elem.getFirstChild();

				if(node.getNodeType()==Node.TEXT_NODE){
					ClassAndObject instance=ClassAndObject.toPrimitiveClassAndObject(ctag,((Text)node).getData());
					if(id!=null && id.length()!=0){
			 			hashIdAndObj.put(id,instance);
					}
					return instance;
				}else{
					throw new GenericException("InstanceLoader.toGenericObject() no text in primitive attribute name:"+ctag);
				}
			}else{

				// class
				ClassAndObject cao= new ClassAndObject();
				cao.c= Class.forName(ctag);

				Element initElement= DOMUtil.getFirstChildElementByTagName(elem,"init");
				if(initElement!=null){
					// Converting the init children also registers any ids they carry.
					List lparam= getClassAndObjectOfParameter(initElement);

					Class[] paramTypes= new Class[lparam.size()];
					Object[] params= new Object[lparam.size()];
					for(int cnt=0; cnt<paramTypes.length; cnt++){
						ClassAndObject tmpCAO= (ClassAndObject)lparam.get(cnt);
						paramTypes[cnt]= tmpCAO.c;
						params[cnt]= tmpCAO.o;
					}

					// Constructors are matched by parameter count only. Each public constructor
					// with the right arity is tried in getConstructors order until one succeeds;
					// newInstance unboxes wrapper arguments for primitive parameters.
					Constructor[] constructors= cao.c.getConstructors();
					Exception cause= null;
					for(int cnt=0; cnt<constructors.length; cnt++){
						if(constructors[cnt].getParameterTypes().length==paramTypes.length){
							try{
								cao.o= constructors[cnt].newInstance(params);
								break;
							}catch(Exception e){
								// the constructor's own failure is kept over an argument mismatch
								if(!(cause instanceof InvocationTargetException)) cause= e;
							}
						}
					}
					// o stays null when no constructor has that arity or every candidate failed.
					// In the first case cause is null.
					if(cao.o== null){
						throw new GenericException("InstanceLoader.toGenericObject() can not initialize class:"+ctag,cause);
					}
				}else{
					// Without an init child, the class is built through its public no-argument
					// constructor.
					cao.o=cao.c.newInstance();
				}
				// The id is registered before fields and children are processed, so nested method,
				// field or reference elements can idref the object under construction.
				if(id!=null && id.length()!=0){
				 	hashIdAndObj.put(id,cao);
				}
				// set fields
				setFields(cao,elem);

				NodeList children=elem.getChildNodes();
				int nodeCount = children.getLength();

				// Children are handled in document order. init children match none of the branches
				// below, because they were already consumed above.
				for (int i = 0; i < nodeCount; i++) {
					try{
						Node node= children.item(i);
						if(node.getNodeType()==Node.ELEMENT_NODE){
							String tn= ((Element)node).getTagName();
							if(tn.equals("method")){
								callMethod(cao,(Element)node);
							}else if(tn.equals("field")){
								// set field from object
								String fn= ((Element)node).getAttribute("name");
								// The first child element whose conversion is non-null is
								// assigned, and the loop then stops.
								Element[] fels= DOMUtil.getChildElements((Element)node);
								for(int fe= 0; fe<fels.length; fe++){
									ClassAndObject fcao= toClassAndObject(fels[fe]);
									if(fcao!=null){
										// getField finds public fields only, including inherited
										// ones; an unknown name throws and is wrapped.
										Field fld= cao.c.getField(fn);
										fld.set(cao.o,fcao.o);
										break;
									}
								}
							}else if(tn.equals("object")){
								// A nested object child is built only for its side effects, such
								// as registering its id; the result is discarded.
								toClassAndObject((Element)node);
							}
						}
					}catch(Exception e){
						throw new GenericException(e);
					}
				}
				return cao;
			}

		}catch(Exception e){
			throw new GenericException(e);
		}
	}

	/**
	 * オブジェクトのフィールドに値を設定する.
	 */
	protected void setFields(ClassAndObject cao, Element elem) throws GenericException{

		// Each public field, including inherited ones, is checked against three attribute forms in
		// priority order: field-value-, field-idref-, field-url-. The first non-empty form wins
		// for that field.
		Field[] fields= cao.c.getFields();
		for(int cnt=0; cnt<fields.length; cnt++){
			String fname= fields[cnt].getName();
			try{
				// set by string value
				String strval= elem.getAttribute("field-value-"+fname);
				if(strval!=null && strval.length()>0){
					// The attribute text is converted by ReflectUtil.createObject according to the
					// field's declared type.
					fields[cnt].set(cao.o,ReflectUtil.createObject(fields[cnt].getType(),strval));
					continue;
				}

				// referenceIDREF
				String idref= elem.getAttribute("field-idref-"+fname);
				if(idref!=null && idref.length()>0){
					// An idref not yet registered leaves the field unchanged without an error.
					ClassAndObject cao2=(ClassAndObject)hashIdAndObj.get(idref);
					if(cao2!=null){
						fields[cnt].set(cao.o,cao2.o);
					}
					continue;
				}

				// reference url
				String url= elem.getAttribute("field-url-"+fname);
				if(url!=null && url.length()>0){
					// The referenced document gets its own loader with its own id map. A later
					// field with the same url loads it again and replaces the stored entry.
					InstanceLoader il= load(url);
					hashRefInstanceLoader.put(url,il);
					fields[cnt].set(cao.o,il.getRootClassAndObject().o);
					continue;
				}
			}catch(GenericException ge){
				throw ge;
			}catch(Exception e){
			}
		}
	}

	/**
	 * メソッドの呼出し.
	 * <p>method タグのサポートを行う。
	 * 子要素から引数を取得する。
	 * loadがスタティックに呼ばれた場合は、スタティックメソッドのみがサポートされる。
	 * @param thisObj method タグが呼び出されるときは呼び出し先のオブジェクト
	 * @param elem 各要素
	 * @return ClassAndObject
	 * 
	 */
	protected ClassAndObject callMethod(ClassAndObject thisObj,Element elem) throws GenericException {

		try{
			String methodName= elem.getAttribute("name");
			String caoID= elem.getAttribute("return-id");
			String clazzIDRef= elem.getAttribute("idref");

			// target
			ClassAndObject cao;

			// class
			if(clazzIDRef!=null && clazzIDRef.length()>0){
				cao= (ClassAndObject)hashIdAndObj.get(clazzIDRef);
			}else{
				cao= new ClassAndObject();
				String clazzName= elem.getAttribute("class");
				if(clazzName!=null && clazzName.length()>0){
					cao.c= Class.forName(clazzName);
				}else if(thisObj!=null){
					// Reached only when there is no class attribute, so inside an object element a
					// class attribute still turns the call into a static one.
					cao= thisObj;
				}else{
					throw new GenericException("InstanceLoader.callMethod() unknown method type. method:"+methodName+"class "+clazzName);
				}
			}


			if(methodName==null || methodName.length()==0){
				throw new GenericException("InstanceLoader.callMethod() element method must have an attribute 'name'");
			}


			// invoke
			List lparam= getClassAndObjectOfParameter(elem);
			Class[] paramTypes= new Class[lparam.size()];
			Object[] params= new Object[lparam.size()];
			for(int cnt=0; cnt<paramTypes.length; cnt++){
				ClassAndObject tmpCAO= (ClassAndObject)lparam.get(cnt);
				paramTypes[cnt]= tmpCAO.c;
				params[cnt]= tmpCAO.o;
			}

			// result
			ClassAndObject result=new ClassAndObject();

			// Candidates are public methods, including inherited ones, matched by name and
			// argument count only. The first one that invokes without throwing wins. An
			// InvocationTargetException is printed and the next candidate is tried; other
			// exceptions, such as argument type mismatches, are skipped without output.
			Method[] methods= cao.c.getMethods();
			for(int cnt=0; cnt<methods.length; cnt++){
				if(methods[cnt].getName().equals(methodName)){
					if(methods[cnt].getParameterTypes().length==paramTypes.length){
						try{
							result.o= methods[cnt].invoke(cao.o,params);
							// The declared return type is used, so a void method yields void.class
							// with a null value.
							result.c= methods[cnt].getReturnType();
							// return-id registers the call's result for later idref use.
							if(caoID!=null && caoID.length()!=0){
				 				hashIdAndObj.put(caoID,result);
							}
							return result;
						}catch(InvocationTargetException e){
							e.printStackTrace();
						}catch(Exception ee){
						}
					}
				}
			}
			throw new GenericException("InstanceLoader.callMethod() can not call method. class:"+cao.c.getName()+" method:"+methodName+" param count "+params.length);

		}catch(Exception e){
			throw new GenericException(e);
		}
	}

	/**
	 * 子要素から ClassAndObject オブジェクトを取得する.
	 * @param elem 要素
	 * @return ArrayList 内の ClassAndObject
	 */
	protected ArrayList getClassAndObjectOfParameter(Element elem) throws GenericException {
		// Only element children count; text and whitespace are ignored and document order is kept.
		// No element children gives an empty list, which selects zero-argument members.
		NodeList childNodes= elem.getChildNodes();
		int size= childNodes.getLength();
		ArrayList list= new ArrayList();
		for(int i=0; i<size; i++){
			Node n= childNodes.item(i);
			if(n.getNodeType()==Node.ELEMENT_NODE){
				list.add(toClassAndObject((Element)n));
			}
		}
		return list;
	}

	/**
	 * 配列要素から ClassAndObject への変換.
	 * @param elem 配列要素
	 * @return ClassAndObject
	 */
	protected ClassAndObject toArrayClassAndObject(Element elem) throws GenericException {

		try {
			String ctag= elem.getAttribute("class");
			String id= elem.getAttribute("id");

			// dimension
			int dimension=1;
			try{
				dimension= Integer.parseInt(elem.getAttribute("dimension"));
			}catch(Exception e){}

			// length
			int length=0;
			// length is required; a missing attribute fails parsing.
			try{
				length= Integer.parseInt(elem.getAttribute("length"));
				if(length<0){
					// This message is caught just below and replaced by the generic illegal-length
					// message.
					throw new GenericException("InstanceLoader.toArrayClassAndObject() illegal array length:"+length+": class:"+ctag);
				}
			}catch(Exception e){
				throw new GenericException("InstanceLoader.toArrayClassAndObject() illegal array length: class:"+ctag);
			}

			// class
			Class c= ReflectUtil.getClass(ctag);
			// dimension
			Object entity= null;
			// Only the outermost level gets the length. For element type E, dimension 2 and length
			// 3: pass 1 creates E[0] and sets c to E[].class; pass 2 creates an E[][] of length 3
			// with null slots and sets c to E[][].class. Inner arrays must come from nested array
			// elements.
			for(int cnt=1; cnt<=dimension; cnt++){
				entity= Array.newInstance(c,cnt==dimension?length:0);
				c= entity.getClass();
			}

			NodeList children=elem.getChildNodes();
			int nodeCount = children.getLength();


			for (int i = 0; i < nodeCount; i++) {
				try{
					Node node= children.item(i);
					if(node.getNodeType()==Node.ELEMENT_NODE){
						Element at = (Element)node;
						// Children other than at are ignored.
						if(!"at".equals(at.getTagName())){
							continue;
						}
						// An index outside 0..length-1 throws ArrayIndexOutOfBoundsException,
						// which is wrapped.
						int index= Integer.parseInt(at.getAttribute("index"));
						// The value is the at element's first child element.
						ClassAndObject ins= toClassAndObject(DOMUtil.getFirstChildElement(at));
						ClassAndObject.setObjectToArray(entity,index,ins);
					}
				}catch(Exception e){
					throw new GenericException(e);
				}
			}

			// c now holds the array's own class. The id is registered only after the slots are
			// filled, so slot values cannot idref the enclosing array.
			ClassAndObject ins=new ClassAndObject(c,entity);
			if(id!=null && id.length()!=0){
				hashIdAndObj.put(id,ins);
			}

			return ins;

		}catch(Exception e){
			throw new GenericException(e);
		}
	}

	/**
	 * IDREF to ClassAndObject 変換.
	 * @param elem IDREF
	 * @return ClassAndObject
	 */
	protected ClassAndObject toReferenceClassAndObject(Element elem) throws GenericException {

		try {
			// Three forms are checked in order: idref, then url, then a nested method element.
			String id= elem.getAttribute("id");
			String idref= elem.getAttribute("idref");
			if(idref!=null && idref.length()>0){
				ClassAndObject ins= (ClassAndObject)hashIdAndObj.get(idref);
				if(ins==null){
					throw new GenericException("InstanceLoader.toReferenceClassAndObject() unknown idref : "+idref);
				}
				if(id!=null && id.length()!=0){
			 		// The new id becomes an alias for the same ClassAndObject instance.
			 		hashIdAndObj.put(id,ins);
				}
				return ins;
			}
			String url= elem.getAttribute("url");
			if(url!=null && url.length()>0){
				InstanceLoader il= load(url);
				hashRefInstanceLoader.put(url,il);
				ClassAndObject ins= il.getRootClassAndObject();
				if(id!=null && id.length()!=0){
			 		hashIdAndObj.put(id,ins);
				}
				return ins;
			}

			NodeList children=elem.getChildNodes();
			int nodeCount = children.getLength();
			Element method=null;

			// Only the first method child element is used.
			for (int i = 0; i < nodeCount; i++) {
				Node node= children.item(i);
				if(node.getNodeType()==Node.ELEMENT_NODE){
					Element tmp= (Element)node;
					if(tmp.getTagName().equals("method")){
						method= tmp;
						break;
					}
				}
			}
			if(method==null){
				throw new GenericException("InstanceLoader.toReferenceClassAndObject() reference does not work");
			}
			// The call has no receiver object, so the method element needs a class or idref
			// attribute.
			ClassAndObject cao= callMethod(null,method);
			if(id!=null && id.length()!=0){
				hashIdAndObj.put(id,cao);
			}
			return cao;

		}catch(Exception e){
			throw new GenericException(e);
		}
	}


	
	/**
	 * class と object のセット.
	 */
	static class ClassAndObject {

		/** Class インスタンス. */
		public Class c;

		/** Object インスタンス. */
		public Object o;

		/** コンストラクタ. */
		public ClassAndObject(){};
		
		/** コンストラクタ. */
		public ClassAndObject(Class c, Object o) {
			this.c= c;
			this.o= o;
		}

		/**
		 * プリミティブ指定要素から ClassAndObject の取得.
		 * @param ctag Class Tag
		 * @param data テキスト
		 * @return ClassAndObject
		 */
		public static ClassAndObject toPrimitiveClassAndObject(String ctag, String data) throws GenericException {

			// Each of the eight names yields a wrapper value paired with the primitive class, so
			// constructor calls, method calls and array stores see the primitive type.
			try {

				ClassAndObject instance= new ClassAndObject();

				if("int".equals(ctag)){
					instance.o= Integer.valueOf(data);
					instance.c= int.class;
				}else if("long".equals(ctag)){
					instance.o= Long.valueOf(data);
					instance.c= long.class;
				}else if("short".equals(ctag)){
					instance.o= Short.valueOf(data);
					instance.c= short.class;
				}else if("char".equals(ctag)){
					// Only the first character is used and any others are ignored; empty text
					// throws StringIndexOutOfBoundsException, which is wrapped.
					instance.o= new Character(data.charAt(0));
					instance.c= char.class;
				}else if("byte".equals(ctag)){
					instance.o= Byte.valueOf(data);
					instance.c= byte.class;
				}else if("float".equals(ctag)){
					instance.o= Float.valueOf(data);
					instance.c= float.class;
				}else if("double".equals(ctag)){
					instance.o= Double.valueOf(data);
					instance.c= double.class;
				}else if("boolean".equals(ctag)){
					// Never fails: any text other than a case-insensitive "true" gives false.
					instance.o= Boolean.valueOf(data);
					instance.c= boolean.class;
				}else{
					throw new GenericException("InstanceLoader.toPrimitiveClassAndObject() unknown primitive type: "+ctag);
				}
				return instance;

			}catch(Exception e){
				throw new GenericException(e);
			}
		}


		/**
		 * プリミティブ指定かどうかの取得.
		 *
		 */
		public static boolean isPrimitive(String ctag) {
			// Recognizes the same eight names as toPrimitiveClassAndObject; null gives false.
			if("int".equals(ctag)){
				return true;
			}else if("long".equals(ctag)){
				return true;
			}else if("short".equals(ctag)){
				return true;
			}else if("char".equals(ctag)){
				return true;
			}else if("byte".equals(ctag)){
				return true;
			}else if("float".equals(ctag)){
				return true;
			}else if("double".equals(ctag)){
				return true;
			}else if("boolean".equals(ctag)){
				return true;
			}else{
				return false;
			}
		}


		/**
		 * プリミティブ指定をサポートするための setObject.
		 * @param entity 配列オブジェクト
		 * @param index インデックス
		 * @param obj ClassAndObject
		 */
		public static void setObjectToArray(Object entity, int index, ClassAndObject obj) 
			throws GenericException{

			// A primitive class selects the matching typed Array setter, with the wrapper value
			// unboxed.
			if(obj.c.equals(int.class)){
				Array.setInt(entity,index,(Integer)obj.o);
			}else if(obj.c.equals(long.class)){
				Array.setLong(entity,index,(Long)obj.o);
			}else if(obj.c.equals(short.class)){
				Array.setShort(entity,index,(Short)obj.o);
			}else if(obj.c.equals(char.class)){
				Array.setChar(entity,index,(Character)obj.o);
			}else if(obj.c.equals(byte.class)){
				Array.setByte(entity,index,(Byte)obj.o);
			}else if(obj.c.equals(float.class)){
				Array.setFloat(entity,index,(Float)obj.o);
			}else if(obj.c.equals(double.class)){
				Array.setDouble(entity,index,(Double)obj.o);
			}else if(obj.c.equals(boolean.class)){
				Array.setBoolean(entity,index,(Boolean)obj.o);
			}else{
				// Reference types are stored directly; Array.set throws IllegalArgumentException
				// if the value does not fit the component type.
				Array.set(entity,index,obj.o);
			}
		}
	}

}
