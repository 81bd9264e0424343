/*
 * Converts Java arrays to and from runs of sibling elements that share one tag name. Encoding
 * hands each non-null entry back to the ObjectGenerator under the array's component type. Decoding
 * builds an array with one slot per element and decodes each element on its own.
 */
package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ArraySerializer implements ObjectSerializer
{
    // ********************************************** implements
    public boolean isSerializable(Class cls)
    {
        return cls.isArray();
    }

    /**
     * Null entries are skipped, so an encoded array can come back shorter. For example, int[]{1,
     * 2} with tag "v" yields <v>1</v><v>2</v> through the primitive serializer.
     */
    public Element[] toXML(Class cls, Object obj, String tagName, Document doc, ObjectGenerator generator) throws GenericException
    {
        Class compCls = cls.getComponentType();

        ArrayList vec = new ArrayList();
        int num = Array.getLength(obj);
        for (int ii = 0; ii < num; ii++) {
            Object child = Array.get(obj, ii);
            if (child != null) {
                // Each entry may yield several elements, as nested arrays do, and all of them are
                // flattened into the result in order.
                Element[] elements = generator.toXML(compCls, child, tagName, doc);
                for (int jj = 0; jj < elements.length; jj++) {
                    vec.add(elements[jj]);
                }
            }
        }

        Element[] ret = new Element[vec.size()];
        vec.toArray(ret);
        return ret;
    }

    public Object fromXML(Class cls, Element[] elements, ObjectGenerator generator) throws GenericException
    {
        // This cannot detect Array Type
        if (elements.length == 0) return null;

        Class compCls = cls.getComponentType();

        // The component type comes from cls, and the length is the element count, so a slot is
        // never left unfilled.
        Object array = Array.newInstance(compCls, elements.length);
        for (int ii = 0; ii < elements.length; ii++) {
            Array.set(array, ii, generator.fromXML(compCls, new Element[] { elements[ii] }));
        }
        return array;
    }
}
