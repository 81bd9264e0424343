/*
 * Groups static helpers used across the program: it loads, saves and serialises Properties,
 * searches and counts within arrays, Vectors and lists, copies maps into arrays, formats stack
 * traces and logs thread and memory dumps through Dump.out, runs external commands, and hands out
 * ids and random passwords. The methods do not depend on each other, except that overloads
 * delegate to one another and matchOne and contains(Object[], Object[]) reuse getArrayIndexOf.
 * Static state is the id counter, the lazily built comparator and the SecureRandom; getId and
 * getStringComparator take a lock before touching theirs. File errors come back as null or as
 * IllegalStateException depending on the method, while the dump methods swallow any Throwable.
 */
package com.galvetix.util;

import com.galvetix.lite.array.ObjectAry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Util
{

    /**
     * Zero-length arrays can never be changed, so one instance can be shared by all callers
     * instead of allocating a new one.
     */
    public final static byte[] BYTE_EMPTY_ARY = new byte[0];

    public final static short[] SHORT_EMPTY_ARY = new short[0];

    public final static Class[] CLASS_EMPTY_ARY = new Class[0];

    public final static Object[] OBJECT_EMPTY_ARY = new Object[0];

    public final static Properties EMPRY_PROPERTIES = new Properties();

    /**
     * Any exception, whether a missing file, a read error or a malformed escape, ends in null, so
     * a caller cannot tell these causes apart. The stream is closed in finally on both paths.
     */
    public static Properties loadPropertiesNullIfNotExist(String filename) {
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(filename);

	    Properties p = new Properties();
	    p.load(fis);
	    return p;
	}
	catch (Exception e) {
	    return null;
	}
	finally {
	    IOUtil.close(fis);
	}
    }

    public static Properties loadPropertiesNullIfNotExist(File filename) {
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(filename);

	    Properties p = new Properties();
	    p.load(fis);

	    return p;
	}
	catch (Exception e) {
	    return null;
	}
	finally {
	    IOUtil.close(fis);
	}
    }

    /**
     * Loads into a Properties object the caller supplies, so keys from the file are added to its
     * existing entries or replace them. Any failure is rethrown as an unchecked
     * IllegalStateException carrying the file name and the original message.
     */
    public static void loadProperties(String filename, Properties p)
	    throws IllegalStateException {
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(filename);
	    p.load(fis);
	}
	catch (Exception e) {
	    throw new IllegalStateException("can not read property:" + filename
		    + " :" + e.getMessage());
	}
	finally {
	    IOUtil.close(fis);
	}
    }

    public static Properties loadProperties(String filename)
	    throws IllegalStateException {
	Properties p = new Properties();
	loadProperties(filename, p);
	return p;
    }

    public static void saveProperties(String filename, Properties p,
	    String comment) throws IllegalStateException {
	saveProperties(filename, p, comment, false);
    }

    /**
     * The file is opened fresh, so earlier content is replaced. The flush and then getFD().sync()
     * push the written bytes to the storage device before the stream is closed.
     */
    public static void saveProperties(String filename, Properties p,
	    String comment, boolean isOrdered) throws IllegalStateException {
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(filename);

	    p.store(fos, comment);
	    fos.flush();
	    // Without the sync, a crash right after this method returns could still lose data that
	    // only reached the OS cache.
	    fos.getFD().sync();
	}
	catch (Exception e) {
	    throw new IllegalStateException("can not write property:"
		    + filename + " :" + e.getMessage());
	}
	finally {
	    IOUtil.close(fos);
	}
    }

    public static void saveProperties(File filename, Properties p,
	    String comment) throws IllegalStateException {
	saveProperties(filename, p, comment, false);
    }

    public static void saveProperties(File filename, Properties p,
	    String comment, boolean isOrdered) throws IllegalStateException {
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(filename);

	    p.store(fos, comment);
	    fos.flush();
	    fos.getFD().sync();
	}
	catch (Exception e) {
	    throw new IllegalStateException("can not write property:"
		    + filename + " :" + e.getMessage());
	}
	finally {
	    IOUtil.close(fos);
	}
    }

    public static byte[] getPropertiesBytes(Properties p, String comment)
	    throws IOException {
	java.io.ByteArrayOutputStream bin = null;
	try {
	    bin = new java.io.ByteArrayOutputStream();
	    p.store(bin, comment);
	    return bin.toByteArray();
	}
	finally {
	    IOUtil.flushAndClose(bin);
	}
    }

    public static String propertiesToString(Properties p, String comment)
	    throws IOException {
	return new String(getPropertiesBytes(p, comment), "UTF8");
    }

    private static int lastid = 0;
    public final static long STARTID = 946652400L;

    /**
     * The first call seeds the counter with the current time in seconds minus STARTID, and each
     * call then returns the counter and increments it. For example, a seed of 500 gives 500, 501,
     * 502. If the int counter later turns negative, it restarts at 1. Being synchronized keeps two
     * threads from getting the same value.
     */
    public synchronized static long getId() {
	if (lastid <= 0) {
	    if (lastid == 0)
		lastid = (int) (System.currentTimeMillis() / 1000L - STARTID);
	    else
		lastid = 1;
	}
	return lastid++;
    }

    public static Vector toVector(Object[] obs) {
	Vector v = new Vector();
	for (int i = 0; i < obs.length; i++) {
	    v.addElement(obs[i]);
	}
	return v;
    }

    /**
     * A null v2 is ignored. Elements are appended in v2's order, and duplicates are kept.
     */
    public static void addVector(Vector v1, Vector v2) {
	if (v2 == null)
	    return;

	int size = v2.size();
	for (int i = 0; i < size; i++) {
	    v1.addElement(v2.elementAt(i));
	}
    }

    /**
     * Returns how many elements equal obj rather than a boolean, so 0 means absent. Each element
     * must be non-null because equals is called on it.
     */
    public static int contains(Object[] objAry, Object obj) {
	if (objAry == null)
	    return 0;

	int matchCount = 0;
	for (int i = 0; i < objAry.length; i++) {
	    if (objAry[i].equals(obj)) {
		matchCount++;
	    }
	}
	return matchCount;
    }

    /**
     * Returns true as soon as any target element is found in pattern by equals. Null target
     * elements never match, because getArrayIndexOf returns -1 for a null obj.
     */
    public static boolean matchOne(Object[] target, Object[] pattern) {
	for (int i = 0; i < target.length; i++) {
	    if (Util.getArrayIndexOf(pattern, target[i]) >= 0) {
		return true;
	    }
	}

	return false;
    }

    public static void addEnumeration(Vector v1, Enumeration e) {
	while (e.hasMoreElements()) {
	    v1.addElement(e.nextElement());
	}
    }

    /**
     * Keeps the first occurrence of each value. For example, [a,b,a,c,b] becomes [a,b,c]. The scan
     * runs from the end, so removing index i never shifts the indexes j < i that are still being
     * compared.
     */
    public static void removeDuplicate(Vector v) {
	if (v == null)
	    return;

	for (int i = v.size() - 1; i > 0; i--) {
	    Object o = v.elementAt(i);
	    for (int j = 0; j < i; j++) {
		if (o.equals(v.elementAt(j))) {
		    v.removeElementAt(i);
		    break;
		}
	    }
	}
    }

    public static String getStackString(Throwable t) {
	if (t == null) {
	    return "<null>";
	}

	StringWriter sw = new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	return sw.toString();
    }

    /**
     * @param t
     * @param limit
     *            limit max lines(based stack elements).
     * @return
     */
    public static String getStackString(Throwable t, int limit) {

	if (t == null) {
	    return "<null>";
	}

	StackTraceElement[] list = t.getStackTrace();
	if (list != null) {
	    StringBuffer buf = new StringBuffer();
	    int len = Math.min(limit, list.length);
	    for (int i = 0; i < len; i++) {
		buf.append(list[i].toString());
		buf.append("\n");
	    }
	    return buf.toString();
	}

	StringWriter sw = new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	return sw.toString();

    }

    public static int getArrayIndexOf(char[] charary, char c) {
	if (charary == null)
	    return -1;
	int size = charary.length;
	for (int i = 0; i < size; i++) {
	    if (c == charary[i])
		return i;
	}
	return -1;
    }

    public static int getArrayIndexOf(int[] ary, int c) {
	if (ary == null)
	    return -1;
	int size = ary.length;
	for (int i = 0; i < size; i++) {
	    if (c == ary[i])
		return i;
	}
	return -1;
    }

    public static int getArrayIndexOf(short[] ary, short c) {
	if (ary == null)
	    return -1;
	int size = ary.length;
	for (int i = 0; i < size; i++) {
	    if (c == ary[i])
		return i;
	}
	return -1;
    }

    public static int getArrayIndexOf(byte[] ary, byte c) {
	return getArrayIndexOf(ary, c, 0);
    }

    /**
     * fromIndex must not be negative. If it is at or past the end, the loop does not run and the
     * result is -1.
     */
    public static int getArrayIndexOf(byte[] ary, byte c, int fromIndex) {
	if (ary == null)
	    return -1;
	int size = ary.length;
	for (int i = fromIndex; i < size; i++) {
	    if (c == ary[i])
		return i;
	}
	return -1;
    }

    /**
     * The search covers fromIndex inclusive to toIndex exclusive. toIndex must not exceed
     * ary.length, because it is not clamped.
     */
    public static int getArrayIndexOf(byte[] ary, byte c, int fromIndex,
	    int toIndex) {
	if (ary == null)
	    return -1;
	for (int i = fromIndex; i < toIndex; i++) {
	    if (c == ary[i])
		return i;
	}
	return -1;
    }

    public static String toStringFromArray(Object[] ary) {
	if (ary == null || ary.length == 0)
	    return "";

	StringBuffer sb = new StringBuffer(200);
	for (int i = 0; i < ary.length; i++) {
	    sb.append(String.valueOf(ary[i]));
	    sb.append("\r\n");
	}
	return sb.toString();
    }

    /**
     * Stops at the first match that brings the tally to count. For [x,y,x] with o=x and count=2,
     * scanning from the end reaches the second x and returns true. The list must hold no nulls.
     */
    public static boolean countEqualsOrMoreThan(List list, Object o, int count) {
	int cnt = 0;
	for (int i = list.size() - 1; i >= 0; i--) {
	    if (list.get(i).equals(o)) {
		cnt++;
		if (cnt >= count)
		    return true;
	    }
	}
	return false;
    }

    public static int counts(List list, Object o) {
	int cnt = 0;
	for (int i = list.size() - 1; i >= 0; i--) {
	    if (list.get(i).equals(o)) {
		cnt++;
	    }
	}
	return cnt;
    }

    private static Comparator STR_COMP = null;

    /**
     * The comparator is created once, under a lock on the StringComparator class, and the same
     * instance is returned afterwards.
     */
    public static Comparator getStringComparator() {
	synchronized (StringComparator.class) {
	    if (STR_COMP == null) {
		STR_COMP = new StringComparator();
	    }
	}
	return STR_COMP;
    }

    public static class StringComparator implements Comparator
    {
	/**
	 * Both sides are turned into text first, so null compares as "null", and numbers order as
	 * text, putting 10 before 9.
	 */
	public int compare(Object o1, Object o2) {
	    return String.valueOf(o1).compareTo(String.valueOf(o2));
	}
    }

    /**
     * Fills objAry with the map's values, ordered by their keys under comp, as an insertion sort.
     * keyAry mirrors objAry position for position, so each key is compared where its value sits.
     * objAry needs at least map.size() slots.
     */
    public static void mapValueToArray(Map map, Object[] objAry, Comparator comp) {
	int count = 0;
	Object[] keyAry = new Object[map.size()];
	Iterator it = map.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry entry = (Map.Entry) it.next();
	    boolean inserted = false;
	    Object key = entry.getKey();
	    for (int i = 0; i < count; i++) {
		Object s = keyAry[i];
		// A new key goes before the first placed key that comp ranks greater, otherwise at the
		// end, so keys that compare equal keep the map's iteration order.
		if (comp.compare(s, key) > 0) {
		    ObjectAry.insert(keyAry, key, i, count);
		    ObjectAry.insert(objAry, entry.getValue(), i, count);
		    inserted = true;
		    break;
		}
	    }
	    if (!inserted) {
		ObjectAry.insert(keyAry, key, count, count);
		ObjectAry.insert(objAry, entry.getValue(), count, count);
	    }
	    count++;
	}
    }

    /**
     * Each entry becomes a new Pair with the key in o1 and the value in o2, in map iteration
     * order. ary needs map.size() slots.
     */
    public static void mapToPairArray(Map map, Pair[] ary) {
	int i = 0;
	Iterator it = map.entrySet().iterator();
	while (it.hasNext()) {
	    Pair p = new Pair();
	    Map.Entry entry = (Map.Entry) it.next();
	    p.o1 = entry.getKey();
	    p.o2 = entry.getValue();
	    ary[i] = p;
	    i++;
	}
    }

    public static void mapToKeyArray(Map map, Object[] objAry) {
	int i = 0;
	Iterator it = map.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry entry = (Map.Entry) it.next();
	    objAry[i] = entry.getKey();
	    i++;
	}
    }

    public static int getArrayIndexOf(Object[] objAry, Object obj) {
	if (obj == null || objAry == null)
	    return -1;

	int size = objAry.length;
	for (int i = 0; i < size; i++) {
	    if (obj.equals(objAry[i])) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Null entries in the array never match, because equalsIgnoreCase returns false for null.
     */
    public static int getStringArrayIndexOfIgnoreCase(String[] objAry, String obj) {
	if (obj == null || objAry == null)
	    return -1;

	int size = objAry.length;
	for (int i = 0; i < size; i++) {
	    if (obj.equalsIgnoreCase(objAry[i])) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Matches by reference only: two equal but distinct String instances are not found.
     */
    public static int getArrayIndexOfIdenticalObject(Object[] objAry, Object obj) {
	if (obj == null || objAry == null)
	    return -1;

	int size = objAry.length;
	for (int i = 0; i < size; i++) {
	    if (obj == objAry[i]) {
		return i;
	    }
	}
	return -1;
    }

    public static void replaceValueString(Properties targetProp, String fromStr,
	    String toStr) {

	// Every value must be a String, because of the cast. Each value is rewritten in place through
	// the entry, so targetProp itself changes.
	for (Map.Entry entry : targetProp.entrySet()) {
	    entry.setValue(StringUtil.replace((String) entry.getValue(),
		    fromStr, toStr));
	}
    }

    public static void replaceValueString(Properties targetProp,
	    Properties replacePairs) {

	// Pairs are applied one after another in replacePairs' iteration order, so a later pair works
	// on text an earlier pair has already rewritten. For example, a→b followed by b→c turns a into
	// c.
	for (Map.Entry entry : replacePairs.entrySet()) {
	    replaceValueString(targetProp, (String) entry.getKey(),
		    (String) entry.getValue());
	}
    }

    /**
     * Orders two wrapping counters; a difference up to a quarter of the int
     * range counts as the plain order, a larger one as wrapped around.
     */
    public static int loopOrderNoNegative(int int1, int int2) {
	if (int1 == int2)
	    return 0;

	if (int1 < int2) {
	    // With 10 and 20 the gap is within Integer.MAX_VALUE / 4 (536870911), so the result is -1.
	    // With 0 and Integer.MAX_VALUE the gap is larger, so int2 counts as wrapped and the result
	    // is 1.
	    if ((int2 - int1) <= (Integer.MAX_VALUE / 4))
		return -1;
	    else
		return 1;
	}
	else {
	    if ((int1 - int2) <= (Integer.MAX_VALUE / 4))
		return 1;
	    else
		return -1;
	}
    }

    /**
     * Copies every element except the one at pos, closing the gap. For example, [a,b,c] with pos 1
     * gives [a,c]. outAry needs length - 1 slots when pos is inside the array, and the full length
     * otherwise.
     */
    public static void removeItem(Object[] sourceAry, int pos, Object[] outAry) {
	int count = 0;
	for (int i = 0; i < sourceAry.length; i++) {
	    if (i == pos)
		continue;
	    outAry[count] = sourceAry[i];
	    count++;
	}

    }

    public static int count(byte[] ary, byte target) {
	int count = 0;
	for (int i = 0; i < ary.length; i++) {
	    if (ary[i] == target)
		count++;
	}
	return count;
    }

    /**
     * Counts from fromIndex inclusive to toIndex exclusive, and both bounds must lie within the
     * array.
     */
    public static int count(byte[] ary, int fromIndex, int toIndex, byte target) {

	int count = 0;
	for (int i = fromIndex; i < toIndex; i++) {
	    if (ary[i] == target)
		count++;
	}
	return count;
    }

    public static boolean contains(Object[] ary1, Object[] ary2) {

	for (int i = 0; i < ary2.length; i++) {
	    if (Util.getArrayIndexOf(ary1, ary2[i]) >= 0) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Returns whatever the command wrote to standard output. Each byte becomes one char, so a
     * multi-byte character comes out as several chars. The exit code is not examined.
     */
    public static String exec(String[] commandAry) throws IOException {

	// Standard error is discarded, so a command that writes much there cannot block on it.
	Process p = new ProcessBuilder(commandAry).redirectError(ProcessBuilder.Redirect.DISCARD).start();

	InputStream is = p.getInputStream();

	try {
	    int tempInt = -1;
	    StringBuilder txt = null;

	    txt = new StringBuilder();

	    // The output is read to its end before waitFor, so the child process never stalls on a
	    // full output pipe while this thread is waiting for it to exit.
	    while ((tempInt = is.read()) >= 0) {
		txt.append((char) tempInt);
	    }

	    return txt.toString();
	}
	finally {
	    // The stream is closed and the process is then awaited even when reading fails, and errors
	    // in either step are ignored so they do not hide the original exception.
	    try {
		is.close();
	    }
	    catch (Exception ex) {
	    }

	    try {
		p.waitFor();
	    }
	    catch (Exception ex2) {
	    }
	}

    }

    public static void dumpThreadInfo() {
	try {
	    Dump.out.error("output thread info.");

	    ThreadGroup tg = Thread.currentThread().getThreadGroup();
	    // enumerate also walks the subgroups of the current thread's group. Each thread is logged
	    // with at most its top 20 frames.
	    Thread[] ary = new Thread[tg.activeCount()];
	    tg.enumerate(ary);
	    for (int i = 0; i < ary.length; i++) {
		Thread th = ary[i];
		Dump.out.error(th.toString());
		StackTraceElement[] steList = th.getStackTrace();
		int len = Math.min(steList.length, 20);
		for (int j = 0; j < len; j++) {
		    StackTraceElement ste = steList[j];
		    Dump.out.error("--" + ste.toString());
		}
	    }
	}
	catch (Throwable xx) {
	    try {
		Dump.out.error("", xx);
	    }
	    catch (Throwable xx2) {
	    }
	}
    }

    public static void dumpMemoryInfo() {
	try {
	    Dump.out.error("output memory info.");

	    // Two fixed decimals without grouping separators. The decimal mark follows the default
	    // locale.
	    NumberFormat nf = NumberFormat.getNumberInstance();
	    nf.setMaximumFractionDigits(2);
	    nf.setMinimumFractionDigits(2);
	    nf.setGroupingUsed(false);

	    StringBuilder sb = new StringBuilder(100);

	    Runtime threadRuntime = Runtime.getRuntime();
	    long total = threadRuntime.totalMemory();
	    long free = threadRuntime.freeMemory();
	    // Used memory is the heap currently reserved minus its free part. For example, 1572864
	    // used bytes print as 1.50 MB, 1536.00 KB.
	    long used = total - free;

	    double usedKB, freeKB, totalKB;

	    usedKB = used / (1024.0);
	    sb.append("java-use-memory:   ").append(
		    nf.format(usedKB / 1024.0)).append(
		    " MB  (").append(nf.format(usedKB)).append(" KB  ").append(
		    used).append(" Byte)");
	    Dump.out.error(sb.toString());
	    sb.setLength(0);

	    freeKB = free / (1024.0);
	    sb.append("java-free-memory:  ").append(nf.format(freeKB / 1024.0)).append(
		    " MB  (").append(nf.format(freeKB)).append(" KB  ").append(
		    free).append(" Byte)");
	    Dump.out.error(sb.toString());
	    sb.setLength(0);

	    totalKB = total / (1024.0);
	    sb.append("java-total-memory: ").append(nf.format(totalKB / 1024.0)).append(
		    " MB  (").append(nf.format(totalKB)).append(" KB  ").append(
		    total).append(" Byte)");
	    Dump.out.error(sb.toString());
	    sb.setLength(0);

	    long max = threadRuntime.maxMemory();
	    double maxKB = max / (1024.0);
	    sb.append("java-max-memory:   ").append(nf.format(maxKB / 1024.0)).append(
		    " MB  (").append(nf.format(maxKB)).append(" KB  ").append(max).append(
		    " Byte)");
	    Dump.out.error(sb.toString());
	    sb.setLength(0);

	}
	catch (Throwable xx) {
	    try {
		Dump.out.error("", xx);
	    }
	    catch (Throwable xx2) {
	    }
	}
    }

    /**
     * def is returned when the array is null or the index is at or past the end. A negative index
     * is not checked.
     */
    public static Object at(Object[] ary, int index, Object def) {
	if (ary == null || ary.length <= index)
	    return def;
	return ary[index];
    }

    public static Object at(Object[] ary, int index) {
	return at(ary, index, null);
    }

    /**
     * Clamps val into [min, max]. For example, range(15, 0, 10) gives 10 and range(-3, 0, 10)
     * gives 0.
     */
    public static int range(int val, int min, int max) {
	if (val < min)
	    return min;
	if (val > max)
	    return max;
	return val;
    }

    /**
     * Each character is drawn uniformly from PW_CHARS using the shared SecureRandom. A len of 0
     * gives an empty string.
     */
    public static String getRandomPassword(int len) {
	StringBuilder sb = new StringBuilder(len);
	for (int i = 0; i < len; i++) {
	    sb.append(PW_CHARS[rnd.nextInt(PW_CHARS.length)]);
	}
	return sb.toString();
    }

    /**
     * This array is public and not final, so a change to it alters the alphabet of every later
     * password.
     */
    public static char[] PW_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~+/".toCharArray();

    private static SecureRandom rnd = new SecureRandom();

    /**
     * Runs one command through the Windows shell and prints its trimmed output. System.exit then
     * ends the JVM even if other threads are still running.
     */
    public static void main(String[] args) throws Exception {

	String s = exec(new String[]{"cmd", "/C", "echo \"gegge daaa\""});
	System.out.println(s.trim());

	System.out.println("fin.");
	System.exit(0);
    }

}
