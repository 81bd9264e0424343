/*
 * Sample type whose single array field turns every <dadada> child into one SampleXmlObject3,
 * printed one per line.
 */
package com.galvetix.xml2.smp;

class SampleXmlObject2
{
    public SampleXmlObject3[] dadada;
 
    public String toString()
    {
        String str = "";
        if (dadada==null) return str;
        for (int i=0; i<dadada.length; i++) { str += dadada[i].toString()+"\n"; }
        return str;
    }   
}
