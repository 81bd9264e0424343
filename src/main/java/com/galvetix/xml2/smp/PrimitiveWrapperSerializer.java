/*
 * Handles the eight boxed primitive classes with the same text encoding as PrimitiveSerializer. A
 * field declared Integer lands here, while one declared int goes to PrimitiveSerializer, because
 * ObjectGenerator matches on declared type.
 */
package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;
import com.galvetix.xml2.DOMUtil;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PrimitiveWrapperSerializer implements ObjectSerializer
{
     /**
      * Only exact class matches are accepted, so a field declared as Number or Object is not
      * handled here.
      */
     public boolean isSerializable(Class cls)
    {
        return (
            cls.equals( Boolean.class ) ||
            cls.equals( Byte.class ) ||
            cls.equals( Character.class ) ||
            cls.equals( Short.class ) ||
            cls.equals( Integer.class ) ||
            cls.equals( Long.class ) ||
            cls.equals( Double.class ) ||
            cls.equals( Float.class ));
    }

    public Element[] toXML(Class cls, Object obj, String tagName, Document doc, ObjectGenerator generator) throws GenericException
    {
        Element tag = doc.createElement( tagName );
        // For example, Double 1.5 is written as "1.5" and Character 'x' as "x".
        tag.appendChild(doc.createTextNode(obj.toString()));
        return new Element[] { tag };
    }

    public Object fromXML(Class cls, Element[] elements, ObjectGenerator generator) throws GenericException
    {
        if (elements.length == 0) return null;
        try {
            // Only the first element's text is used, and any further elements are ignored.
            return makeObject( cls, DOMUtil.getTextInElement( elements[ 0 ] ) );
        }
        catch( Throwable t ) 
        {
            throw new GenericException(t);
        }
    }

    /**
     * Numeric parsing is range-checked: Byte "200" throws NumberFormatException because a byte
     * holds -128 to 127. Double and Float accept forms like "1e3" and "NaN". Boolean and Character
     * follow the same rules as in PrimitiveSerializer.
     */
    public static Object makeObject( Class cls, String val )
            throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        if (cls.equals(Boolean.class)) return new Boolean(val);
        if (cls.equals(Byte.class)) return new Byte(val);
        if (cls.equals(Character.class)) return new Character( val.charAt(0) );
        if (cls.equals(Short.class)) return new Short(val);
        if (cls.equals(Integer.class)) return new Integer(val);
        if (cls.equals(Long.class)) return new Long(val);
        if (cls.equals(Double.class)) return new Double(val);
        if (cls.equals(Float.class)) return new Float(val);
        
        throw new IllegalAccessException(
            "PrimitiveWrapperSerializer.makeObject unknown class type = " + cls.getName());
    }
}
