/*
 * Tests ReflectUtil setting static fields from properties whose keys are a class name, a dot and a
 * field name. It also covers setting and printing instance fields, calling a static method by name
 * and resolving class names. Conf's static fields are the targets and stay changed for any later
 * code in the same JVM. Bean and Kinds cover member setting and how toString shows arrays, chars,
 * boxed chars and enums.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class ReflectUtilTest {
    public static class Conf {
        public static String URL = "unset";
        public static int PORT;
        public static boolean ON;
        public static int[] CODES;
        public static char MODE;
        public static Long LIMIT;
        public static int calls;

        public static void bump() {
            calls++;
        }
    }

    public static class Bean {
        public String name;
        public int size;
        public long[] ids;
    }

    public static class Kinds {
        public char c = 'q';
        public Character boxed = 'r';
        public char[] cs = {'s'};
        public Thread.State state = Thread.State.NEW;
    }

    /**
     * Prefix of keys that address Conf's static fields. The name of a nested class contains $, as
     * in ReflectUtilTest$Conf.
     */
    private static final String C = Conf.class.getName() + ".";

    @Test
    public void initPropertiesSetStaticFields() throws Exception {
        Properties p = new Properties();
        // The values show trimming of surrounding spaces (PORT, MODE), case-insensitive booleans,
        // comma-separated int arrays and a boxed Long. Keys without a loadable class part are
        // skipped without error.
        p.load(new java.io.StringReader(C + "URL=http://127.0.0.1/lc\n" + C + "PORT= 8080 \n" + C + "ON=TRUE\n"
            + C + "CODES=1,2,3\n" + C + "MODE= x\n" + C + "LIMIT=99\n" + "1x.Y=skipped\n" + "nodot=skipped\n"));
        ReflectUtil.setStaticField(p, getClass().getClassLoader());
        assertEquals("http://127.0.0.1/lc", Conf.URL);
        assertEquals(8080, Conf.PORT);
        assertTrue(Conf.ON);
        assertArrayEquals(new int[] {1, 2, 3}, Conf.CODES);
        assertEquals('x', Conf.MODE);
        assertEquals(Long.valueOf(99), Conf.LIMIT);

        // the web app ignores what it cannot set, a strict caller gets a GenericException
        Properties bad = new Properties();
        bad.setProperty(C + "NOSUCH", "1");
        bad.setProperty(C + "PORT", "x");
        // With true, the unknown field and the unparsable port are ignored, so PORT keeps 8080.
        ReflectUtil.setStaticField(bad, getClass().getClassLoader(), true);
        assertEquals(8080, Conf.PORT);
        try {
            // Without the flag, the same bad properties raise GenericException.
            ReflectUtil.setStaticField(bad);
            fail();
        } catch (GenericException expected) {
        }
        // The string is a class name, a dot and a static method name.
        ReflectUtil.invokeClassMethod(C + "bump");
        assertEquals(1, Conf.calls);
    }

    @Test
    public void membersAreSetByNameAndShown() throws Exception {
        Bean b = new Bean();
        Map kv = new HashMap();
        kv.put("name", "n1");
        kv.put("size", "x"); // not a number: left as it is
        kv.put("ids", "4,5");
        ReflectUtil.setMember(b, kv);
        assertEquals("n1", b.name);
        assertEquals(0, b.size);
        assertArrayEquals(new long[] {4, 5}, b.ids);
        String s = ReflectUtil.toString(b);
        // Each field prints as name[type], two spaces, then the value. Each array element prints
        // as name(index)[component type] and its value.
        assertTrue(s, s.contains("name[java.lang.String]  n1") && s.contains("ids(1)[long]  5"));
        s = ReflectUtil.toString(new Kinds());
        assertTrue(s, s.contains("c[char]  q") && s.contains("boxed[java.lang.Character]  r")
            && s.contains("cs(0)[char]  s") && s.contains("state[java.lang.Thread$State]  NEW"));
        // A primitive name resolves to its primitive class.
        assertEquals(int.class, ReflectUtil.getClass("int"));
        assertEquals(3, ReflectUtil.getFieldNames(Bean.class).length);
    }
}
