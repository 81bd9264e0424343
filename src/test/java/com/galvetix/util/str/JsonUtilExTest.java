/*
 * Checks JsonUtilEx's flattening of a json-simple tree into Properties and back, and its tree
 * comparison. Each leaf key is a path with "." before object members and "/" with a four-digit,
 * 1-based index for array elements, ending in "$" and a type letter.
 */
package com.galvetix.util.str;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class JsonUtilExTest {
    @Test
    public void jsonGoesToPropertiesAndBack() {
        String json = "{\"name\":\"box\",\"on\":true,\"n\":12,\"ratio\":1.5,\"big\":1e10,"
            + "\"list\":[\"a\",{\"k\":\"v\"},[1,2]],\"none\":[],\"o\":{\"p\":{\"q\":\"r\"},\"e\":{}}}";
        JSONObject src = (JSONObject) JSONValue.parse(json);
        Properties p = new Properties();
        JsonUtilEx.toProperties(p, "", src);
        assertEquals("box", p.getProperty("name$s"));
        assertEquals("a", p.getProperty("list/0001$s"));
        assertEquals("v", p.getProperty("list/0002.k$s"));
        // The third element of list is an array whose second item is the number 2, hence
        // list/0003/0002 and $n.
        assertEquals("2", p.getProperty("list/0003/0002$n"));
        assertEquals("1.5", p.getProperty("ratio$n"));
        // Empty arrays and objects have no leaves, so they are kept as keys of their own ending in
        // $a and $o.
        assertTrue(p.containsKey("none$a") && p.containsKey("o.e$o"));

        JSONObject back = JsonUtilEx.toJSONObjectFromProperties(p);
        assertTrue(JsonUtilEx.equals(src, back));
        // JSONObject is a HashMap, so the printed text may list members in another order; equal
        // lengths show nothing was added or lost.
        assertEquals(src.toJSONString().length(), back.toJSONString().length());
        assertEquals(1.5, back.get("ratio"));
        assertEquals(1e10, back.get("big"));
        // Numbers come back as json-simple parses them: Long for 12, Double for 1.5 and 1e10.
        assertEquals(12L, back.get("n"));
        assertEquals(Boolean.TRUE, back.get("on"));
        assertEquals("r", ((JSONObject) ((JSONObject) back.get("o")).get("p")).get("q"));
        assertEquals(2L, ((JSONArray) ((JSONArray) back.get("list")).get(2)).get(1));
    }

    @Test
    public void nullValuesGoToPropertiesAndBack() {
        JSONObject src = (JSONObject) JSONValue.parse("{\"none\":null,\"list\":[1,null]}");
        Properties p = new Properties();
        JsonUtilEx.toProperties(p, "", src);
        JSONObject back = JsonUtilEx.toJSONObjectFromProperties(p);
        assertTrue(back.containsKey("none") && back.get("none") == null);
        // A null inside an array keeps its slot.
        assertEquals(Arrays.asList(1L, null), back.get("list"));
        assertTrue(JsonUtilEx.equals(src, back));
    }

    @Test
    public void badKeysAndUnequalTreesAreCaught() {
        Properties p = new Properties();
        p.setProperty("list/0000$s", "x"); // indexes start at 1
        try {
            JsonUtilEx.toJSONObjectFromProperties(p);
            fail();
        } catch (IllegalStateException expected) {
        }
        p.clear();
        p.setProperty("a.b$s", "x");
        p.setProperty("a.b$n", "1"); // the same leaf twice
        try {
            JsonUtilEx.toJSONObjectFromProperties(p);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Turned off only for the two comparisons that are meant to fail, then turned back on.
        JsonUtilEx.DEBUG = false;
        assertFalse(JsonUtilEx.equals(JSONValue.parse("{\"a\":1}"), JSONValue.parse("{\"a\":1,\"b\":2}")));
        // The string "2" and the number 2 are not equal, so the comparison goes by type and not by
        // text alone.
        assertFalse(JsonUtilEx.equals(JSONValue.parse("[1,\"2\"]"), JSONValue.parse("[1,2]")));
        JsonUtilEx.DEBUG = true;
    }
}
