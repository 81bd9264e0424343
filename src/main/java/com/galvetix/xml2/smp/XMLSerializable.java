/*
 * Lets a class encode and decode itself. ObjectGenerator consults it only after no registered
 * serializer accepts the declared class. toXML must return elements created in doc. fromXML fills
 * an instance the generator has already constructed.
 */
package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * for custom object Marshalling
 */
public interface XMLSerializable
{
    public Element[] toXML( String tagName, Document doc, ObjectGenerator generator ) throws GenericException;
    public void fromXML( Element[] elements, ObjectGenerator generator ) throws GenericException;
}
