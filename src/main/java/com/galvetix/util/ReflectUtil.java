/*
 * Converts strings into typed values and writes them into public fields by reflection, and reads
 * public fields back out as value lists, name arrays or an indented text dump. createObject is the
 * shared conversion step: setField, the setMember overloads and both setStaticField paths pass
 * string values through it, and it recurses through createArray for array types. writeFieldsTo
 * walks an object recursively, using each non-primitive value's runtime class rather than its
 * declared type. Failures are either dropped per field (setMember) or wrapped in GenericException.
 */
package com.galvetix.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class supports for setting a field by using reflection.
 *
 */
public class ReflectUtil {

    /**
     * It executes a static method of a class.
     */
    public static void invokeClassMethod(String className_dotMethodName)
        throws ClassNotFoundException, NoSuchMethodException,
               IllegalAccessException, InvocationTargetException {

        String className = StringUtil.getLeftLastOf(
            className_dotMethodName, ".");
        String methodName = StringUtil.getRightLastOf(
            className_dotMethodName, ".");
        Class clazz = Class.forName(className);
        // getMethod finds only public methods with no parameters, inherited ones included, so a
        // method that takes arguments gives NoSuchMethodException.
        Method method = clazz.getMethod(methodName);

        // The null receiver suits only a static method; for an instance method, invoke throws
        // NullPointerException.
        method.invoke(null);
    }

    /**
     * target is the instance whose field is set, or null for a static field.
     */
    public static void setField(Field field, Object target, String str) throws Exception {

        // The string is converted to the field's declared type before the write, so a value that
        // cannot be parsed fails here and leaves the field untouched.
        Object val = createObject(field.getType(), str);
        field.set(target, val);

    }

    /**
     * Each public field, inherited ones included, looks up its own name as the key. A missing key
     * or null value leaves the field as it is, and any failure on one field (final field, wrong
     * type, parse error) is dropped so the loop goes on. The declared GenericException is never
     * thrown here.
     */
    public static void setMember(Object target, Map kv) throws GenericException {
        Field[] fields;

        fields = target.getClass().getFields();

        for (int i = 0; i < fields.length; i++) {
            try {
                Object o = kv.get(fields[i].getName());
                if (o != null) {
                    if (o instanceof String) {
                        fields[i].set(target, createObject(fields[i].getType(), (String)o));
                    } else {
                        fields[i].set(target, o);
                    }
                }
            } catch (Throwable e) {
                // just ignore
            }
        }
    }

    /**
     * Matches by position: the i-th entry of getFields() gets params.get(i). Java does not specify
     * the order of getFields(). A shorter list makes get throw, which is caught, so the remaining
     * fields keep their values, and extra entries are ignored.
     */
    public static void setMember(Object target, List params) throws GenericException {
        Field[] fields;

        fields = target.getClass().getFields();

        for (int i = 0; i < fields.length; i++) {
            try {
                Object o = params.get(i);
                if (o != null) {
                    if (o instanceof String) {
                        fields[i].set(target, createObject(fields[i].getType(), (String)o));
                    } else {
                        fields[i].set(target, o);
                    }
                }
            } catch (Throwable e) {
                // just ignore
            }
        }
    }

    /**
     * Same positional matching as the List version; an index past the end of params is caught the
     * same way.
     */
    public static void setMember(Object target, Object[] params) throws GenericException {
        Field[] fields;

        fields = target.getClass().getFields();

        for (int i = 0; i < fields.length; i++) {
            try {
                Object o = params[i];
                if (o != null) {
                    if (o instanceof String) {
                        fields[i].set(target, createObject(fields[i].getType(), (String)o));
                    } else {
                        fields[i].set(target, o);
                    }
                }
            } catch (Throwable e) {
                // just ignore
            }
        }
    }

    public static void setStaticField(Properties props, ClassLoader classloader)
        throws GenericException {

        // With false, the first key that fails stops processing with a GenericException.
        setStaticField(props, classloader, false);
    }

    /**
     * It sets static fields of class by using the properties info. The
     * properties info consists of key and value, the key have class name, a
     * field of the class and a ll value in the class.(i.e. param.ab.CONST.A)
     */
    public static void setStaticField(Properties props, ClassLoader classloader,
                                      boolean ignoreFieldNotFound)
        throws GenericException {

        // A key is a class name and a field name joined by the last dot, so "a.b.Conf.LIMIT" sets
        // static field LIMIT of class a.b.Conf. Keys with no dot or not starting with a letter are
        // skipped. An empty key has no dot, so charAt(0) is never reached for it.
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            Field field = null;
            Class clazz = null;
            String s = null;
            String key = null;
            int i = 0;
            try { // loop continue when error

                key = (String)e.nextElement();
                i = key.lastIndexOf(".");

                if (i >= 0 && Character.isLetter(key.charAt(0))) {
                    s = (String)props.get(key);
                    // Initializing the class first runs its static initializer, so the property
                    // value overwrites whatever that initializer assigned.
                    clazz = Class.forName(key.substring(0, i), true,
                                          classloader);
                    field = clazz.getField(key.substring(i + 1));
                    field.set(null, createObject(field.getType(), s));
                }

            } catch (Throwable ex) {
                // Any failure, not only a missing field, is ignored or rethrown. When it is
                // rethrown, keys handled earlier stay set, and Hashtable enumeration order decides
                // which keys those are.
                if (!ignoreFieldNotFound) {
                    throw new GenericException(ex);
                }
            }
        }
    }

    /**
     * It sets static fields of class by using the properties info. The
     * properties info consists of key and value, the key have class name, a
     * field of the class and a ll value in the class.(i.e. param.ab.CONST.A)
     */
    public static void setStaticField(Properties props)
        throws GenericException {

        setStaticField(props, false);
    }

    /**
     * Same as the class-loader version, except that single-argument Class.forName uses the class
     * loader of ReflectUtil.
     */
    public static void setStaticField(Properties props, boolean ignoreFieldNotFound)
        throws GenericException {

        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            Field field = null;
            Class clazz = null;
            String s = null;
            String key = null;
            int i = 0;
            try { // loop continue when error

                key = (String)e.nextElement();
                i = key.lastIndexOf(".");

                if (i >= 0 && Character.isLetter(key.charAt(0))) {
                    s = (String)props.get(key);
                    clazz = Class.forName(key.substring(0, i));
                    field = clazz.getField(key.substring(i + 1));
                    field.set(null, createObject(field.getType(), s));
                }

            } catch (Throwable ex) {
                if (!ignoreFieldNotFound) {
                    throw new GenericException(ex);
                }
            }
        }
    }

    /**
     * Only the primitive classes are matched, so a wrapper type such as Integer.class goes to the
     * String constructor, which does not trim: " 5" parses for int but throws
     * NumberFormatException for Integer. Other classes need a public constructor taking a single
     * String, or getConstructor throws NoSuchMethodException.
     */
    public static Object createObject(Class fc, String value)
        throws InstantiationException, IllegalAccessException,
        NoSuchMethodException, InvocationTargetException {

        if (fc.equals(String.class)) {
            return value;
        } else if (fc.equals(boolean.class)) {
            // Not trimmed: only "true" in any letter case gives true, so " true" gives false.
            return new Boolean(value);
        } else if (fc.equals(byte.class)) {
            return new Byte(value.trim());
        } else if (fc.equals(char.class)) {
            // Only the first character after trimming is kept, so "xyz" gives 'x'. A blank value
            // throws StringIndexOutOfBoundsException.
            return new Character(value.trim().charAt(0));
        } else if (fc.equals(short.class)) {
            return new Short(value.trim());
        } else if (fc.equals(int.class)) {
            return new Integer(value.trim());
        } else if (fc.equals(long.class)) {
            return new Long(value.trim());
        } else if (fc.equals(double.class)) {
            return new Double(value.trim());
        } else if (fc.equals(float.class)) {
            return new Float(value.trim());
        } else if (fc.isArray()) {
            return createArray(fc, value);
        } else {
            return fc.getConstructor(String.class).newInstance(value);
        }
    }

    public static Object createArray(Class fc, String value)
        throws InstantiationException, IllegalAccessException,
        NoSuchMethodException, InvocationTargetException {

        Class  component = fc.getComponentType();
        // The value is split at commas by StringUtil's escaping splitter, and each piece is
        // converted to the component type, so for int[] the value "1,2,3" becomes an array of
        // length 3.
        String[] values  = StringUtil.separateToArrayWithEscape(value, ',', false, false);
        Object o = Array.newInstance(component, values.length);
        for (int i=0; i < values.length; i++) {
            Array.set(o, i, createObject(component, values[i]));
        }
        return o;
    }

    /**
     * It returns String array of string value of the Class's static field.
     */
    public static String[] getStaticValueStrings(Class clazz)
        throws GenericException {

        try {
            List v = new ArrayList();
            getStaticValueStrings(v, clazz);
            String[] sa = new String[v.size()];
            v.toArray(sa);
            v.clear();
            return sa;
        } catch (Throwable ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * It puts String to List of string value of the Class's static field.
     */
    public static void getStaticValueStrings(List v, Class clazz)
        throws GenericException {

        // Instance fields are skipped. A static field holding null makes toString() throw
        // NullPointerException, which is reported as GenericException.
        try {
            Field[] fields = clazz.getFields();
            for (int i = 0; i < fields.length; i++) {
                if (Modifier.isStatic(fields[i].getModifiers())) {
                    v.add(fields[i].get(null).toString());
                }
            }
        } catch (Throwable ex) {
            throw new GenericException(ex);
        }
    }

    public static String toString(Object target) {

        // A mask of 0 excludes no field.
        return toString(target, 0);
    }

    /**
     * excludefieldMod is a bit mask of java.lang.reflect.Modifier flags. Passing Modifier.STATIC,
     * for example, leaves static fields out of the dump.
     */
    public static String toString(Object target, int excludefieldMod) {
        try {
            StringWriter sw = new StringWriter();
            writeFieldsTo(target.getClass(), target, // Class, Obj
                          sw,
                          "", // (String indent)
                          " ", // (String indentUnit)
                          excludefieldMod);
            return sw.toString();
        } catch (Exception e) {
            return "[" + target.getClass().getName() + "]";
        }
    }

    public static void writeFieldsTo(Class target, Object bean, Writer writer,
                                     String indent, String indentUnit,
                                     int excludefieldMod)
        throws IOException, IllegalAccessException {

        // The top-level object is written with an empty name, so its header is just the indent and
        // the class in brackets.
        writeFieldsTo("", target, bean, writer, indent, indentUnit,
                      excludefieldMod);
    }

    /**
     * It outputs fields of field/property to a Writer;
     */
    public static void writeFieldsTo(String name, Class clazz, Object bean,
                                     Writer writer, String indent,
                                     String indentUnit, int excludefieldMod)
        throws IOException, IllegalAccessException {

        Field[] fields;
        boolean isNeedLF = true;

        if (bean == null) {
            // Null values print as "[ null ]" with no class name, because no object exists to ask
            // for one.
            writer.write(indent + name + "[ null ]\n");
            return;
        }
        fields = clazz.getFields();
        // Every node starts with a header of indent, name and class. A leaf value is appended to
        // that same line, and array and field children follow one indent unit deeper.
        writer.write(indent + name + "[" + clazz.getName() + "]  ");

        if (clazz.isArray()) {
            int length = Array.getLength(bean);
            writer.write("array length= " + length);

            for (int i = 0; i < length; i++) {
                Class component = clazz.getComponentType();
                Object o = Array.get(bean, i);
                // Primitive elements keep the declared type. Array.get boxes them, and the boxed
                // value is printed by the value branch below.
                if (!component.isPrimitive() && o != null) {
                    // If field type is object, actual type is sub class.
                    component = o.getClass();
                }
                // Element names append the index in parentheses, so element 2 of field items
                // prints as "items(2)".
                writeFieldsTo(new StringBuffer(name.length() + 32).append(
                    name).append("(").append(i).append(")").toString(),
                              component, o, // Obj bean
                              writer, indent + indentUnit, indentUnit,
                              excludefieldMod);
            }

        } else if (bean instanceof Number || bean instanceof CharSequence ||
                   bean instanceof Boolean || bean instanceof Character ||
                   bean instanceof Enum) {

            // Leaf values, including primitive array elements that Array.get has boxed, are
            // printed with their own toString instead of being expanded field by field.
            writer.write(bean.toString());
            writer.write("\n");

        } else { // loop for each field
            for (int i = 0; i < fields.length; i++) {
                // A field is skipped if any of its modifier bits is also set in the mask.
                if ((fields[i].getModifiers() & excludefieldMod) == 0) {

                    Object field = fields[i].get(bean);
                    // clazz is reused from here as the type of the current field. The parent's
                    // fields array was already fetched, so the loop is unaffected.
                    clazz = fields[i].getType();

                    // The newline that ends the header is written only before the first field that
                    // passes the mask.
                    if (isNeedLF) {
                        writer.write("\n");
                        isNeedLF = false;
                    }

                    if (!clazz.isPrimitive() && field != null) {
                        // If field type is object, actual type is sub class.
                        clazz = field.getClass();
                    }

                    writeFieldsTo(fields[i].getName(), clazz,
                                  field, // Obj bean
                                  writer, indent + indentUnit, indentUnit,
                                  excludefieldMod);
                }
            }
        }
    }

    /**
     * Returns the values of every public field in getFields() order, static fields included.
     */
    public static ArrayList getMemberObjectArrayList(Object target) throws GenericException {
        Field[] fields;

        try {
            fields = target.getClass().getFields();
            ArrayList ll = new ArrayList();

            for (int i = 0; i < fields.length; i++) {
                int mod = fields[i].getModifiers();
                ll.add(fields[i].get(target));
            }

            return ll;

        } catch (Throwable e) {
            throw new GenericException(e);
        }
    }

    /**
     * The names come in the same getFields() order as getMemberObjectArrayList and the positional
     * setMember overloads, so their entries line up by index.
     */
    public static String[] getFieldNames(Class clazz) throws GenericException {
        Field[] fields;

        try {
            fields = clazz.getFields();
            String[] arr = new String[fields.length];

            for (int i = 0; i < fields.length; i++) {
                arr[i] = fields[i].getName();
            }

            return arr;

        } catch (Throwable e) {
            throw new GenericException(e);
        }
    }

    /**
     * Replacement of Class.forname to support primitive types
     */
    public static Class getClass(String className) throws ClassNotFoundException {

        // The eight primitive keywords map to their TYPE class objects, which Class.forName cannot
        // load. Any other name, "void" included, goes to Class.forName.
        if ("int".equals(className)) {
            return Integer.TYPE;

        } else if ("long".equals(className)) {
            return Long.TYPE;

        } else if ("short".equals(className)) {
            return Short.TYPE;

        } else if ("char".equals(className)) {
            return Character.TYPE;

        } else if ("byte".equals(className)) {
            return Byte.TYPE;

        } else if ("float".equals(className)) {
            return Float.TYPE;

        } else if ("double".equals(className)) {
            return Double.TYPE;

        } else if ("boolean".equals(className)) {
            return Boolean.TYPE;

        } else {
            return Class.forName(className);
        }
    }
}
