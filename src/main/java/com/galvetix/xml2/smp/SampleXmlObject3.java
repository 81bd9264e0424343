/*
 * Leaf sample: intval is decoded by PrimitiveSerializer and stays 0 when absent, while strval goes
 * through StringSerializer.
 */
package com.galvetix.xml2.smp;

class SampleXmlObject3
{
    public int intval;
    public String strval;

    public String toString()
    {
        return "[intval="+intval+
            ":strval="+strval+"]";
    }
}
