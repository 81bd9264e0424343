package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ElementSerializer implements ObjectSerializer
{
    // ********************************************** implements
    public boolean isSerializable(Class cls)
    {
        return cls.equals( Element.class );
    }

    public Element[] toXML(Class cls, Object obj, String tagName, Document doc, ObjectGenerator generator) throws GenericException
    {
        // Deep copy owned by doc, so later edits to the output never reach obj's tree.
        return new Element[] { (Element)doc.importNode( (Element)obj, true ) };
    }

    public Object fromXML(Class cls, Element[] elements, ObjectGenerator generator) throws GenericException
    {
        if (elements.length == 0) return null;
        // Only the first element is copied; any others are ignored.
        return elements[ 0 ].cloneNode( true );
    }
}
