/*
 * Reads test.xml from the working directory and decodes its root element into a SampleXmlObject,
 * then prints it. It then encodes the object again under the tag "tag1" into a fresh document.
 * That document is written to test2.xml in Shift_JIS.
 */
package com.galvetix.xml2.smp;

import com.galvetix.xml2.DOMUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GeneratorSample 
{
    public static void main(String[] args)
    {
        try {
            ObjectGenerator generator = new ObjectGenerator();

            FileInputStream in = new FileInputStream("test.xml");
            Document doc = DOMUtil.getDocument(in);
            in.close();
            
            SampleXmlObject event = (SampleXmlObject)generator.fromXML( SampleXmlObject.class, (new Element[]{ doc.getDocumentElement() }) );
            System.out.println( event.toString() );
           
            Document doc2 = DOMUtil.createDocument();
            // SampleXmlObject matches no serializer and is not XMLSerializable, so it takes the
            // reflective branch, which returns exactly one element.
            doc2.appendChild( generator.toXML( SampleXmlObject.class, event, "tag1", doc2)[0] );
            try (FileOutputStream out = new FileOutputStream("test2.xml")) {
                DOMUtil.writeToOutputStream(doc2, out, "Shift_JIS", true );
            }
            
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }

        // Exits with status 0 whether the run succeeded or a stack trace was printed.
        System.exit( 0 );
    }
}
