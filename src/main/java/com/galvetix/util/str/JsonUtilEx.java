/*
 * Converts json-simple trees to and from flat Properties, and compares trees by value.
 * toProperties walks a value recursively. It joins object member names with '.', adds '/' and a
 * 1-based, zero-filled index for each array element, and ends each key with '$' and a type letter.
 * toJSONObjectFromProperties splits such keys back apart and rebuilds the nested objects and
 * arrays, using toJsonObjectFromPropertyValue to turn each string back into a typed value. equals,
 * equalsJSONObject and equalsJSONArray call one another recursively, and main runs a file through
 * both directions and prints whether the result matches.
 */
package com.galvetix.util.str;

import com.galvetix.util.IOUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JsonUtilEx {
    /**
     * Width that each 1-based array index is right-aligned to with '0' when written; the reader
     * parses the number itself, so it does not depend on this width.
     */
    static public int ARRAY_INDEX_LENGTH = 4;

    /**
     * When true, equalsJSONObject logs both key sets, and each key missing from the smaller set,
     * whenever two objects differ in size; no other method reads it.
     */
    static public boolean DEBUG = true;

    //
    // toProperties
    //
    static public void toProperties(Properties p, String prefix, Object o) {
        // A null value is written as "$z"; its value is ignored when read back.
        if (o == null) {
            p.setProperty(prefix + "$z", "<null>");
        }
        else if (o instanceof JSONArray) {
            // Arrays and objects recurse with this key as their prefix, so only leaves and empty
            // containers ever produce a property.
            toPropertiesFromArray(p, prefix, (JSONArray) o);
        }
        else if (o instanceof JSONObject) {
            toPropertiesFromObject(p, prefix, (JSONObject) o);
        }
        else if (o instanceof String) {
            p.setProperty(prefix + "$s", (String) o);
        }
        else if (o instanceof java.lang.Boolean) {
            // Boolean is tested before the catch-all so it gets $b; any other value, such as a
            // Long or Double from the parser, falls to $n and is stored through toString.
            p.setProperty(prefix + "$b", o.toString());
        }
        else {
            // number, etc
            p.setProperty(prefix + "$n", o.toString());
        }
    }

    /**
     * Writes element i under prefix plus '/' plus i + 1, zero-filled to ARRAY_INDEX_LENGTH; a
     * nested array adds a second '/' index to its parent's key, and an object element adds '.'
     * members after it.
     */
    static public void toPropertiesFromArray(Properties p, String prefix, JSONArray a) {
        int size = a.size();
        if (size == 0) {
            // An empty array would otherwise leave no property at all, so it is recorded as a $a
            // marker whose value the reader ignores.
            p.setProperty(prefix + "$a", "<empty>");
            return;
        }

        String pp;
        for (int i = 0; i < size; i++) {
            Object o = a.get(i);
            // Indices start at 1 because the reader subtracts one and rejects any result below
            // zero.
            pp = prefix + "/" + StringUtil.rightAlignment(String.valueOf(i + 1), ARRAY_INDEX_LENGTH, '0');

            toProperties(p, pp, o);
        }
    }

    static public void toPropertiesFromObject(Properties p, String prefix, JSONObject o) {
        // As with arrays, the $o marker keeps an empty object from vanishing from the output.
        if (o.size() == 0) {
            p.setProperty(prefix + "$o", "<empty>");
            return;
        }

        String pp;
        // With an empty prefix, as main uses for the root object, members get no leading '.';
        // otherwise the member name follows a '.' after the parent's key, even when that key ends
        // in an array index.
        String pf = prefix.length() == 0 ? "" : prefix + '.';
        for (Iterator ite = o.entrySet().iterator(); ite.hasNext();) {
            Map.Entry entry = (Map.Entry) ite.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();

            pp = pf + key;
            toProperties(p, pp, value);
        }
    }

    //
    // toJSONObjectFromProperties
    //
    static public Object toJsonObjectFromPropertyValue(char valueType, String value) {
        // Maps the suffix letter back to a value: $a and $o ignore the text and yield new empty
        // containers, $z yields null, and an unknown letter keeps the raw string.
        switch (valueType) {
        case 's':
            return value;

        case 'a':
            return new JSONArray();

        case 'o':
            return new JSONObject();

        case 'n':
            // Integers come back as Long; a decimal such as "1.5" or "1.0E10" as Double.
            if (value.indexOf('.') >= 0 || value.indexOf('E') >= 0) {
                return new Double(Double.parseDouble(value));
            }
            // Any other text, such as an exponent written with a lowercase 'e', makes
            // Long.parseLong throw NumberFormatException.
            return new Long(Long.parseLong(value));

        case 'b':
            // Boolean.parseBoolean gives true only for "true" in any letter case; every other
            // string gives false.
            return new Boolean(Boolean.parseBoolean(value));

        case 'z':
            return null;

        default:
            return value;
        }
    }

    /**
     * Rebuilds a JSONObject from keys in the toProperties format, one property at a time, in the
     * iteration order of the Properties, which is not sorted. Each key is split at '.'. Every part
     * but the last moves target down into a member object or, when the part contains '/', into an
     * array element, creating missing containers along the way. The last part loses its
     * two-character '$x' suffix and receives the converted value, either as a member or at an
     * array position.
     */
    @SuppressWarnings("unchecked")
    // Implement quick and simple
    static public JSONObject toJSONObjectFromProperties(Properties p) {
        JSONObject o = new JSONObject();

        // target restarts at the root for each key, since every key carries its full path.
        for (Iterator ite = p.entrySet().iterator(); ite.hasNext();) {
            JSONObject target = o;
            Map.Entry entry = (Map.Entry) ite.next();
            String key = (String) entry.getKey();
            String[] aKeys = StringUtil.separateToArrayWithTrim(key, '.');

            for (int k = 0; k < aKeys.length - 1; k++) {
                String segment = aKeys[k];
                // A part such as list/2/1 names member list, then element 2 of it, then element 1
                // of that inner array; all indices are 1-based.
                int idx = segment.indexOf('/');
                if (idx >= 0) {
                    // need to handle array and index.
                    String arrayKey = segment.substring(0, idx);
                    JSONArray array = (JSONArray) target.get(arrayKey);
                    if (array == null) {
                        array = new JSONArray();
                        target.put(arrayKey, array);
                    }
                    // Each pass reads one index, from just after the '/' at idx up to the next '/'
                    // or the end; idx then holds the 0-based position until it is set to the next
                    // '/' position through nidx.
                    while (true) {
                        int nidx = segment.indexOf('/', idx + 1);
                        if (nidx < 0) {
                            // An index of 0 gives -1 here, which is rejected below.
                            idx = StringUtil.toInt(segment.substring(idx + 1), 0) - 1;
                        }
                        else {
                            idx = StringUtil.toInt(segment.substring(idx + 1, nidx), 0) - 1;
                        }
                        if (idx < 0) {
                            Dump.out.error("JsonUtilEx.toJSONObjectFromProperties() idx < 0, k=" + segment);
                            throw new IllegalStateException("JsonUtilEx.toJSONObjectFromProperties() idx < 0, k=" + segment);
                        }

                        // adjust size
                        for (int l = array.size(); l < idx; l++) {
                            array.add(null);
                        }
                        // A slot just past the end is appended: an object when this is the part's
                        // last index, or a new inner array to descend into. Any other slot is
                        // reused, and is created if it is still a null placeholder.
                        if (array.size() == idx) {
                            // added
                            if (nidx < 0) {
                                JSONObject no = new JSONObject();
                                array.add(no);
                                target = no;
                                break;
                            }
                            else {
                                JSONArray na = new JSONArray();
                                array.add(na);
                                array = na;
                                idx = nidx; // '/'
                                continue;
                            }
                        }
                        else {
                            if (nidx < 0) {
                                JSONObject no = (JSONObject) array.get(idx);
                                if (no == null) {
                                    no = new JSONObject();
                                    array.set(idx, no);
                                }
                                target = no;
                                break;
                            }
                            else {
                                JSONArray na = (JSONArray) array.get(idx);
                                if (na == null) {
                                    na = new JSONArray();
                                    array.set(idx, na);
                                }
                                array = na;
                                idx = nidx;
                                continue;
                            }
                        }
                    }
                }
                else {
                    // A plain part descends into the member object of that name, creating an empty
                    // one when it is absent.
                    Object child = target.get(segment);
                    if (child == null) {
                        child = new JSONObject();
                        target.put(segment, child);
                    }

                    target = (JSONObject) child;
                }
            }

            String kv = aKeys[aKeys.length - 1];
            // The last character is the type letter, and the cut below removes it together with
            // the '$' before it, so list/2$s yields type 's' and kv list/2.
            char valueType = kv.charAt(kv.length() - 1);

            kv = kv.substring(0, kv.length() - 2); // cut the type suffix '$x'

            int idx = kv.indexOf('/');
            if (idx < 0) {
                // Two keys naming the same member, such as name$s and name$n, cannot both be kept,
                // so whichever is seen second is logged and rejected with IllegalStateException.
                Object existing = target.get(kv);
                if (existing != null) {
                    // duplicated?
                    Dump.out.error("JsonUtilEx.toJSONObjectFromProperties() already has value." + existing + ", key=" + key);
                    throw new IllegalStateException("JsonUtilEx.toJSONObjectFromProperties() already has value." + existing +
                            ", key=" + key);
                }

                target.put(kv, toJsonObjectFromPropertyValue(valueType, (String) entry.getValue()));
            }
            else {
                // need to handle array and index.
                String arrayKey = kv.substring(0, idx);
                JSONArray array = (JSONArray) target.get(arrayKey);
                if (array == null) {
                    array = new JSONArray();
                    target.put(arrayKey, array);
                }

                // Same index walk as for the middle parts, except that the final index stores the
                // converted value instead of an object: add when it is the next slot, set when a
                // placeholder or earlier value already sits there.
                while (true) {
                    int nidx = kv.indexOf('/', idx + 1);
                    if (nidx < 0) {
                        idx = StringUtil.toInt(kv.substring(idx + 1), 0) - 1;
                    }
                    else {
                        idx = StringUtil.toInt(kv.substring(idx + 1, nidx), 0) - 1;
                    }
                    if (idx < 0) {
                        Dump.out.error("JsonUtilEx.toJSONObjectFromProperties()2 idx < 0, k=" + kv);
                        throw new IllegalStateException("JsonUtilEx.toJSONObjectFromProperties()2 idx < 0, k=" + kv);
                    }

                    // adjust the size (this is for non-ordered property)
                    for (int l = array.size(); l < idx; l++) {
                        array.add(null);
                    }
                    if (array.size() == idx) {
                        // added
                        if (nidx < 0) {
                            array.add(toJsonObjectFromPropertyValue(valueType, (String) entry.getValue()));
                            break;
                        }
                        else {
                            JSONArray na = new JSONArray();
                            array.add(na);
                            array = na;
                            idx = nidx; // '/'
                            continue;
                        }
                    }
                    else {
                        if (nidx < 0) {
                            // set replaces whatever the slot holds, including a null left by
                            // padding.
                            array.set(idx, toJsonObjectFromPropertyValue(valueType, (String) entry.getValue()));
                            break;
                        }
                        else {
                            JSONArray na = (JSONArray) array.get(idx);
                            if (na == null) {
                                na = new JSONArray();
                                array.set(idx, na);
                            }
                            array = na;
                            idx = nidx;
                            continue;
                        }
                    }
                }
            }

        }

        return o;
    }

    /**
     * Compares values structurally. A null equals only null; an unknown o1 gives false.
     */
    public static boolean equals(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        }
        // Each branch requires o2 to belong to the same kind as o1, so the String "1" never equals
        // the Long 1.
        if (o1 instanceof String) {
            if (o2 instanceof String) {
                return o1.equals(o2);
            }
            else {
                return false;
            }
        }
        if (o1 instanceof java.lang.Boolean) {
            if (o2 instanceof java.lang.Boolean) {
                return o1.equals(o2);
            }
            else {
                return false;
            }
        }
        else if (o1 instanceof Number) {
            if (o2 instanceof Number) {
                // Numbers compare by value, so 1, 1L and 1.0 are equal, but 1.5 and 1 are not.
                return ((Number) o1).longValue() == ((Number) o2).longValue()
                        && ((Number) o1).doubleValue() == ((Number) o2).doubleValue();
            }
            else {
                return false;
            }
        }
        else if (o1 instanceof JSONObject) {
            if (o2 instanceof JSONObject) {
                return equalsJSONObject((JSONObject) o1, (JSONObject) o2);
            }
            else {
                return false;
            }
        }
        else if (o1 instanceof JSONArray) {
            if (o2 instanceof JSONArray) {
                return equalsJSONArray((JSONArray) o1, (JSONArray) o2);
            }
            else {
                return false;
            }
        }
        else {
            // unknown
            return false;
        }
    }

    /**
     * Objects are equal when they hold the same keys and every pair of values under a key passes
     * equals.
     */
    public static boolean equalsJSONObject(JSONObject o1, JSONObject o2) {
        if (o1.size() != o2.size()) {
            // Runs only when the sizes differ and DEBUG is set. It logs the key sets and scans the
            // larger set for keys absent from the smaller one, to show which members differ.
            if (DEBUG) {
                Set ks1 = o1.keySet();
                Set ks2 = o2.keySet();
                Dump.out.error(ks1);
                Dump.out.error(ks2);

                // set larger to ks1
                if (ks1.size() < ks2.size()) {
                    Set ks = ks1;
                    ks1 = ks2;
                    ks2 = ks;
                }
                for (Iterator ite = ks1.iterator(); ite.hasNext();) {
                    String key = (String) ite.next();
                    if (!ks2.contains(key)) {
                        Dump.out.error("Missing:" + key);
                    }
                }
            }

            return false;
        }

        // size is same
        for (Iterator ite = o1.entrySet().iterator(); ite.hasNext();) {
            Map.Entry entry = (Map.Entry) ite.next();

            String key = (String) entry.getKey();

            Object value1 = entry.getValue();
            // A key absent from o2 never equals, even where o1 holds null.
            Object value2 = o2.get(key);

            if (!o2.containsKey(key) || !equals(value1, value2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arrays compare position by position, so the same elements in another order are unequal, and
     * a padding null equals only another null.
     */
    public static boolean equalsJSONArray(JSONArray a1, JSONArray a2) {
        if (a1.size() != a2.size()) {
            return false;
        }
        for (int i = 0; i < a1.size(); i++) {
            if (!equals(a1.get(i), a2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses a JSON file whose top level must be an object, flattens it with an empty prefix, and
     * saves and reloads the properties through Util. It then rebuilds and writes the result, and
     * prints whether it equals the parsed original.
     */
    public static void main(String[] args) throws Exception {
        com.galvetix.util.Dump.initializeForConsole(true);

        File f = new File("C:\\dev\\work\\pbx\\temp\\t.json");
        String json = IOUtil.readStringFromFile(f, "UTF8");

        // The cast throws ClassCastException if the file holds an array or a scalar at its top
        // level.
        JSONObject object = (JSONObject) JSONValue.parse(json);
        Properties p = new Properties();

        toProperties(p, "", object);
        System.out.println(p);
        File pf = new File("C:\\dev\\work\\pbx\\temp\\a.properties");
        Util.saveProperties(pf, p, "");
        Properties p1 = Util.loadPropertiesNullIfNotExist(pf);
        JSONObject obj1 = toJSONObjectFromProperties(p1);
        File f2 = new File("C:\\dev\\work\\pbx\\temp\\a.json");
        IOUtil.writeStringToFile(f2, obj1.toJSONString(), "UTF8");

        System.out.println("@@@@@@@@@@@@@@@@@ " + equals(obj1, object) + " @@@@@@@@@@@@@@@@@@@@@");

        System.exit(0);
    }
}
