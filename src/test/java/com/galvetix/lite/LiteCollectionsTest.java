/*
 * Tests the lite collection classes at their edge cases: Lst's ring buffer as it wraps and grows,
 * primitive lists growing from capacity zero, hash collisions in HMap and FixedProp,
 * identity-based sets, and an iterator over several lists. Each test builds its own objects and
 * shares no state with the others. The collisions rely on "Aa" and "BB" both having hashCode 2112
 * (65*31+97 and 66*31+66), which also makes any string built from Aa and BB blocks, such as "AaBB"
 * and "BBBB", share one hash.
 */
package com.galvetix.lite;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.Test;

public class LiteCollectionsTest {

    @Test
    public void lstKeepsOrderWhileItsRingWrapsAndGrows() {
        Lst l = new Lst(4);
        l.add("b");
        l.add("c");
        l.addFirst("a");            // start wraps to the last slot
        l.add(2, "x");              // front/back shifts across the wrap
        l.add("d");                 // full: grows and unwraps
        l.add(1, "y");
        // Trace: b,c; then a at the front; x inserted to give a,b,x,c (full at 4); d grows the
        // ring; y at 1 gives this order.
        assertEquals(Arrays.asList("a", "y", "b", "x", "c", "d"), Arrays.asList(l.toArray()));
        assertEquals("x", l.remove(3));
        assertEquals("a", l.removeFirst());
        assertEquals("d", l.removeLast());
        assertEquals(1, l.indexOf("b"));
        assertEquals("{y,b,c}", l.toString());
        // Three elements remain (y,b,c), so index 3 equals the size and must throw.
        try {
            l.get(3);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void lstSearchesPastNullsAndFillsANewArray() {
        Lst l = new Lst(4);
        l.add("a");
        l.addFirst(null);           // wraps
        l.add(null);
        // Both searches pass the nulls at 0 and 2 without throwing or matching, and find "a" at 1.
        assertEquals(1, l.indexOf("a"));
        assertEquals(1, l.lastIndexOf("a"));
        // A zero-length argument forces a new array of size 3.
        assertArrayEquals(new String[] {null, "a", null}, l.toArray(new String[0]));
    }

    @Test
    public void primitiveListsGrowFromZeroAndConvertElements() {
        DoubleList d = new DoubleList(0);
        d.addDouble(1.5);           // capacity 0 grows on the first add
        d.add("2.5");
        d.add(0, Integer.valueOf(3));
        assertArrayEquals(new double[] {3, 1.5, 2.5}, d.toDoubleArray(), 0);
        // The cast selects remove(Object), not remove(int index).
        assertTrue(d.remove((Object) 1.5));

        IntList i = new IntList(0);
        i.addAll(Arrays.asList(1, 2, 3, 2));
        i.addAll(1, new IntList(new int[] {9, 8}));
        // After addAll the list is 1,9,8,2,3,2; removeAll drops both 2s.
        i.removeAll(Arrays.asList(2));
        assertEquals("[1,9,8,3]", i.toString());
        // An IntList is expected to equal a List of the same Integers.
        assertEquals(i, Arrays.asList(1, 9, 8, 3));

        LongList g = new LongList(0);
        // 5000000000 exceeds the int range, so this checks that the value is stored as a full
        // long.
        g.addLong(5000000000L);
        g.add(null);                // null is stored as 0
        assertEquals(Arrays.asList(5000000000L, 0L), Arrays.asList(g.toArray()));
        g.clear();
        try {
            g.get(0);               // read the old value past size
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void hmapFindsKeysThatShareAHashCode() {
        HMap m = new HMap(1);
        m.put("BB", 1);
        m.put("x", 2);
        m.put("Aa", 3);             // "Aa".hashCode() == "BB".hashCode()
        // put returns the value it replaced.
        assertEquals(1, m.put("BB", 4));
        assertEquals(4, m.get("BB"));
        assertEquals(3, m.get("Aa"));
        HMap c = (HMap) m.clone();
        // The clone keeps "Aa" after the original removes it, so the two share no entries.
        assertEquals(3, m.remove("Aa"));
        assertNull(m.get("Aa"));
        assertEquals(3, c.get("Aa"));
        // "BB" and "x" remain.
        assertEquals(2, m.size());
        m.put("n", null);           // hashes below the others, so it is scanned first
        assertTrue(m.containsValue(4));
        assertEquals(-1, m.indexOfValue(9));
    }

    @Test
    public void hashCounterCountsUpToItsLimit() {
        HashCounter hc = new HashCounter();
        hc.login("u");
        // The first login made the count 1; this one reaches the limit 2, and the next is refused.
        assertTrue(hc.login("u", 2));
        assertFalse(hc.login("u", 2));
        // A limit of 0 refuses even the first login.
        assertFalse(hc.login("v", 0));
        assertEquals(2, hc.getCount("u"));
        hc.logout("u");
        hc.logout("u");
        hc.logout("u");             // a mismatch is only logged
        assertEquals(0, hc.getCount("u"));
        assertFalse(hc.containsKey("u"));
    }

    @Test
    public void intHashMapRehashesAndRemovesNegativeKeys() {
        // Starting from capacity 0, 40 puts force repeated rehashes, and half of the keys are
        // negative.
        IntHashMap m = new IntHashMap(0);
        for (int k = -20; k < 20; k++) {
            m.put(k, "v" + k);
        }
        assertEquals("v-7", m.put(-7, "w"));
        assertEquals(40, m.size());
        assertEquals("w", m.get(-7));
        assertEquals("v19", m.remove(19));
        assertFalse(m.containsKey(19));
        assertNull(m.get(99));
    }

    @Test
    public void hashCodeCollectionsSpreadByLowBits() {
        HashCodeCollections[] all = {new HashCodeLsts(2), new HashCodeAryLst(3)};
        for (HashCodeCollections h : all) {
            for (int k = 0; k < 10; k++) {
                h.add(Integer.valueOf(k));
            }
            assertEquals(10, h.size());
            assertTrue(h.contains(7));
            assertTrue(h.remove(Integer.valueOf(7)));
            assertFalse(h.contains(7));
            // Integer hash codes are the values themselves; with hashBit 2, 2 and 6 share the low
            // bits 10, and with 3 bits only 2 matches among 0 to 9, since 10 is absent.
            assertEquals(h.hashBit == 2 ? Arrays.asList(2, 6) : Arrays.asList(2),
                    Arrays.asList(h.getCollectionFor(2).toArray()));
        }
    }

    @Test
    public void identifyRSetsUseIdentityAndRefillHoles() {
        // new String gives two equal but distinct objects, so an identity set must hold both.
        String a1 = new String("a"), a2 = new String("a"), b = "b";
        IdentifyRSet[] sets = {new IdentifyRSet(1), new IdentifyRSetC(1)};
        for (IdentifyRSet s : sets) {
            assertTrue(s.setIfNotContains(a1));
            assertTrue(s.setIfNotContains(a2));     // equal but another object
            assertFalse(s.setIfNotContains(a1));
            assertTrue(s.remove(a1));
            assertFalse(s.contains(a1));
            s.setNew(b);                            // takes the hole
            // b fills a1's slot, so the reference array stays at 2.
            assertEquals(2, s.referSize());
            assertEquals(2, s.objectCount());
            // b sits in the first slot, the one a1 had.
            assertSame(b, s.removeFirst());
            Object[] o = new Object[1];
            s.toArray(o);
            assertSame(a2, o[0]);
            assertEquals(1, s.objectCount());
        }
        AryLst l = new AryLst(0);
        l.add("p");
        // Inserting at 0 after growing from capacity 0.
        l.add(0, "q");
        assertEquals(Arrays.asList("q", "p"), new ArrayList(l));
    }

    @Test
    public void fixedPropLoadsAndStoresItsFixedKeys() throws Exception {
        String[] keys = FixedProp.initializeKeys(new String[] {"name", "Aa", "x y", "BB", "url"});
        FixedProp p = new FixedProp(keys);
        p.load(new ByteArrayInputStream(
                "# c\nname = J\\u00f6rg\nx\\ y:1\\\n  2\nurl=http\\://h\nAa=3\nBB 4\nother=5\n".getBytes("ISO-8859-1")));
        assertEquals("J\u00f6rg", p.getProperty("name"));
        assertEquals("12", p.getProperty("x y"));
        assertEquals("4", p.getProperty("BB"));    // "BB" after "Aa", of the same hash, is found
        assertEquals("3", p.getProperty("Aa"));
        // "other" is not among the fixed keys, so it is not stored and the default is returned.
        assertEquals("d", p.getProperty("other", "d"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, "h");
        FixedProp q = new FixedProp(keys);
        q.load(new ByteArrayInputStream(out.toByteArray()));
        for (String k : keys) {
            assertEquals(p.getProperty(k), q.getProperty(k));
        }
        FixedProp e = new FixedProp(keys);
        e.setProperty("Aa", "1");
        out.reset();
        e.store(out, null);         // keys with no value are left out
        q.clear();
        q.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("1", q.getProperty("Aa"));
        assertNull(q.getProperty("name"));
        try {
            q.load(new ByteArrayInputStream("url=\\uZZZZ".getBytes("ISO-8859-1")));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The timeout fails the test if the search loops among the equal hashes instead of ending.
     */
    @Test(timeout = 5000)
    public void fixedPropSearchEndsAmongEqualHashes() {
        FixedProp p = new FixedProp(FixedProp.initializeKeys(new String[] {"BBBB", "AaAa"}));
        // "AaBB" has the same hash as both keys but is neither, so the search must stop with -1.
        assertEquals(-1, p.getIndex("AaBB"));      // the search ends among equal hashes
        assertEquals("BBBB", p.key[p.getIndex("BBBB")]);
        assertEquals("AaAa", p.key[p.getIndex("AaAa")]);
    }

    @Test
    public void multiListIteratorSkipsNullAndEmptyLists() {
        List[] lists = {Arrays.asList("a"), null, new ArrayList(), Arrays.asList("b", "c"), null};
        Iterator it = new MultiListIterator(lists);
        List seen = new ArrayList();
        while (it.hasNext()) {
            seen.add(it.next());
        }
        assertEquals(Arrays.asList("a", "b", "c"), seen);
        // After the end, next() returns null rather than throwing.
        assertNull(it.next());
    }
}
