package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts objects of the classes it accepts to and from XML elements
 */
public interface ObjectSerializer
{
    /**
     * Tested against the declared class. The first accepting serializer in ObjectGenerator's list
     * handles both directions.
     */
    public boolean isSerializable(Class cls);
    public Element[] toXML(Class cls, Object obj, String tagName, Document doc, ObjectGenerator generator) throws GenericException;
    public Object fromXML(Class cls, Element[] elements, ObjectGenerator generator) throws GenericException;
}
