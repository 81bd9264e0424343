/*
 * Wraps JAXP parsing, document creation and serialization, turning any failure into a
 * GenericException. It also offers walks over an element's direct children that pick elements,
 * match tag names or gather text. fromTextHash and toTextHash map between a HashMap and flat
 * elements named by key that hold the value as text.
 */
package com.galvetix.xml2;

import com.galvetix.util.GenericException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM ユーティリティ.
 */
public class DOMUtil {

	/**
	 * InputStream からの Document の取得.
	 * @param is XML の InputStream
	 */
	public static Document getDocument(InputStream is) throws GenericException {
		try{
			// A new default factory is built on each call. By default it is not namespace-aware,
			// so tag names keep any prefix.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		}catch(Exception e){
			throw new GenericException("DOMUtil.getDocument() can not parse",e);
		}
	}

	/**
	 * 空の Document の作成.
	 */
	public static Document createDocument() throws GenericException {
		try{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}catch(Exception e){
			throw new GenericException(e);
		}
	}

	/**
	 * Document の書き出し.
	 * @param doc Document
	 * @param os 出力先 (閉じない)
	 * @param enc エンコーディング
	 * @param indent インデントするかどうか
	 */
	public static void writeToOutputStream(Document doc, OutputStream os, String enc, boolean indent) throws GenericException {
		try{
			// newTransformer() with no stylesheet gives an identity transform, so the document is
			// written as is in encoding enc.
			Transformer t= TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING,enc);
			t.setOutputProperty(OutputKeys.INDENT,indent?"yes":"no");
			t.transform(new DOMSource(doc),new StreamResult(os));
			os.flush();
		}catch(Exception e){
			throw new GenericException(e);
		}
	}

	/**
	 * 最初の子要素の取得.
	 * @return 子要素がなければ null
	 */
	public static Element getFirstChildElement(Element elem) {
		for(Node n= elem.getFirstChild(); n!=null; n= n.getNextSibling()){
			if(n.getNodeType()==Node.ELEMENT_NODE){
				return (Element)n;
			}
		}
		return null;
	}

	/**
	 * 指定タグ名の最初の子要素の取得 (直下の子要素のみ).
	 * @return 子要素がなければ null
	 */
	public static Element getFirstChildElementByTagName(Element elem, String tagName) {
		for(Node n= elem.getFirstChild(); n!=null; n= n.getNextSibling()){
			if(n.getNodeType()==Node.ELEMENT_NODE && tagName.equals(((Element)n).getTagName())){
				return (Element)n;
			}
		}
		return null;
	}

	/**
	 * 子要素の取得.
	 * @return 子要素の配列 (null は返さない)
	 */
	public static Element[] getChildElements(Element elem) {
		return getChildElementsByTagNameIgnoreNS(elem,null);
	}

	/**
	 * ネームスペースプレフィックスを無視して指定タグ名の子要素を取得する (直下の子要素のみ).
	 * @param tagName タグ名 (null はすべて)
	 */
	public static Element[] getChildElementsByTagNameIgnoreNS(Element elem, String tagName) {
		ArrayList list= new ArrayList();
		NodeList children= elem.getChildNodes();
		for(int cnt=0; cnt<children.getLength(); cnt++){
			Node n= children.item(cnt);
			if(n.getNodeType()!=Node.ELEMENT_NODE){
				continue;
			}
			// Both names drop everything up to the first colon, so tagName "x:item" matches child
			// tags item and y:item.
			if(tagName==null || localName(tagName).equals(localName(((Element)n).getTagName()))){
				list.add(n);
			}
		}
		return (Element[])list.toArray(new Element[list.size()]);
	}

	private static String localName(String tagName) {
		// Without a colon, indexOf gives -1 and the +1 yields 0, so the whole name is kept; "a:b"
		// gives "b".
		return tagName.substring(tagName.indexOf(':')+1);
	}

	/**
	 * 要素内のテキストの取得 (trim しない).
	 * @return テキストがなければ ""
	 */
	public static String getTextInElement(Element elem) {
		StringBuffer sb= new StringBuffer();
		for(Node n= elem.getFirstChild(); n!=null; n= n.getNextSibling()){
			// Only direct text and CDATA children are joined, so text inside nested elements is
			// skipped: [a]x[b]y[/b]z[/a] gives "xz".
			if(n.getNodeType()==Node.TEXT_NODE || n.getNodeType()==Node.CDATA_SECTION_NODE){
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString();
	}

	/**
	 * HashMap から [key]value[/key] 要素の配列を作成する.
	 */
	public static Element[] fromTextHash(HashMap hash, Document doc) {
		// Entries fill the array in the HashMap's iteration order, which is unspecified.
		Element[] result= new Element[hash.size()];
		Iterator it= hash.entrySet().iterator();
		for(int cnt=0; it.hasNext(); cnt++){
			Map.Entry entry= (Map.Entry)it.next();
			// A key whose toString is not a legal XML name makes createElement throw a
			// DOMException. A null value becomes the text "null".
			result[cnt]= doc.createElement(entry.getKey().toString());
			result[cnt].appendChild(doc.createTextNode(String.valueOf(entry.getValue())));
		}
		return result;
	}

	/**
	 * [key]value[/key] 要素の配列から HashMap を作成する.
	 */
	public static HashMap toTextHash(Element[] elements) {
		HashMap hash= new HashMap();
		for(int cnt=0; cnt<elements.length; cnt++){
			// A repeated tag name keeps the text of the last such element, and every value comes
			// back as a String.
			hash.put(elements[cnt].getTagName(),getTextInElement(elements[cnt]));
		}
		return hash;
	}
}
