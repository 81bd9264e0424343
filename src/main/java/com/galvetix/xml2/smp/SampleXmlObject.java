/*
 * Sample root type. Its public fields tag2 and dadada become child elements, while prop is
 * protected and skipped by getFields. So prop travels only as the root element's attributes
 * through AttributeSerializable.
 */
package com.galvetix.xml2.smp;

import java.util.Properties;

class SampleXmlObject implements AttributeSerializable
{
    protected Properties prop;
    public SampleXmlObject2 tag2;
    public String dadada;

    public Properties getAttributes() {
        return prop;
    }

    public void setAttributes(Properties prop) {
        this.prop = prop;
    }

    public String toString()
    {
        return  "****tag2****\n" + (tag2==null?"null":tag2.toString()) +
                "****dadada****\n" + dadada;
    }
}
