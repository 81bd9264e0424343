/*
 * Maps objects to DOM elements and back by trying, in turn, a list of ObjectSerializers keyed on
 * the declared class. After that it tries the object's own XMLSerializable methods. Failing both,
 * it falls back to reflection over public instance fields, one child element per field.
 * Serializers call back into the generator for nested values, so toXML and fromXML recurse through
 * arrays and field types. Field names become tag names through toTagName in both directions, which
 * keeps encoding and decoding symmetric. Root attributes are carried through AttributeSerializable
 * as Properties.
 */
package com.galvetix.xml2.smp;

import com.galvetix.util.GenericException;
import com.galvetix.util.StringUtil;
import com.galvetix.xml2.DOMUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * <pre>
 * Object To XML, XML To Object generator
 * 
 * Override toTagName()
 * for customized fieldname/tagname mapping
 * </pre>
 */
public class ObjectGenerator
{
    /**
     * Ordered list of serializers, where the first one whose isSerializable accepts the class
     * wins. It is locked while scanned; Java monitors are reentrant, so nested calls from
     * serializers back into the generator on the same thread do not block.
     */
    protected ArrayList vecSerializer = new ArrayList();

    public ObjectGenerator()
    {
        loadSerializer();
    }

    /**
     * Subclasses can override this to add or reorder serializers.
     */
    protected void loadSerializer()
    {
       synchronized (vecSerializer) 
       {
          vecSerializer.add(new TextHashSerializer());
          vecSerializer.add(new PrimitiveSerializer());
          vecSerializer.add(new PrimitiveWrapperSerializer());
          vecSerializer.add(new StringSerializer());
          vecSerializer.add(new ElementSerializer());
          vecSerializer.add(new ArraySerializer());
       }
    }

    /**
     * Dispatch uses the declared class cls, not obj's runtime class. A field declared as HashMap
     * therefore misses TextHashSerializer, which accepts only Map.class, and is encoded
     * reflectively instead.
     */
    public Element[] toXML( Class cls, Object obj, String tagName, Document doc) throws GenericException
    {
        // let's try to find Serializable class first
        synchronized (vecSerializer) {
             for (int ii = 0; ii < vecSerializer.size(); ii++) {
                  ObjectSerializer serializer = (ObjectSerializer)vecSerializer.get(ii);
                  if (serializer.isSerializable(cls)) {
                      return serializer.toXML(cls, obj, tagName, doc, this);
                  }
             }
       }
        
        // In case XMLSerializable
        if (obj instanceof XMLSerializable)
        {
            return ((XMLSerializable)obj).toXML( tagName, doc, this );
        }
        else
        {
            Element tag = doc.createElement(tagName);

            // Public instance fields only, inherited ones included. A null value writes no child
            // element at all.
            Field fields[] = cls.getFields();
            for (int ii = 0; ii < fields.length; ii++)
            {
                // Static fields are skipped here and in fromXML, so only per-instance state is
                // written.
                if (Modifier.isStatic(fields[ ii ].getModifiers())) continue;
                String fldName = toTagName(fields[ ii ].getName());
                try
                {
                    Object fldval = fields[ ii ].get(obj);
                    if( fldval != null )
                    {
                        // Recurses with the field's declared type, so an int field goes to
                        // PrimitiveSerializer and an array field yields one sibling per entry.
                        Element[] children = toXML(fields[ ii ].getType(), fldval, fldName, doc);

                        for (int jj = 0; jj < children.length; jj++)
                        {
                            tag.appendChild(children[ jj ]);
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Any failure in a field, including one deep in nested fields, surfaces under
                    // this field's tag name.
                    throw new GenericException("ObjectGenerator.toXML() can not encode field " + fldName, t);
                }
            }

            // in case AttributeSerializable
            if (obj instanceof AttributeSerializable)
            {
                // Attributes are set after the child fields, and a null Properties writes none.
                Properties attr = ((AttributeSerializable)obj).getAttributes();
                if (attr != null)
                    setXMLAttributes(tag, attr);
            }

            return new Element[] { tag };
        }
    }

    /**
     * Turns a field name into a tag name. For "NS_soap_Body", the search from index 4 finds "_" at
     * 7, so the prefix is "soap" and the result is "soap:Body". The search starting at 4 keeps the
     * prefix at least one character long. Without a later "_", the "NS_" start is kept. After
     * that, "__" is rewritten before "_H", so "a__b" becomes "a_b" and "content_Htype" becomes
     * "content-type".
     */
    public String toTagName(String tagName)
    {
        // "NS_pfx_name" -> "pfx:name"
        if (tagName.startsWith("NS_"))
        {
            int pfxEnd = tagName.indexOf("_", 4 );
            if (pfxEnd > 0) {
                String pfx_orig = tagName.substring( 3, pfxEnd );
                tagName = pfx_orig +":"+ tagName.substring( pfxEnd+1 );
            }
        }

        tagName = StringUtil.replace( tagName, "__", "_" );
        tagName = StringUtil.replace( tagName, "_H", "-" );
        return tagName;
    }

    /**
     * Uses the class's accessible no-argument constructor; override this for types that lack one
     * or need setup.
     */
    public Object createInstance( Class cls ) throws Exception
    {
    	return cls.newInstance();
    }
	
    /**
     * A null or empty element array returns null, and a field left in that state keeps its
     * constructor default.
     */
    public Object fromXML(Class cls, Element[] elements) throws GenericException
    {
        if (elements == null) return null;
        if (elements.length == 0) return null;

        // let's try to find Serializable class first
        synchronized (vecSerializer) {
             for (int ii = 0; ii < vecSerializer.size(); ii++) {
                 ObjectSerializer serializer = (ObjectSerializer)vecSerializer.get(ii);
                 if (serializer.isSerializable(cls)) {
                     return serializer.fromXML(cls, elements, this);
                 }
             }
       }
        
        try
        {
            // The instance is created before the XMLSerializable check, so custom types also need
            // a usable constructor here.
            Object instance = createInstance( cls );

            if (instance instanceof XMLSerializable)
            {
                ((XMLSerializable)instance).fromXML( elements, this );
                return instance;
            }

            // Only elements[0] is read for plain classes, and any further elements are ignored.
            Field fields[] = cls.getFields();
            for (int ii = 0; ii < fields.length; ii++)
            {
                if (Modifier.isStatic(fields[ ii ].getModifiers())) continue;
                String fldName = toTagName(fields[ ii ].getName());
                try
                {
                    Class fldArgType = fields[ii].getType();
                    // Children are matched by local name ignoring namespace, and all matches go
                    // down together. This lets an array field collect every occurrence, while
                    // scalar serializers use only the first.
                    Element[] children = DOMUtil.getChildElementsByTagNameIgnoreNS( elements[ 0 ], fldName );
                    if( children != null && children.length>0 )
                    {
                        Object fld_obj = fromXML( fldArgType, children );
                        fields[ ii ].set( instance, fld_obj );
                    }
                }
                catch (Throwable t)
                {
                    // This wrapped exception is caught again by the outer catch, so the message
                    // carries both the field prefix and the general prefix.
                    throw new GenericException(
                        "ObjectGenerator.fromXML() can not decode field : " +
                        fldName + " : " + t.getMessage(), t);
                }
            } // for

            // in case AttributeSerializable
            if (instance instanceof AttributeSerializable)
            {
                // A null result means the element has no attributes, and then setAttributes is not
                // called.
                Properties attr = getXMLAttributes(elements[ 0 ]);
                if (attr != null)
                    ((AttributeSerializable)instance).setAttributes(attr);
            }

            return instance;
        } // try
        catch( Throwable t )
        {
            throw new GenericException( "ObjectGenerator.fromXML() " + t.getMessage(), t );
        }
    }

    // ------------------------------------- Prop To Attr
    protected Properties getXMLAttributes( Element elm ) throws GenericException
    {
        // Returns null rather than an empty Properties when the element has no attributes.
        try
        {
            Properties attr_props = null;
            NamedNodeMap attributes = elm.getAttributes();

            int attrCount = attributes.getLength();
            if (attrCount > 0) {
                attr_props = new Properties();
                for (int ii = 0; ii < attrCount; ii++) {
                    Attr attrib = (Attr)attributes.item(ii);
                    attr_props.put( attrib.getName(), attrib.getValue() );
                }
            }
            return attr_props;
        } catch( Throwable t ) {
            throw new GenericException(getClass().getName() + ".getXMLSttributes() can not decode attribute", t );
        }
    }

    protected void setXMLAttributes(Element param, Properties prop) throws GenericException
    {
        try
        {
            // Only entries stored directly in prop are enumerated. A non-String key or value fails
            // the cast and is reported as a GenericException.
            Enumeration enm = prop.keys();
            while (enm.hasMoreElements())
            {
                String key = (String)enm.nextElement();
                param.setAttribute(key, (String)prop.get(key));
            }
        }
        catch (Throwable t)
        {
            throw new GenericException( getClass().getName() + ".propToAttrib() can not set attribute ", t );
        }
    }

}
