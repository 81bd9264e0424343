/*
 * Encodes primitive-typed values as an element holding their text, and parses that text back into
 * the matching boxed value. Values reach toXML already boxed, since reflection and Array.get
 * return wrappers.
 */
package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;
import com.galvetix.xml2.DOMUtil;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PrimitiveSerializer implements ObjectSerializer
{
    // ********************************************** implements
    public boolean isSerializable(Class cls)
    {
        // This also accepts void.class, which makeObject then rejects by throwing.
        return cls.isPrimitive();
    }

    public Element[] toXML(Class cls, Object obj, String tagName, Document doc, ObjectGenerator generator) throws GenericException
    {
        Element tag = doc.createElement(tagName);
        // This relies on the wrapper's toString; an int 42 becomes "42" and a boolean true becomes
        // "true".
        tag.appendChild(doc.createTextNode(obj.toString()));
        return new Element[] { tag };
    }

    public Object fromXML(Class cls, Element[] elements, ObjectGenerator generator) throws GenericException
    {
        if (elements.length == 0) return null;
        try
        {
            return makeObject(cls, DOMUtil.getTextInElement(elements[0]));
        }
        catch (Throwable t)
        {
            // Parse errors such as NumberFormatException are wrapped as GenericException.
            throw new GenericException(t);
        }
    }

    /**
     * Text is parsed with no trimming, so " 42" for int throws NumberFormatException. A boolean
     * yields true only for "true" ignoring case, and any other text gives false. A char takes only
     * the first character, and empty text throws StringIndexOutOfBoundsException.
     */
    public static Object makeObject( Class cls, String val )
            throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        if (cls.equals(boolean.class)) return new Boolean(val);
        if (cls.equals(byte.class)) return new Byte(val);
        if (cls.equals(char.class)) return new Character( val.charAt(0) );
        if (cls.equals(short.class)) return new Short(val);
        if (cls.equals(int.class)) return new Integer(val);
        if (cls.equals(long.class)) return new Long(val);
        if (cls.equals(double.class)) return new Double(val);
        if (cls.equals(float.class)) return new Float(val);

        throw new IllegalAccessException("PrimitiveSerializer.makeObject unknown class type = " + cls.getName());
    }
}
