package com.galvetix.xml2.smp;

import java.util.Properties;

/**
 * for Managing otherwise attribute manually
 */
public interface AttributeSerializable
{
    public Properties getAttributes();
    /**
     * ObjectGenerator calls this only when the element has at least one attribute.
     */
    public void setAttributes(Properties attr);
}
