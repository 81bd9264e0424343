/*
 * Encodes values whose declared type is exactly Map as one wrapper element. Its children come from
 * DOMUtil.fromTextHash, one per the map's content. Decoding hands the wrapper's child elements to
 * DOMUtil.toTextHash.
 */
package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;
import com.galvetix.xml2.DOMUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * for HashMap
 */
class TextHashSerializer implements ObjectSerializer
{
    // ****************************************** implements
    public boolean isSerializable(Class cls)
    {
        // Exact match only: a field declared HashMap or LinkedHashMap falls through to other
        // handlers.
        return cls.equals( Map.class );
    }

    public Element[] toXML(Class cls, Object obj, String tagName, Document doc, ObjectGenerator generator) throws GenericException
    {
        // Any Map is copied in its own order into the HashMap that fromTextHash takes.
        Element[] elements = DOMUtil.fromTextHash( new LinkedHashMap( (Map)obj ), doc );
        Element tag = doc.createElement( tagName );
        for (int ii = 0; ii < elements.length; ii++)
        {
            tag.appendChild(elements[ ii ]);
        }
        return new Element[] { tag };
    }

    public Object fromXML(Class cls, Element[] elements, ObjectGenerator generator) throws GenericException
    {
        if (elements.length == 0) return null;
        // Only the first element's children are read, and the result type is whatever
        // DOMUtil.toTextHash returns.
        return DOMUtil.toTextHash( DOMUtil.getChildElements( elements[ 0 ] ) );
    }
}
