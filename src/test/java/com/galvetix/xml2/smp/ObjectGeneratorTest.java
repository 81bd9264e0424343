/*
 * Checks ObjectGenerator, which maps XML elements to and from the public fields of a
 * SampleXmlObject subclass. fromXML fills Sample from a document element, toXML writes it back
 * under a chosen tag name, and check asserts the same content both times. The round trip goes
 * through Shift_JIS so non-ASCII text is tested. A TreeMap field checks the order of map entries,
 * and non-numeric text in numeric fields must fail with GenericException.
 */
package com.galvetix.xml2.smp;

import static org.junit.Assert.*;

import com.galvetix.util.GenericException;
import com.galvetix.xml2.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectGeneratorTest {
    /**
     * tag2 and dadada, used by check, are not declared here, so they come from SampleXmlObject.
     * The test expects NS_p_x_Hlabel to be filled from the namespaced x-label element and written
     * back as p:x-label.
     */
    static class Sample extends SampleXmlObject {
        public static final String KIND = "sample";
        public Map params;
        public Element extra;
        public String[] names;
        public Integer count;
        public double ratio;
        public String NS_p_x_Hlabel;
    }

    /**
     * Root attributes go to getAttributes, and the repeated dadada under tag2 become an array
     * while the top-level dadada is a single string. params children become map entries, extra
     * stays a DOM element, repeated names become a String[], and count and ratio are parsed from
     * their text.
     */
    static final String XML = "<?xml version='1.0' encoding='UTF-8'?>"
        + "<event version='2' lang='ja'>"
        + "<tag2><dadada><intval>1</intval><strval>一つ</strval></dadada>"
        + "<dadada><intval>2</intval><strval> two </strval></dadada></tag2>"
        + "<dadada>top</dadada>"
        + "<params><host>h1</host><port>25</port></params>"
        + "<extra kind='k'><a>x</a><b/></extra>"
        + "<names>n1</names><names>n2</names>"
        + "<count>7</count><ratio>0.25</ratio>"
        + "<q:x-label xmlns:q='urn:q'>lbl</q:x-label>"
        + "</event>";

    static Sample read(byte[] xml) throws GenericException {
        Document doc = DOMUtil.getDocument(new ByteArrayInputStream(xml));
        // Only the document element is passed, as a one-element array.
        return (Sample)new ObjectGenerator().fromXML(Sample.class, new Element[] {doc.getDocumentElement()});
    }

    static void check(Sample s) {
        assertEquals("2", s.getAttributes().getProperty("version"));
        assertEquals("ja", s.getAttributes().getProperty("lang"));
        assertEquals(2, s.tag2.dadada.length);
        assertEquals(1, s.tag2.dadada[0].intval);
        assertEquals("一つ", s.tag2.dadada[0].strval);
        // Whitespace inside a string element is kept, not trimmed.
        assertEquals(" two ", s.tag2.dadada[1].strval);
        assertEquals("top", s.dadada);
        Map m = new HashMap();
        m.put("host", "h1");
        m.put("port", "25");
        // Map values stay strings: port is "25", not a number.
        assertEquals(m, s.params);
        assertEquals("extra", s.extra.getTagName());
        assertEquals("k", s.extra.getAttribute("kind"));
        assertEquals("x", DOMUtil.getTextInElement(DOMUtil.getFirstChildElementByTagName(s.extra, "a")));
        // The empty element b still counts as a child.
        assertEquals(2, DOMUtil.getChildElements(s.extra).length);
        assertArrayEquals(new String[] {"n1", "n2"}, s.names);
        assertEquals(Integer.valueOf(7), s.count);
        assertEquals(0.25, s.ratio, 0);
        assertEquals("lbl", s.NS_p_x_Hlabel);
    }

    @Test
    public void generatorSampleFlowGivesBackTheSameContent() throws Exception {
        Sample s = read(XML.getBytes(StandardCharsets.UTF_8));
        check(s);

        ObjectGenerator generator = new ObjectGenerator();
        Document doc2 = DOMUtil.createDocument();
        // the Element field belongs to the first document
        doc2.appendChild(generator.toXML(Sample.class, s, "tag1", doc2)[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMUtil.writeToOutputStream(doc2, out, "Shift_JIS", true);
        byte[] bytes = out.toByteArray();
        String text = new String(bytes, "Shift_JIS");
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"Shift_JIS\""));
        // The Shift_JIS output must carry "一つ" as characters, and the namespaced element must come
        // out with prefix p even though the input used q.
        assertTrue(text, text.contains("<tag1 ") && text.contains("<strval>一つ</strval>") && text.contains("<p:x-label>lbl</p:x-label>"));

        Sample back = read(bytes);
        check(back);
        // The root element takes the name given to toXML rather than "event", yet reading it back
        // still fills the same fields.
        assertEquals("tag1", DOMUtil.getDocument(new ByteArrayInputStream(bytes)).getDocumentElement().getTagName());
    }

    @Test
    public void sortedMapFieldRoundTrips() throws Exception {
        Sample s = new Sample();
        // "b" is put before "a", so finding a before b in the output shows entries are written in
        // the map's iteration order.
        s.params = new TreeMap();
        s.params.put("b", "2");
        s.params.put("a", "1");
        Document doc = DOMUtil.createDocument();
        doc.appendChild(new ObjectGenerator().toXML(Sample.class, s, "e", doc)[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMUtil.writeToOutputStream(doc, out, "UTF-8", false);
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<params><a>1</a><b>2</b></params>"));
        assertEquals(s.params, read(out.toByteArray()).params);
    }

    @Test
    public void badValuesGiveGenericException() {
        // Text that can't be parsed as the field's number type must surface as GenericException.
        String[] bad = {"<e><count>seven</count></e>", "<e><ratio>x</ratio></e>"};
        for (int k = 0; k < bad.length; k++) {
            try {
                read(bad[k].getBytes(StandardCharsets.UTF_8));
                fail(bad[k]);
            } catch (GenericException expected) {
            }
        }
    }
}
