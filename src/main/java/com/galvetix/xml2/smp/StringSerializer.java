/*
 * Encodes a String as an element's text content and decodes it back from the first element. The
 * DOM escapes markup characters when the document is written.
 */
package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;
import com.galvetix.xml2.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class StringSerializer implements ObjectSerializer
{
    public boolean isSerializable(Class cls)
    {
        return cls.equals( String.class );
    }

    public Element[] toXML(Class cls, Object obj, String tagName, Document doc, ObjectGenerator generator) throws GenericException
    {
        Element tag = doc.createElement(tagName);
        tag.appendChild(doc.createTextNode(obj.toString()));
        return new Element[] { tag };
    }

    public Object fromXML(Class cls, Element[] elements, ObjectGenerator generator) throws GenericException
    {
        // Only the first element is read, and further elements are ignored.
        if (elements.length == 0) return null;
        return DOMUtil.getTextInElement( elements[ 0 ] );
    }
}
