/*
 * Checks that object graphs survive a round trip through InstanceSerializer and InstanceLoader,
 * that hand-written loader XML builds the expected objects, and that bad input ends in
 * GenericException. The hand-written XML uses constructor arguments, field attributes, method
 * calls, ids, references and sparse arrays. Graph carries one field of each kind under test and
 * sample fills it with edge values. write serializes an object under an "instance" root element,
 * and load parses a string and returns the root object.
 */
package com.galvetix.xml2;

import static org.junit.Assert.*;

import com.galvetix.util.GenericException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstanceLoaderTest {
    /**
     * Each test gets a fresh folder: loadsHandWrittenXml writes a second XML file there for url
     * references, and the bad-input test names a file in it that is never created.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Public fields cover primitives, wrappers, strings, arrays, raw collections, Class values, an
     * Object field and a self-typed child; the static field must never reach the output.
     */
    public static class Graph {
        public static int IGNORED = 1;
        public int i;
        public long l;
        public short s;
        public byte b;
        public float f;
        public double d;
        public boolean z;
        public char c;
        /**
         * The non-default initial values let a test tell a loaded value from a field the loader
         * left alone; the hand-written test expects none to keep "set" when its attribute is
         * empty.
         */
        public char blank = 'x';
        public Integer wi;
        public Character wc;
        public Boolean wz;
        public String empty;
        public String spaced;
        public String none = "set";
        public int[] ia;
        public Object[] oa;
        public int[][] nested;
        public HashMap hm;
        public ArrayList al;
        public Map m;
        public List list;
        public Class cls;
        public Class prim;
        public Object obj;
        public Graph child;

        public Graph() {
        }

        /**
         * The hand-written <init> with a string then an int selects this constructor; sample also
         * uses it for the child.
         */
        public Graph(String spaced, int i) {
            this.spaced = spaced;
            this.i = i;
        }
    }

    /**
     * The values are edge cases: a long beyond int range (1L << 40 = 1099511627776), a short too
     * big for a byte, a non-ASCII char, a space char, the XML-special '<', an empty and a
     * space-padded string, and null over a non-null default.
     */
    static Graph sample() {
        Graph g = new Graph();
        g.i = -7; g.l = 1L << 40; g.s = 300; g.b = -2; g.f = 1.5f; g.d = 2.25e-3; g.z = true;
        g.c = 'ü'; g.blank = ' ';
        g.wi = 42; g.wc = '<'; g.wz = Boolean.FALSE;
        g.empty = ""; g.spaced = "  a  b "; g.none = null;
        g.ia = new int[] {3, 0, -1};
        // Mixed element types, a null and a primitive array inside an Object array; the nested
        // array is ragged with an empty row.
        g.oa = new Object[] {"x", 5, null, new long[] {9L}, Character.valueOf('q')};
        g.nested = new int[][] {{1, 2}, {}, {3}};
        g.hm = new HashMap();
        g.hm.put("k", 1.0);
        g.hm.put(2, "two");
        g.al = new ArrayList(Arrays.asList("a", 'b', 3L));
        g.m = new HashMap();
        g.m.put("m", "v");
        g.m.put(null, "n"); // a null key and a null value
        g.m.put("k", null);
        g.list = new ArrayList(Arrays.asList("l"));
        g.cls = String.class;
        // A primitive Class value must round-trip as well as an ordinary one.
        g.prim = int.class;
        g.obj = 3.5f;
        g.child = new Graph("inner", 9);
        return g;
    }

    /**
     * The serializer is given the runtime class, so the element it returns describes the object as
     * it actually is.
     */
    static byte[] write(Object o) throws Exception {
        Document doc = DOMUtil.createDocument();
        Element root = doc.createElement("instance");
        doc.appendChild(root);
        root.appendChild(new InstanceSerializer().toElement(o.getClass(), o, doc));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMUtil.writeToOutputStream(doc, out, "UTF-8", true);
        return out.toByteArray();
    }

    static Object load(String xml) throws GenericException {
        return InstanceLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getRootObject();
    }

    @Test
    public void serializedGraphLoadsBackEqual() throws Exception {
        Graph g = sample();
        byte[] xml = write(g);
        // The static field IGNORED must not be written at all.
        assertFalse(new String(xml, StandardCharsets.UTF_8).contains("IGNORED"));

        Graph r = (Graph)InstanceLoader.load(new ByteArrayInputStream(xml)).getRootObject();
        assertEquals(g.i, r.i);
        assertEquals(g.l, r.l);
        assertEquals(g.s, r.s);
        assertEquals(g.b, r.b);
        // A delta of 0 demands exact floating-point equality.
        assertEquals(g.f, r.f, 0);
        assertEquals(g.d, r.d, 0);
        assertTrue(r.z);
        assertEquals('ü', r.c);
        assertEquals(' ', r.blank);
        assertEquals(g.wi, r.wi);
        assertEquals(g.wc, r.wc);
        assertEquals(g.wz, r.wz);
        assertEquals("", r.empty);
        assertEquals("  a  b ", r.spaced);
        assertNull(r.none);
        assertArrayEquals(g.ia, r.ia);
        // The array keeps its Object component type; element 3 must come back as long[] and
        // element 4 as Character.
        assertEquals(Object[].class, r.oa.getClass());
        assertEquals(5, r.oa.length);
        assertEquals("x", r.oa[0]);
        assertEquals(5, r.oa[1]);
        assertNull(r.oa[2]);
        assertArrayEquals(new long[] {9L}, (long[])r.oa[3]);
        assertEquals('q', r.oa[4]);
        assertArrayEquals(g.nested, r.nested);
        assertEquals(g.hm, r.hm);
        assertEquals(g.al, r.al);
        // fields declared Map, List and Object are written with the runtime class
        assertEquals(g.m, r.m);
        // The field is declared List, so ArrayList can only come from the written runtime class.
        assertEquals(ArrayList.class, r.list.getClass());
        assertEquals(g.list, r.list);
        assertEquals(String.class, r.cls);
        assertEquals(int.class, r.prim);
        assertEquals(3.5f, r.obj);
        assertEquals("inner", r.child.spaced);
        assertEquals(9, r.child.i);
        // The child was built with the two-argument constructor, so its own child stays null.
        assertNull(r.child.child);
    }

    @Test
    public void loadsHandWrittenXml() throws Exception {
        // other.xml holds a separate document whose root is a StringBuffer built from "far";
        // field-url-obj and a reference url both point at it by path.
        File other = tmp.newFile("other.xml");
        Files.write(other.toPath(), ("<r><object class='java.lang.StringBuffer'><init><string>far</string></init></object></r>")
            .getBytes(StandardCharsets.UTF_8));
        String graph = Graph.class.getName();
        // Attribute values are text converted to the field type: ' 12 ' becomes 12L. The child's
        // field-idref points back at "top" before that object's element has closed.
        String xml = "<root>"
            + "<object class='" + graph + "' id='top' field-value-l=' 12 ' field-value-z='true' field-value-none=''"
            + " field-value-hm='x' field-url-obj='" + other.getPath() + "'>"
            + " <init><string>made</string><int>4</int></init>"
            + " <field name='child'><object class='" + graph + "' field-idref-child='top' field-value-c='Q'/></field>"
            + " <method name='toString' return-id='str'/>"
            + " <field name='list'><object class='java.util.ArrayList' id='lst'>"
            + "  <method name='add'><reference idref='str'/></method>"
            + "  <method name='add'><method class='java.lang.Integer' name='valueOf' return-id='n'><string>8</string></method></method>"
            + "  <method name='add'><reference url='" + other.getPath() + "'/></method>"
            + " </object></field>"
            + " <field name='al'><object class='java.util.ArrayList'><method name='add'><method idref='lst' name='size'/></method></object></field>"
            + " <field name='wi'><reference idref='n'/></field>"
            + " <field name='oa'><array class='java.lang.Object' length='3'>"
            + "  <at index='2'><reference idref='lst'/></at><at index='0'><object class='java.lang.Double'><init><double>0.5</double></init></object></at></array></field>"
            + " <field name='nested'><array class='int' dimension='2' length='1'>"
            + "  <at index='0'><array class='int' length='2'><at index='1'><int>6</int></at></array></at></array></field>"
            + "</object></root>";
        Graph r = (Graph)load(xml);
        assertEquals("made", r.spaced);
        assertEquals(4, r.i);
        assertEquals(12L, r.l);
        assertTrue(r.z);
        // field-value-none='' leaves the default in place, and field-value-hm='x' leaves hm null.
        assertEquals("set", r.none);
        assertNull(r.hm);
        assertEquals("far", r.obj.toString());
        // The idref to "top" resolves to the outer object, giving a cycle.
        assertSame(r, r.child.child);
        assertEquals('Q', r.child.c);
        // "str" holds the result of toString called on the outer object while it was being built;
        // Graph does not override toString, so the value matches a later call.
        assertEquals(r.toString(), r.list.get(0));
        assertEquals(8, r.list.get(1));
        assertEquals("far", r.list.get(2).toString());
        // The size call runs after lst has received its three adds, so al holds 3.
        assertEquals(Arrays.asList(3), r.al);
        assertEquals(Integer.valueOf(8), r.wi);
        // Index 0 is set after index 2, so the order of at elements does not matter; index 1 is
        // never set and stays null.
        assertEquals(0.5, r.oa[0]);
        assertNull(r.oa[1]);
        assertSame(r.list, r.oa[2]);
        // The outer length is 1 and the inner length is 2 with only index 1 set, so index 0 keeps
        // the int default: {{0, 6}}.
        assertArrayEquals(new int[][] {{0, 6}}, r.nested);

        // a static method call as the root
        assertEquals(Long.valueOf(77), load("<r><method class='java.lang.Long' name='valueOf'><long>77</long></method></r>"));
    }

    @Test
    public void badInputGivesGenericException() {
        // Every entry must make load throw GenericException; fail(bad[k]) names any input that
        // loaded.
        String[] bad = {
            "<root><object class='java.util.ArrayList'></root>", // not well-formed
            "<root/>",                                          // no root object
            "<root><object class='no.such.Clazz'/></root>",
            "<root><reference idref='missing'/></root>",
            "<root><array class='int' length='-1'/></root>",
            "<root><method class='java.lang.Math' name='nothing'/></root>",
            // a failure inside an object or array fails the load, not only the part
            "<root><object class='java.util.ArrayList'><method name='get'><int>5</int></method></object></root>",
            "<root><object class='" + Graph.class.getName() + "'><field name='i'><string>x</string></field></object></root>",
            "<root><object class='java.util.ArrayList'><object class='no.such.Clazz'/></object></root>",
            "<root><array class='int' length='1'><at index='3'><int>1</int></at></array></root>",
        };
        for (int k = 0; k < bad.length; k++) {
            try {
                load(bad[k]);
                fail(bad[k]);
            } catch (GenericException expected) {
            }
        }
        // A path to a file that does not exist must also end in GenericException.
        try {
            InstanceLoader.load(new File(tmp.getRoot(), "absent.xml").getPath());
            fail();
        } catch (GenericException expected) {
        }
    }
}
