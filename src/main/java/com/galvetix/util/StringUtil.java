package com.galvetix.util;

import com.galvetix.lite.AryLst;
import com.galvetix.lite.DoubleList;
import com.galvetix.lite.IntList;
import com.galvetix.lite.array.IntAryUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/*
 * get left: from left,  right, of left last,  right last 
 * replace: first, all, remove
 * check: contains, start,end, wild card
 */


public final class StringUtil {
  /**
   * Shared zero-length result, returned by many methods in place of a new empty array.
   */
  public static final String[] EMPTY_STR_ARRAY = {};
  public static final char[] CA_CR = "\r\n".toCharArray();

  /**
   * True for U+FF61 through U+FF9F, the halfwidth katakana range of the Unicode Halfwidth and
   * Fullwidth Forms block.
   */
  public static boolean isHalfKana(char c) {
    return c > 0xff60 && c <= 0xff9f;
  }

  /**
   * Printable ASCII only, 0x20 (space) through 0x7E; DEL and control characters such as tab or
   * newline give false.
   */
  public static boolean isAscii(char c) {
    return c < 0x7f && c >= 0x20;
  }

  /**
   * A char counts as half width when it is printable ASCII or halfwidth katakana.
   */
  public static boolean isHalf(char c) {
    return isAscii(c) || isHalfKana(c);
  }

  /**
   * Every char must pass isHalf; an empty string has nothing to fail, so it returns true.
   */
  public static boolean isHalf(String s) {
    int n = s.length();
    for (int i = 0; i < n; i++) {
      if (!isHalf(s.charAt(i))) return false;
    }
    return true;
  }

  /**
   * True as soon as any single char of charset occurs anywhere in target; a null target or an
   * empty charset gives false.
   */
  public static boolean checkCharContains(String target, String charset) {
    if (target == null) return false;
    for (int i = 0, n = charset.length(); i < n; i++) {
      if (target.indexOf(charset.charAt(i)) >= 0) return true;
    }
    return false;
  }

  /**
   * Keeps the first occurrence of each value in input order, comparing with equals through
   * ArrayList.contains, which makes the scan quadratic. When nothing is removed the very same
   * input array is returned, so changes to the result also change the input. Example:
   * {"a","b","a"} becomes {"a","b"}.
   */
  public static String[] removeDuplicatedItems(String[] items) {
    ArrayList uniqueItems = new ArrayList(items.length);
    for (int i = 0; i < items.length; i++) {
      if(uniqueItems.contains(items[i]))continue;
      uniqueItems.add(items[i]);
    }
    final int newSize = uniqueItems.size();
    if(newSize == items.length)return items;
    if(newSize == 0)return EMPTY_STR_ARRAY;
    String[] r = new String[newSize];
    uniqueItems.toArray(r);
    return r;
  }


  /**
   * Consumes the enumeration; each element goes through StringBuilder.append(Object), so a null
   * element appears as "null". Separators are placed only between elements, never at either end.
   */
  public static String join(Enumeration en, String separator) {
    if (!en.hasMoreElements()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    sb.append(en.nextElement());
    while (en.hasMoreElements()) {
      sb.append(separator);
      sb.append(en.nextElement());
    }
    return sb.toString();
  }


  /**
   * Capacity is computed exactly first: separator length times (count - 1) plus every element's
   * length. Example: {"a","bc"} with "," gives 1 + 3 = 4 and the result "a,bc". A null element
   * makes the length sum throw.
   */
  public static String join(String[] sa, String separator) {
    if (sa == null || sa.length == 0) {
      return "";
    }
    int cap = separator.length() * (sa.length - 1);
    for (int i = 0; i < sa.length; i++) {
      cap += sa[i].length();
    }
    StringBuilder sb = new StringBuilder(cap);
    sb.append(sa[0]);
    for (int i = 1; i < sa.length; i++) {
      sb.append(separator);
      sb.append(sa[i]);
    }
    return sb.toString();
  }

  /**
   * Same exact-capacity join, but a null element adds nothing while its separators stay, so
   * {"a",null,"c"} with "," gives "a,,c".
   */
  public static String joinWithConvertingNullToEmptyString(String[] sa, String separator) {
    if (sa == null || sa.length == 0) {
      return "";
    }
    int cap = separator.length() * (sa.length - 1);
    for (int i = 0; i < sa.length; i++) {
      if(sa[i] != null)cap += sa[i].length();
    }
    StringBuilder sb = new StringBuilder(cap);
    if(sa[0] != null)sb.append(sa[0]);
    for (int i = 1; i < sa.length; i++) {
      sb.append(separator);
      if(sa[i] != null)sb.append(sa[i]);
    }
    return sb.toString();
  }

  
  /**
   * Null and whitespace-only entries are skipped together with their separator, so no separator is
   * doubled: {"a"," ",null,"b"} with "-" gives "a-b". Kept entries are appended untrimmed. A null
   * array gives null, and all-blank input gives "".
   */
  public static String combination(String[] param, String sep) {
      if (param == null) return null;
      String ret = "";
      boolean isFirst = true;

      for (int i = 0; i < param.length; i++) {
          if (null != param[i] && param[i].trim().length() > 0) {
              if (!isFirst) {
                  ret += sep;
              }
              isFirst = false;
              ret += param[i];
          }
      }

      return ret;
  }

  
  /**
   * Capacity is a guess of 20 chars per element plus 20; the builder grows when more is needed.
   * Elements are appended as objects, so null becomes "null".
   */
  public static String join(List pa, String separator) {
    if (pa.size() == 0) return "";
    int listSize = pa.size();
    StringBuilder sb = new StringBuilder(listSize * 20 + 20);
    sb.append(pa.get(0));
    for (int i = 1; i < listSize; i++) {
      sb.append(separator);
      sb.append(pa.get(i));
    }
    return sb.toString();
  }


  /**
   * Pieces that do not parse as plain integers are dropped silently, because separateIntList
   * catches the parse error. Example: "1, x ,3" with "," gives {1,3}. An empty target, or one
   * where nothing parses, gives the shared empty array.
   */
  public static int[] separateToIntArray(String target, String delimList)
      throws NumberFormatException {
    if(target == null)return null;
    IntList r = new IntList();
    separateIntList(r, target, delimList);
    if (r.size() == 0) {
      return IntAryUtil.EMPTY_ARY;
    } else {
      return r.toIntArray();
    }
  }

  
  /**
   * separates target string by delimList, parses separated string into int
   * if parsing a string into int fails, sets defaultValue to the list.
   * @param target
   * @param delimList
   * @param defaultValue
   * @return
   * @throws NumberFormatException
   */
  public static int[] separateToIntArray(String target, String delimList, int defaultValue)
    throws NumberFormatException {
  // Unlike the dropping variant, every piece yields exactly one value, so positions are kept.
  // Example: "1,,3" with "," and default -1 gives {1,-1,3}.
  if(target == null)return null;
  IntList r = new IntList();
  separateIntList(r, target, delimList, defaultValue);
  if (r.size() == 0) {
    return IntAryUtil.EMPTY_ARY;
  } else {
    return r.toIntArray();
  }
}


  /**
   * Single-char delimiter form of the dropping variant; " 7;x;8" with ';' gives {7,8}.
   */
  public static int[] separateToIntArray(String target, char delim)
      throws NumberFormatException {
    if (target == null) return null;
    IntList r = new IntList();
    separateIntList(r, target, delim);
    if (r.size() == 0) {
      return IntAryUtil.EMPTY_ARY;
    } else {
      return r.toIntArray();
    }
  }


  /**
   * Parses exactly like the int version, with failed pieces dropped; turning each int into a byte
   * is left to IntList.toByteArray.
   */
  public static byte[] separateToByteArray(String target, char delim)
      throws NumberFormatException {
    if (target == null) return null;
    IntList r = new IntList();
    separateIntList(r, target, delim);
    if (r.size() == 0) {
      return Util.BYTE_EMPTY_ARY;
    } else {
      return r.toByteArray();
    }
  }


  /**
   * Parses exactly like the int version, with failed pieces dropped; turning each int into a short
   * is left to IntList.toShortArray.
   */
  public static short[] separateToShortArray(String target, char delim)
      throws NumberFormatException {
    if (target == null) return null;
    IntList r = new IntList();
    separateIntList(r, target, delim);
    if (r.size() == 0) {
      return Util.SHORT_EMPTY_ARY;
    } else {
      return r.toShortArray();
    }
  }



  /**
   * Single-char delimiter form that substitutes defaultValue for every piece that fails to parse,
   * so the result has one entry per piece.
   */
  public static int[] separateToIntArray(String target, char delim, int defaultValue)
    throws NumberFormatException {
  if(target == null)return null;
  IntList r = new IntList();
  separateIntList(r, target, delim, defaultValue);
  if (r.size() == 0) {
    return IntAryUtil.EMPTY_ARY;
  } else {
    return r.toIntArray();
  }
}


  /**
   * Pieces are trimmed first, then given to Double.parseDouble; pieces that fail are dropped.
   * Example: "1.5, ,2" with ',' gives {1.5, 2.0}.
   */
  public static double[] separateToDoubleArray(String target, char delim)
      throws NumberFormatException {
    if (target == null) return null;
    AryLst r = new AryLst();
    separateWithTrim(r, target, delim);
    int n = r.size();
    DoubleList r2 = new DoubleList(n);
    for (int i = 0; i < n; i++) {
      try {
        r2.addDouble(Double.parseDouble((String)r.get(i)));
      } catch (NumberFormatException nfe) {
      }
    }
    return r2.toDoubleArray();
  }




  /**
   * The whole delimList string is one multi-char delimiter, not a set of alternative chars.
   * Example: "a :: b" with "::" gives {"a","b"}.
   */
  public static String[] separateToArrayWithTrim(String target, String delimList) {
    if (target == null) return null;
    AryLst retList = new AryLst();
    separateWithTrim(retList, target, delimList);
    if (retList.size() == 0) {
      return EMPTY_STR_ARRAY;
    } else {
      String[] ret = new String[retList.size()];
      retList.toArray(ret);
      return ret;
    }
  }


  /**
   * Trimmed split on one char; empty pieces are kept as "", so "a,,b" gives {"a","","b"}.
   */
  public static String[] separateToArrayWithTrim(String target, char delim) {
    if (target == null) return null;
    AryLst retList = new AryLst();
    separateWithTrim(retList, target, delim);
    if (retList.size() == 0) {
      return EMPTY_STR_ARRAY;
    } else {
      String[] ret = new String[retList.size()];
      retList.toArray(ret);
      return ret;
    }
  }


  /**
   * No trimming and empty pieces kept; a trailing delimiter therefore produces a trailing "".
   */
  public static String[] separateToArray(String target, String delimList) {
    if (target == null) return null;
    AryLst retList = new AryLst();
    separate(retList, target, delimList);
    if (retList.size() == 0) {
      return EMPTY_STR_ARRAY;
    } else {
      String[] ret = new String[retList.size()];
      retList.toArray(ret);
      return ret;
    }
  }

  /**
   * Raw split on one char: "a,,b," gives {"a","","b",""}.
   */
  public static String[] separateToArray(String target, char delim) {
    if (target == null) return null;
    AryLst retList = new AryLst();
    separate(retList, target, delim);
    if (retList.size() == 0) {
      return EMPTY_STR_ARRAY;
    } else {
      String[] ret = new String[retList.size()];
      retList.toArray(ret);
      return ret;
    }
  }

  /**
   * Pieces that are empty after trimming are left out: " a , ,b," with ',' gives {"a","b"}.
   */
  public static String[] separateToArrayWithTrimAndExcludeEmpty(String target, char delim) {
    if (target == null) return null;
    AryLst retList = new AryLst();
    separateWithTrimAndExcludeEmpty(retList, target, delim);
    if (retList.size() == 0) {
      return EMPTY_STR_ARRAY;
    } else {
      String[] ret = new String[retList.size()];
      retList.toArray(ret);
      return ret;
    }
  }

  /**
   * Multi-char delimiter form, delegating with trim and excludeEmpty on and duplicate filtering
   * off.
   */
  public static String[] separateToArrayWithTrimAndExcludeEmpty(String target, String delim) {
    if (target == null) return null;
    AryLst retList = new AryLst();
    separateAndPutInList(retList, target, delim, true, true, false);
    if (retList.size() == 0) {
      return EMPTY_STR_ARRAY;
    } else {
      String[] ret = new String[retList.size()];
      retList.toArray(ret);
      return ret;
    }
  }


  
  /**
   * Appends delimiter count + 1 pieces for a non-empty target and nothing for an empty one.
   * Trimming drops chars <= ' ' from both ends, the same rule as String.trim. Example: " a ,b ,"
   * with ',' appends "a", "b", "".
   */
  public static void separateWithTrim(List retList, String target, char delim) {
    if (target == null || target.length() == 0) return;
    int lastDelimIndex = 0;
    int delimIndex = 0;
    int start = 0;
    int end = 0;

    // lastDelimIndex always marks where the current piece starts, one past the previous delimiter.
    while ((delimIndex = target.indexOf(delim, lastDelimIndex)) >= 0) {
      start = lastDelimIndex;
      end = delimIndex;

      // Trimming moves the start and end indexes instead of copying; the start < end guard turns
      // an all-blank piece into "" rather than crossing the indexes.
      while (start < end && target.charAt(start) <= ' ') {
        start++;
      }
      while (start < end && target.charAt(end - 1) <= ' ') {
        end--;
      }

      retList.add(target.substring(start, end));
      lastDelimIndex = delimIndex + 1;
    }

    // The piece after the last delimiter is always appended, even when it is empty.
    start = lastDelimIndex;
    end = target.length();

    while (start < end && target.charAt(start) <= ' ') {
      start++;
    }
    while (start < end && target.charAt(end - 1) <= ' ') {
      end--;
    }

    retList.add(target.substring(start, end));
  }


  /**
   * Each trimmed range goes straight to substrParseInt; an empty range, a non-digit or an int
   * overflow throws NumberFormatException, which drops that piece. Example: "10, -2,,x" with ','
   * adds 10 and -2.
   */
  public static void separateIntList(IntList intList, String target, char delim) {
    if (target == null || target.length() == 0) return;
    int lastDelimIndex = 0;
    int delimIndex = 0;
    int start = 0;
    int end = 0;

    while ((delimIndex = target.indexOf(delim, lastDelimIndex)) >= 0) {
      start = lastDelimIndex;
      end = delimIndex;

      while (start < end && target.charAt(start) <= ' ') {
        start++;
      }
      while (start < end && target.charAt(end - 1) <= ' ') {
        end--;
      }
      try {
        intList.addInt(substrParseInt(target, start, end));
      } catch (NumberFormatException nfe) {
      }
      lastDelimIndex = delimIndex + 1;
    }

    start = lastDelimIndex;
    end = target.length();

    while (start < end && target.charAt(start) <= ' ') {
      start++;
    }
    while (start < end && target.charAt(end - 1) <= ' ') {
      end--;
    }

    try {
      intList.addInt(substrParseInt(target, start, end));
    } catch (NumberFormatException nfe) {
    }
  }

  /**
   * Uses the defaulting substrParseInt, so each piece adds exactly one value: "10,,x" with default
   * 0 adds 10, 0, 0.
   */
  public static void separateIntList(IntList intList, String target, char delim,int defaultValue) {
    if (target == null || target.length() == 0) return;
    int lastDelimIndex = 0;
    int delimIndex = 0;
    int start = 0;
    int end = 0;

    while ((delimIndex = target.indexOf(delim, lastDelimIndex)) >= 0) {
      start = lastDelimIndex;
      end = delimIndex;

      while (start < end && target.charAt(start) <= ' ') {
        start++;
      }
      while (start < end && target.charAt(end - 1) <= ' ') {
        end--;
      }

      intList.addInt(substrParseInt(target, start, end,defaultValue));
      lastDelimIndex = delimIndex + 1;
    }

    start = lastDelimIndex;
    end = target.length();

    while (start < end && target.charAt(start) <= ' ') {
      start++;
    }
    while (start < end && target.charAt(end - 1) <= ' ') {
      end--;
    }
    intList.addInt(substrParseInt(target, start, end,defaultValue));
  }

  
  /**
   * delimList is matched as a whole string and skipped by its full length; an empty delimiter adds
   * the untrimmed target as the only piece. Example: "a <> b" with "<>" appends "a", "b".
   */
  public static void separateWithTrim(List retList, String target, String delimList) {
    if (target == null || target.length() == 0) return;
    int listLen = delimList.length();
    int lastDelimIndex = 0;
    int delimIndex = 0;
    int start = 0;
    int end = 0;

    if (delimList.length() == 0) {
      retList.add(target);
      return;
    }

    while ((delimIndex = target.indexOf(delimList, lastDelimIndex)) >= 0) {
      start = lastDelimIndex;
      end = delimIndex;

      while (start < end && target.charAt(start) <= ' ') {
        start++;
      }
      while (start < end && target.charAt(end - 1) <= ' ') {
        end--;
      }

      retList.add(target.substring(start, end));
      // Jumping by the delimiter length means matches never overlap: "a---b" with "--" appends "a"
      // and "-b".
      lastDelimIndex = delimIndex + listLen;
    }

    start = lastDelimIndex;
    end = target.length();

    while (start < end && target.charAt(start) <= ' ') {
      start++;
    }
    while (start < end && target.charAt(end - 1) <= ' ') {
      end--;
    }

    retList.add(target.substring(start, end));
  }


  /**
   * Multi-char delimiter version of the integer split; pieces that fail to parse are dropped.
   */
  public static void separateIntList(IntList retList, String target, String delimList) {
    if (target == null || target.length() == 0) return;
    int listLen = delimList.length();
    int lastDelimIndex = 0;
    int delimIndex = 0;
    int start = 0;
    int end = 0;

    if (delimList.length() == 0) {
      retList.add(target);
      return;
    }

    // Same scan as separateWithTrim: find the next delimiter, trim the range, parse it, then skip
    // past the delimiter.
    while ((delimIndex = target.indexOf(delimList, lastDelimIndex)) >= 0) {
      start = lastDelimIndex;
      end = delimIndex;

      while (start < end && target.charAt(start) <= ' ') {
        start++;
      }
      while (start < end && target.charAt(end - 1) <= ' ') {
        end--;
      }
      try {
        retList.addInt(substrParseInt(target, start, end));
      } catch (NumberFormatException nfe) {
      }
      lastDelimIndex = delimIndex + listLen;
    }

    start = lastDelimIndex;
    end = target.length();

    while (start < end && target.charAt(start) <= ' ') {
      start++;
    }
    while (start < end && target.charAt(end - 1) <= ' ') {
      end--;
    }
    try {
      retList.addInt(substrParseInt(target, start, end));
    } catch (NumberFormatException nfe) {
       }
  }

  /**
   * Multi-char delimiter version that adds defaultValue for every piece that fails to parse.
   */
  public static void separateIntList(IntList retList, String target, String delimList, int defaultValue) {
    if (target == null || target.length() == 0) return;
    int listLen = delimList.length();
    int lastDelimIndex = 0;
    int delimIndex = 0;
    int start = 0;
    int end = 0;

    if (delimList.length() == 0) {
      retList.add(target);
      return;
    }

    while ((delimIndex = target.indexOf(delimList, lastDelimIndex)) >= 0) {
      start = lastDelimIndex;
      end = delimIndex;

      while (start < end && target.charAt(start) <= ' ') {
        start++;
      }
      while (start < end && target.charAt(end - 1) <= ' ') {
        end--;
      }
      retList.addInt(substrParseInt(target, start, end, defaultValue));
      lastDelimIndex = delimIndex + listLen;
    }

    start = lastDelimIndex;
    end = target.length();

    while (start < end && target.charAt(start) <= ' ') {
      start++;
    }
    while (start < end && target.charAt(end - 1) <= ' ') {
      end--;
    }
    retList.addInt(substrParseInt(target, start, end, defaultValue));
  }

  
  /**
   * No trimming: pieces are the exact text between delimiters. "a,,b," appends "a", "", "b", "".
   */
  public static void separate(List retList, String target, char delim) {
    if (target == null || target.length() == 0) return;
    int lastDelimIndex = 0;
    int delimIndex = 0;

    while ((delimIndex = target.indexOf(delim, lastDelimIndex)) >= 0) {
      retList.add(target.substring(lastDelimIndex, delimIndex));
      lastDelimIndex = delimIndex + 1;
    }

    retList.add(target.substring(lastDelimIndex));
  }
  
  
  /**
   * Multi-char delimiter without trimming; an empty delimiter appends the whole target.
   */
  public static void separate(List retList, String target, String delimList) {
    if (target == null || target.length() == 0) return;
    int listLen = delimList.length();
    int lastDelimIndex = 0;
    int delimIndex = 0;

    if (delimList.length() == 0) {
      retList.add(target);
      return;
    }

    while ((delimIndex = target.indexOf(delimList, lastDelimIndex)) >= 0) {
      retList.add(target.substring(lastDelimIndex, delimIndex));
      lastDelimIndex = delimIndex + listLen;
    }

    retList.add(target.substring(lastDelimIndex));
  }


  /**
   * Uses substrTrim for each range and appends only non-empty results; an all-delimiter target
   * such as ",," appends nothing.
   */
  public static void separateWithTrimAndExcludeEmpty(AryLst retList, String target, char delim) {
    if (target == null || target.length() == 0) return;
    int lastDelimIndex = 0;
    int delimIndex = 0;
    String s;

    while ((delimIndex = target.indexOf(delim, lastDelimIndex)) >= 0) {
      s = substrTrim(target, lastDelimIndex, delimIndex);
      if (s.length() > 0) {
        retList.add(s);
      }
      lastDelimIndex = delimIndex + 1;
    }

    s = substrTrim(target, lastDelimIndex, target.length());
    if (s.length() > 0) {
      retList.add(s);
    }
  }


  /**
   * General multi-char splitter: trim applies substrTrim to each piece, excludeEmpty drops pieces
   * that end up empty, and avoidDuplicate skips any piece already in retList, including entries
   * that were there before the call.
   */
  public static void separateAndPutInList(
      List retList,
      String target,
      String delimList,
      boolean trim,
      boolean excludeEmpty,
      boolean avoidDuplicate) {
    if (target == null || target.length() == 0) return;
    int listLen = delimList.length();
    int lastDelimIndex = 0;
    int delimIndex = 0;
    String s;

    // With no delimiter the whole target is a single piece, trimmed when asked and subject to the
    // duplicate check.
    if (delimList.length() == 0) {
      if (trim) {
        target = target.trim();
      }
      if (avoidDuplicate && retList.contains(target)) {
        return; //duplicate, not put
      }
      retList.add(target);
      return;
    }

    // Each piece is taken between delimiters and filtered in order: trim first, then the empty
    // test, then the duplicate test.
    while ((delimIndex = target.indexOf(delimList, lastDelimIndex)) >= 0) {
      if (trim) {
        s = substrTrim(target, lastDelimIndex, delimIndex);
      } else {
        s = target.substring(lastDelimIndex, delimIndex);
      }
      if (!excludeEmpty || s.length() > 0) {
        if (avoidDuplicate && retList.contains(s)) {
          //duplicate, not put
        } else {
          retList.add(s);
        }
      }
      lastDelimIndex = delimIndex + listLen;
    }

    // The tail after the last delimiter goes through the same filters as every other piece.
    if (trim) {
      s = substrTrim(target, lastDelimIndex, target.length());
    } else {
      s = target.substring(lastDelimIndex);
    }
    if (!excludeEmpty || s.length() > 0) {
      if (avoidDuplicate && retList.contains(s)) {
        //duplicate, not put
      } else {
        retList.add(s);
      }
    }
  }

  /**
   * Splits while honoring backslash escapes from the shared tables: a\,b,c with ',' gives "a,b"
   * and "c", and \n inside a piece becomes a newline char.
   */
  public static String[] separateToArrayWithEscape(String target, char delim, boolean trim, boolean excludeEmpty) {
    if (target == null) return null;
    AryLst retList = new AryLst();
    separateAndPutInList(retList, target, delim,
        trim, excludeEmpty, ESCAPE_CHARS, ESCAPED_CHARS, false);
    if (retList.size() == 0) {
      return EMPTY_STR_ARRAY;
    } else {
      String[] ret = new String[retList.size()];
      retList.toArray(ret);
      return ret;
    }
  }

  
  /**
   * 
   * @param retList
   * @param target
   * @param delim
   * @param trim
   * @param excludeEmpty
   * @param escChars
   * @param escapedChars chars which shoud be converted into escChars.( escapedChars length should be same as escChars)
   * @param avoidDuplicate
   */
  public static void separateAndPutInList(
      List retList,
      String target,
      char delim,
      boolean trim,
      boolean excludeEmpty,
      char[] escChars,
      char[] escapedChars,
      boolean avoidDuplicate) {
    // Walks chars one at a time, building the current piece in sb. lastc holds the previous raw
    // char so the code can tell whether it follows a backslash. A lone backslash is never appended
    // itself; it only changes how the next char is read. Trace for the four chars backslash,
    // backslash, comma, x: the first backslash sets lastc, the second appends one backslash and
    // clears lastc, so the comma still splits, giving a piece holding one backslash and then "x".
    if (target == null || target.length() == 0) return;
    StringBuilder sb = new StringBuilder();
    String s;
    char c, lastc = 0;
    for (int idx = 0; idx < target.length(); idx++) {
      c = target.charAt(idx);

      // A doubled backslash becomes one literal backslash; lastc and c are reset so the second
      // backslash cannot escape the char after it.
      if (c == '\\') {
        if (lastc == c) {
          sb.append(c);
          lastc = 0; c = 0;
          continue;
        }
      } else if (c == delim) {
        if (lastc == '\\') {
          sb.append(delim);
          lastc = 0; c = 0;
          continue;
        }
        //push
        s = sb.toString();
        if (trim) {
          s = s.trim();
        }
        if (!excludeEmpty || s.length() > 0) {
          if (avoidDuplicate && retList.contains(s)) {
            //duplicate, not put
          } else {
            retList.add(s);
          }
        }
        // Clearing the builder starts the next piece while reusing the same buffer.
        sb.setLength(0);
      } else {
        // After a backslash, a code char found in escapedChars is replaced by the escChars entry
        // at the same index, for example 'n' becomes a newline. An unknown code char is appended
        // as is, without the backslash.
        if (lastc == '\\') {
          boolean escaped = false;
          for (int i = 0; i < escapedChars.length; i++) {
            if (c == escapedChars[i]) {
              c = escChars[i];
              escaped = true;
              break;
            }
          }
          if (escaped) {
            sb.append(c);
            lastc = 0; c = 0;
            continue;
          }
        }
        sb.append(c);
      }
      // Recording the char makes the next pass see it as the previous one; the resets above stop a
      // consumed escape pair from affecting later chars.
      lastc = c;
    }
    // The last piece is always considered, so a target ending in a delimiter yields a trailing ""
    // unless excludeEmpty is set.
    s = sb.toString();
    if (trim) {
      s = s.trim();
    }
    if (!excludeEmpty || s.length() > 0) {
      if (avoidDuplicate && retList.contains(s)) {
        //duplicate, not put
      } else {
        retList.add(s);
      }
    }
  }

  
  /**
   * Tracks nesting depth with startMark and endMark, tested at every char index. offset is set
   * only when depth rises from 0, so each part starts at the opening mark and runs to just before
   * the end mark that brings depth back to 0; an end mark at depth 0 also closes a part. A final
   * part from offset to the end is always added. Trace: "a(b)c" with "(" and ")" gives "(b" and
   * "(b)c". A null target gives null, and "" gives an empty list.
   */
  public static ArrayList separateEnclosedString(
        String target, String startMark, String endMark) {
      if (target == null) return null;
      ArrayList parts = new ArrayList();
      if(target.length() == 0)return parts;
      int depth = 0;
      int offset = 0;
      for (int i = 0; i < target.length(); i++) {
        if (target.startsWith(startMark, i)) {
          if (depth == 0) {
            offset = i;
          }
          depth++;
        } else if (target.startsWith(endMark, i)) {
          if (depth > 0) {
            depth--;
          }
          if (depth == 0) {
            parts.add(target.substring(offset, i));
          }
        }
      }
      parts.add(target.substring(offset));
      return parts;
    }
  
  /**
   * Converts each int with String.valueOf; null stays null and an empty array maps to the shared
   * empty array.
   */
  public static String[] toStringArray(int[] ar) {
    if (ar == null) return null;
    if (ar.length == 0) return EMPTY_STR_ARRAY;
    String[] r = new String[ar.length];
    for (int i = 0; i < ar.length; i++) {
      r[i] = String.valueOf(ar[i]);
    }
    return r;
  }

  
  /**
   * Same conversion for shorts, with the same handling of null and empty input.
   */
  public static String[] toStringArray(short[] ar) {
    if (ar == null) return null;
    if (ar.length == 0) return EMPTY_STR_ARRAY;
    String[] r = new String[ar.length];
    for (int i = 0; i < ar.length; i++) {
      r[i] = String.valueOf(ar[i]);
    }
    return r;
  }

  
  /**
   * Builds the result from the rightmost char leftward; gplace counts the chars in the current
   * group, and a comma goes in before a fourth char is added. "1234567" gives "1,234,567". Chars
   * are not checked, and an empty source gives "0".
   */
  public static String setComma(String source) {
    if (source == null) return null;
    String result = "";
    int gplace = 0;
    for (int i = 0; i < source.length(); i++) {
      if (gplace == 3) {
        result = source.charAt(source.length() - i - 1) + "," + result;
        gplace = 1;
      } else {
        result = source.charAt(source.length() - i - 1) + result;
        gplace++;
      }
    }
    if (result.length() == 0) result = "0";
    return result;
  }

  /**
   * Splits at the first '.', adds commas to the integer part, then truncates or zero-pads the
   * fraction to decimalPlace digits without rounding. Examples: "1234.5" with 2 gives "1,234.50",
   * and "1.239" with 2 gives "1.23". A decimalPlace of zero or less drops the fraction entirely.
   */
  public static String setCommaAndDecimal(String source, int decimalPlace) {
    if (source == null) return null;
    int index = source.indexOf(".");
    String int_part = null;
    String decimal_part = null;
    if (index < 0) {
      int_part = source;
    } else {
      int_part = source.substring(0, index);
      decimal_part = source.substring(index + 1);
    }
    String setComma = setComma(int_part);

    if (decimalPlace <= 0) return setComma;

    String result = setComma + ".";    
    for (int i = 0; i < decimalPlace; i++) {
      if (null != decimal_part && decimal_part.length() > i) {
        result += decimal_part.charAt(i);
      } else {
        result += "0";
      }
    }
    return result;
  }

  /**
   * Repeats ch count times; a count of zero or less gives "".
   */
  public static String charToString(char ch, int count) {
      String ret = "";

      for (int i = 0; i < count; i++) {
          ret += ch;
      }
      return ret;
  }

  /**
   * Result is always exactly maxLength chars: truncated on the right, or padded on the right with
   * ch. "ab", '*', 4 gives "ab**"; null gives maxLength fill chars.
   */
  public static String leftAlignment(String source, char ch, int maxLength) {
      if (source == null) return charToString(ch, maxLength);

      String ret = "";
      if (source.length() > maxLength) {
          ret = source.substring(0, maxLength);
      } else if (source.length() < maxLength) {
          ret = source + charToString(ch, maxLength - source.length());
      } else {
          ret = source;
      }

      return ret;
  }

    
    /**
     * Parameter order differs from leftAlignment, with maxLength before ch. Pads on the left or
     * keeps the first maxLength chars: "ab", 4, '0' gives "00ab"; at equal length the padding is
     * empty and source comes back unchanged.
     */
    public static String rightAlignment(
        String source,
        int maxLength,
        char ch ){
        
        //String source is null --------------------------------
        if( null==source ){
            return charToString(ch,maxLength);
        
            //String source isn't null --------------------------------
        } else {
            
            return (( source.length()>maxLength )
            ? ( source.substring(0,maxLength) )
                : ( charToString( ch,maxLength-source.length() ) + source ));
        }//end if
    
    }//end rightAlignment()
    
    
    /**
     * Counts occurrences that do not overlap, resuming the search after each match: "aaaa" with
     * "aa" gives 2. Null or empty input on either side gives 0.
     */
    public static int contains(String checkString, String checkStr) {
      if (checkString == null || checkStr == null
        || checkString.length()==0 || checkStr.length() == 0) {
          return 0;
      }
      int count = 0;
      int checkStrLen = checkStr.length();
      for (int ptr = 0, ptmp; 0 <= (ptmp = checkString.indexOf(checkStr, ptr));) {
          count++;
          ptr = ptmp+checkStrLen;
      }
      return count;
    }

    
    /**
     * Counts every occurrence of ch; after each hit, ptr++ resumes the search just past it.
     */
    public static int contains(String checkString, char ch) {
      if (checkString == null || checkString.length() == 0) {
          return 0;
      }
      int count = 0;
      for (int ptr = 0; 0 <= (ptr = checkString.indexOf(ch, ptr)); ptr++) {
          count++;
      }
      return count;
  }


  /**
   * Removes only one leading occurrence of str; "abab" with "ab" gives "ab".
   */
  public static String removeHead(String source, String str) {
      if (source == null) return null;
      if (source.length() < str.length()) return source;
      if (!source.startsWith(str)) {
          return source;
      }
      return source.substring(str.length(), source.length());
  }

  
  /**
   * Strips every leading ch; offset starts at the length, so a string made only of ch gives "".
   */
  public static String removeHeadChars(String source, char ch) {
      if (source == null) return null;
      int offset = source.length();
      for (int i = 0; i < source.length(); i++) {
          if (ch != source.charAt(i)) {
              offset = i;
              break;
          }
      }
      return source.substring(offset);
  }

  
  /**
   * Removes one trailing occurrence of str, leaving the rest untouched.
   */
  public static String removeBack(String source, String str) {
      if (source == null) return null;
      if (source.length() < str.length()) return source;
      if (!source.endsWith(str)) {
          return source;
      }
      return source.substring(0, source.length() - str.length());
  }

  
  /**
   * True when every char of checkString appears in charSet; null and empty checkString both give
   * true.
   */
  public static boolean checkCharInWhich(String checkString, String charSet) {
    if (checkString == null) return true;
    int len = checkString.length();
    for (int i = 0; i < len; i++) {
      //not contains
      if (charSet.indexOf(checkString.charAt(i)) < 0) {
        return false;
      }
    }
    return true;
  }

    
    /**
     * Text before the first ch; when ch is absent the whole string is returned.
     */
    public static String getLeft(String s, char aStr) {
      int pos = s.indexOf(aStr);
      if (pos < 0) return s;
      return s.substring(0, pos);
    }

    
    /**
     * Text before the first aStr; when it is absent the whole string is returned.
     */
    public static String getLeft(String s, String aStr) {
      int pos = s.indexOf(aStr);
      if (pos < 0) return s;
      return s.substring(0, pos);
    }


    /**
     * Text after the first aStr; when it is absent the result is "", unlike getLeft. "k=v=w" with
     * "=" gives "v=w".
     */
    public static String getRight(String s, String aStr) {
      int pos = s.indexOf(aStr);
      if (pos < 0) return "";
      return s.substring(pos+aStr.length());
    }


    /**
     * Text after the last aStr: "k=v=w" with "=" gives "w"; when aStr is absent the result is "".
     */
    public static String getRightLastOf(String s, String aStr) {
      int pos = s.lastIndexOf(aStr);
      if (pos < 0) return "";
      return s.substring(pos+aStr.length());
    }


    /**
     * Trims first and then uses Long.parseLong, which accepts a leading '+'; null or a bad number
     * gives defaultValue.
     */
    public static long toLong(String s, long defaultValue) {
        if (s == null) return defaultValue;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

  
    /**
     * Trims first and then uses Double.parseDouble; null or a bad number gives defaultValue.
     */
    public static double toDouble(String s, double defaultValue) {
        if (s == null) return defaultValue;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }
    

    
    /**
     * Uses the strict parser in this class instead of Integer.parseInt, so "+5" gives defaultValue
     * while " -5 " gives -5 after trimming.
     */
    public static int toInt(String s, int defaultValue) {
        if (s == null||s.length()==0) return defaultValue;
        try {
            return substrTrimParseInt(s,0,s.length());            
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    
    /**
     * revOffset is an exclusive end index, not a count from the end: ("ab 42c", 2, 5, -1) trims "
     * 42" and returns 42.
     */
    public static int substrToInt(String s,int onset,int revOffset,int defaultValue) {
      if (s == null||s.length()==0) return defaultValue;
      try {
          return substrTrimParseInt(s,onset,revOffset);       
      } catch (NumberFormatException nfe) {
          return defaultValue;
      }
  }
    
    
    /**
     * Short.parseShort of the trimmed text; values outside the short range fail and give
     * defaultValue.
     */
    public static short toShort(String s, short defaultValue) {
      if (s == null) return defaultValue;
      try {
        return Short.parseShort(s.trim());
      } catch (NumberFormatException nfe) {
        return defaultValue;
      }
  }

  /**
   * Byte.parseByte of the trimmed text; "200" is out of range and gives defaultValue.
   */
  public static byte toByte(String s, byte defaultValue) {
      if (s == null) return defaultValue;
      try {
        return Byte.parseByte(s.trim());
      } catch (NumberFormatException nfe) {
        return defaultValue;
      }
  }

    /**
     * Case-sensitive and asymmetric. With a true default, anything except the exact text "false"
     * is true, so "FALSE" gives true; with a false default, only "true" gives true.
     */
    public static boolean toBoolean(String s, boolean defaultValue) {
        if (s == null) return defaultValue;
        s = s.trim();
        if (defaultValue) {
            return !s.equals("false");
        } else {
            return s.equals("true");
        }
    }
    
    
    /**
     * '*' matches any run of chars, including none, and is the only wildcard. Pieces between stars
     * are found left to right at their earliest position, each search starting after the previous
     * match. The head and tail checks then anchor the ends when the pattern does not begin or end
     * with '*'. Example: "a*c" passes the scan against "xabcx" but fails the head check, while
     * "abc" matches.
     */
    public static boolean matchWildCard(String wildCardStr, String target) {
        if (wildCardStr == null || target == null) return false;

        //speed up
        if (wildCardStr.indexOf("*") < 0) {
        	return wildCardStr.equals(target);
        }

        AryLst list = new AryLst();
        separate(list, wildCardStr, "*");
        int listSize = list.size();
        if (listSize == 0) {
            return true;
        }
        //check hit
        String tgt = target;
        for (int i = 0; i < listSize; i++) {
            String v = (String) list.get(i);
            if (v.length() == 0) continue;
            int pos = tgt.indexOf(v);
            if (pos < 0) return false;
            tgt = tgt.substring(pos + v.length());
        }
        //check head
        if (wildCardStr.charAt(0) != '*'
            && !target.startsWith((String) list.get(0)))
            return false;
        //check tail
        if (wildCardStr.charAt(wildCardStr.length() - 1) != '*'
            && !target.endsWith((String) list.get(listSize - 1)))
            return false;
        return true;
    }


  /**
   * Copies source into a builder and runs the in-place StringBuilder replace on it.
   */
  public static String replaceOld(String source, String target, String sub) {
    StringBuilder sb = new StringBuilder(source.length() + sub.length() * 3);

    //init stringbuilder buffer
    sb.append(source);

    replace(sb, target, sub);

    return sb.toString();

  }

  /**
   * Replaces every match in one left-to-right pass, matches never overlapping. When from is empty
   * or absent, s itself is returned. Example: "aXbXc" with "X" and "--" gives "a--b--c".
   */
  public static String replace(String s, String from, String to) {
      if (from.length() == 0) return s;
      int nextStart = 0;
      int p = 0;
      if ((p = s.indexOf(from, nextStart)) < 0) {
          return s;
      }

      StringBuilder sb;
      if (to.length() > from.length()) {
          sb = new StringBuilder(s.length() + to.length());
      } else {
          sb = new StringBuilder(s.length());
      }
      // Text before the first match, then the first replacement.
      sb.append(s,0,p);
      sb.append(to);
      final int offset = from.length();
      int lastEnd = p + offset;
      nextStart = lastEnd;
      // Each later pass copies the gap since the last match and then the replacement; lastEnd
      // marks the end of the last copied match.
      while ((p = s.indexOf(from, nextStart)) >= 0) {
          sb.append(s,lastEnd,p);
          sb.append(to);
          nextStart = p + offset;
          lastEnd = nextStart;
      }
      //tail
      if ((s.length() > lastEnd)) {
          sb.append(s,lastEnd,s.length());
      }
      return sb.toString();
  }

  /**
   * Copies source into a builder and replaces only the first match there.
   */
  public static String replaceFirst(String source, String target, String sub) {
    StringBuilder sb = new StringBuilder(source.length() + sub.length() * 3);

    //init stringbuilder buffer
    sb.append(source);

    replaceFirst(sb, target, sub);

    return sb.toString();

  }
  
  /**
   * StringTokenizer treats delimiters as a set of chars and skips empty tokens, so runs of
   * delimiters count as one. Example: "a,,b c" with ", " and index 1 gives "b". Returns null when
   * there are fewer words, and the first word for a negative index.
   */
  public static String getWordIndexOf(String source, int index, String delimiters) {
      StringTokenizer st = new StringTokenizer(source, delimiters);
      int counter = 0;
      while (st.hasMoreTokens()) {
          String word = st.nextToken();
          //when we find the right index, return it.
          if (index <= counter++) {
              return word;
          }
      }
      return null;
  }
  
    /**
     * Text before the last aStr; when it is absent the whole string is returned.
     */
    public static String getLeftLastOf(String s, String aStr) {
      int pos = s.lastIndexOf(aStr);
      if (pos < 0) return s;
      return s.substring(0, pos);
  }

  /**
   * Removes the first match and rescans from the start each time, so removals that form new
   * matches are removed too: "aabb" without "ab" becomes "ab" and then "".
   */
  public static String removeString(String str, String from) {
      String remaining;
      int    foundPlace;
      foundPlace = str.indexOf(from);
      while ( foundPlace != -1 ) {
          remaining = str.substring(0,foundPlace)
              + str.substring( foundPlace+from.length(), str.length() );
          str         = remaining;
          foundPlace  = str.indexOf( from );
      }
      return str;
  }
  
  /**
   * StringBuilder Replacer
   */
  public static void replace(StringBuilder sb, String matchStr, String replaceStr) {
    // Starts the search at index 0.
    replace(sb, matchStr, replaceStr, 0);
  }


  /**
   * StringBuilder Replacer
   */
  public static void replace(StringBuilder sb, String matchStr, String replaceStr,
      int start) {
    // Works in place. The search resumes just past each inserted replacement, so replacement text
    // is never matched again: replacing "a" with "aa" in "a" gives "aa" and stops.
    if (sb == null || matchStr.length() == 0) return;

    int matchCount = start;
    int index = sb.indexOf(matchStr, matchCount);
    while (index >= 0) {
      sb.replace(index, index + matchStr.length(), replaceStr);

      // The next search starts right after the inserted text, not after the old match.
      matchCount = index + replaceStr.length();
      index = sb.indexOf(matchStr, matchCount);
    }
  }

  /**
   * StringBuilder Replacer, only when first
   */
  public static void replaceFirst(StringBuilder sb, String matchStr, String replaceStr) {
    // Only the first match is changed; an empty matchStr matches at index 0, so replaceStr is
    // inserted at the front.
    if (sb == null) return;

    int matchCount = 0;
    int index = sb.indexOf(matchStr, matchCount);
    if (index < 0) {
      return;
    }
    sb.replace(index, index + matchStr.length(), replaceStr);
  }

  /**
   * Maps null to "" and returns any other value as is.
   */
  public static String nullToEmpty(String str) {
      return (str==null)?"":str;
  }
    
  /**
   * First count chars, or the whole string when it is no longer than count.
   */
  public static String getLeft(String str, int count) {
    if(str.length() <= count)return str;
    return str.substring(0, count);
  }
    
  /**
   * Last count chars, or the whole string when it is no longer than count.
   */
  public static String getRight(String str, int count) {
    if(str.length() <= count)return str;
    return str.substring(str.length() - count);
    
  }

    
  /**
   * Same mapping as nullToEmpty.
   */
  public static String emptyIfNull(String str) {
      return str==null ? "" : str;
    }
  

  /**
   * The chunk count is the length divided by the chunk size, rounded up; the last chunk takes the
   * remainder. "abcdefg" with 3 gives "abc", "def", "g". An empty src gives the shared empty
   * array.
   */
  public static String[] divideByLength(String src, int length) {
    if(length <= 0)return new String[0];
    int divided = src.length() / length + (src.length() % length == 0 ? 0 : 1);
    if(divided == 0)return EMPTY_STR_ARRAY;
    String[] result = new String[divided];
    for(int i=0; i<divided;i++) {
      if(i == divided - 1) {
        result[i] = src.substring(i * length);
      } else {
        result[i] = src.substring(i * length, i * length + length);
      }
    }
    return result;
  }
  
  /**
   * Index of the first element that starts with line, or -1 when none does or the array is null.
   */
  public static int getIndexOfStartsWith(String[] array, String line) {
    if(array == null)return -1;
    for(int i=0;i<array.length;i++) {
      if(array[i].startsWith(line)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Strict parse: an optional leading '-' and then digits only, with no '+' and no whitespace.
   * Empty input, a lone "-", null (through charAt) and overflow (through Math.addExact and
   * Math.multiplyExact) all end up as NumberFormatException through the generic catch.
   * NumberFormatException is rethrown unchanged to keep its message.
   */
  public static int parseInt(String s) {
      int ival = 0;
      boolean neg = false;
      int offset = 0;
      try {
          char c = s.charAt(offset++);
          if (c == '-') {
              neg = true;
              c = s.charAt(offset++);
          }
          if (c < '0' || c > '9') {
              throw new NumberFormatException("For input string: \""+s+"\"");            
          } else {
              // A negative number is built from negative digit values so that Integer.MIN_VALUE,
              // which has no positive counterpart, still parses without overflow.
              ival = neg ? '0' - c : c - '0';
          }
          final int len = s.length();
          for (int i = offset; i < len; i++) {
              c = s.charAt(i);
              if (c < '0' || c > '9') {
                throw new NumberFormatException("For input string: \""+s+"\"");
              } else {
                  // Example "-12": ival starts at -1, then becomes -1 * 10 + ('0' - '2') = -12.
                  ival = Math.addExact(Math.multiplyExact(ival, 10), neg ? '0' - c : c - '0');
              }
          }
      } catch(NumberFormatException e) {
          throw e;
      } catch (Exception e) {
        throw new NumberFormatException("For input string: \""+s+"\"");
      }
      return ival;
  }

  /**
   * The same strict parser for long, accumulating negatively for negative numbers so
   * Long.MIN_VALUE parses.
   */
  public static long parseLong(String s) {
      long ival = 0;
      boolean neg = false;
      int offset = 0;
      try {
          char c = s.charAt(offset++);
          if (c == '-') {
              neg = true;
              c = s.charAt(offset++);
          }
          if (c < '0' || c > '9') {
              throw new NumberFormatException("For input string: \""+s+"\"");            
          } else {
              ival = neg ? '0' - c : c - '0';
          }
          final int len = s.length();
          for (int i = offset; i < len; i++) {
              c = s.charAt(i);
              if (c < '0' || c > '9') {
                throw new NumberFormatException("For input string: \""+s+"\"");
              } else {
                  ival = Math.addExact(Math.multiplyExact(ival, 10), neg ? '0' - c : c - '0');
              }
          }
      } catch(NumberFormatException e) {
          throw e;
      } catch (Exception e) {
        throw new NumberFormatException("For input string: \""+s+"\"");
      }
      return ival;
  }

  /**
   * for simple int parser
   * while parsing int, if it find strange char (not '-' or 0-9), parse is interrupted and that returns
   * @param s
   * @param offset0
   * @return
   * @throws NumberFormatException
   */
  public static int parseIntAsLongAsDigit(String s, final int offset0) {
      // Starts at offset0 and stops at the first non-digit after at least one digit, returning the
      // value so far: "12px" from 0 gives 12. A non-digit in first position, after an optional
      // '-', throws NumberFormatException.
      int offset = offset0;
      int ival = 0;
      boolean neg = false;
      try {
          char c = s.charAt(offset++);
          if (c == '-') {
              neg = true;
              c = s.charAt(offset++);
          }
          if (c < '0' || c > '9') {
              throw new NumberFormatException("For input string: \""+s+"\","+offset0);            
          } else {
              ival = neg ? '0' - c : c - '0';
          }
          final int len = s.length();
          for (int i = offset; i < len; i++) {
              c = s.charAt(i);
              if (c < '0' || c > '9') {
                // safe finish point
                return ival;
              } else {
                  ival = Math.addExact(Math.multiplyExact(ival, 10), neg ? '0' - c : c - '0');
              }
          }
      } catch(NumberFormatException e) {
          throw e;
      } catch (Exception e) {
        throw new NumberFormatException("For input string: \""+s+"\","+offset0);
      }
      return ival;
  }

  /**
   * for simple int parser (byte[] version, each byte is taken as a char)
   * @param source
   * @param offset0
   * @return
   * @throws NumberFormatException
   */
  public static int parseIntAsLongAsDigit(byte[] source, final int offset0) {
      // Each byte is widened through a char cast; a negative byte becomes a char near 0xFFFF,
      // which is not a digit, so it ends the number.
      int offset = offset0;
      int ival = 0;
      boolean neg = false;
      try {
          char c = (char) source[offset++];
          if (c == '-') {
              neg = true;
              c = (char) source[offset++];
          }
          if (c < '0' || c > '9') {
              throw new NumberFormatException("For input string: \""+source+"\","+offset0);            
          } else {
              ival = neg ? '0' - c : c - '0';
          }
          final int len = source.length;
          for (int i = offset; i < len; i++) {
              c = (char) source[i];
              if (c < '0' || c > '9') {
                // safe finish point
                return ival;
              } else {
                  ival = Math.addExact(Math.multiplyExact(ival, 10), neg ? '0' - c : c - '0');
              }
          }
      } catch(NumberFormatException e) {
          throw e;
      } catch (Exception e) {
        throw new NumberFormatException("For input string: \""+source+"\","+offset0);
      }
      return ival;
  }

  /**
   * The same stop-at-first-non-digit parse, accumulating into a long.
   */
  public static long parseLongAsLongAsDigit(String s, final int offset0) {
      int offset = offset0;
      long ival = 0;
      boolean neg = false;
      try {
          char c = s.charAt(offset++);
          if (c == '-') {
              neg = true;
              c = s.charAt(offset++);
          }
          if (c < '0' || c > '9') {
              throw new NumberFormatException("For input string: \""+s+"\","+offset0);            
          } else {
              ival = neg ? '0' - c : c - '0';
          }
          final int len = s.length();
          for (int i = offset; i < len; i++) {
              c = s.charAt(i);
              if (c < '0' || c > '9') {
                // safe finish point
                return ival;
              } else {
                  ival = Math.addExact(Math.multiplyExact(ival, 10), neg ? '0' - c : c - '0');
              }
          }
      } catch(NumberFormatException e) {
          throw e;
      } catch (Exception e) {
        throw new NumberFormatException("For input string: \""+s+"\","+offset0);
      }
      return ival;
  }

  /**
   * Parses the range [offset0, revOffset) strictly and without trimming. Example: ("x-42y", 1, 4)
   * gives -42. An empty range throws, and so does a '-' that is the last char of the range, which
   * would otherwise make charAt read the char after the range.
   */
  public static int substrParseInt(String s, final int offset0,final int revOffset) {
    int offset = offset0;
    int ival = 0;
    boolean neg = false;
    try {
      if(revOffset <= offset0)throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
      char c = s.charAt(offset++);
      if (c == '-') {
        if(revOffset <= offset)throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
        neg = true;
        c = s.charAt(offset++);
      }
      if (c < '0' || c > '9') {
        throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
      } else {
        ival = neg ? '0' - c : c - '0';
      }
      for (int i = offset; i < revOffset; i++) {
        c = s.charAt(i);
        if (c < '0' || c > '9') {
          throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
        } else {
          ival = Math.addExact(Math.multiplyExact(ival, 10), neg ? '0' - c : c - '0');
        }
      }
    } catch(NumberFormatException e) {
        throw e;
    } catch (Exception e) {
      throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
    }
    return ival;
  }

  /**
   * Same parse as the throwing version, but every failure returns defaultVal instead: an empty
   * range, a lone '-', any non-digit, an index outside s, or a value outside the int range.
   */
  public static int substrParseInt(String s, final int offset0,final int revOffset,int defaultVal) {
    int offset = offset0;
    int ival = 0;
    boolean neg = false;
    try {
      if(revOffset <= offset0)return defaultVal;
      char c = s.charAt(offset++);
      if (c == '-') {
        if(revOffset <= offset)return defaultVal;
        neg = true;
        c = s.charAt(offset++);
      }
      if (c < '0' || c > '9') {
        return defaultVal;
      } else {
        ival = neg ? '0' - c : c - '0';
      }
      for (int i = offset; i < revOffset; i++) {
        c = s.charAt(i);
        if (c < '0' || c > '9') {
          return defaultVal;
        } else {
          ival = Math.addExact(Math.multiplyExact(ival, 10), neg ? '0' - c : c - '0');
        }
      }
    } catch(NumberFormatException e) {
        return defaultVal;
    } catch (Exception e) {
      return defaultVal;
    }
    return ival;
  }
  
  /**
   * Long version of the range parser, with the same range and sign checks.
   */
  public static long substrParseLong(String s, final int offset0,final int revOffset) {
    int offset = offset0;
    long ival = 0;
    boolean neg = false;
    try {
        if(revOffset <= offset0)throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
        char c = s.charAt(offset++);
        if (c == '-') {
            if(revOffset <= offset)throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
            neg = true;
            c = s.charAt(offset++);
        }
        if (c < '0' || c > '9') {
            throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);            
        } else {
            ival = neg ? '0' - c : c - '0';
        }
        for (int i = offset; i < revOffset; i++) {
            c = s.charAt(i);
            if (c < '0' || c > '9') {
              throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
            } else {
                ival = Math.addExact(Math.multiplyExact(ival, 10), neg ? '0' - c : c - '0');
            }
        }
    } catch(NumberFormatException e) {
        throw e;
    } catch (Exception e) {
      throw new NumberFormatException("For input string: \""+s+"\","+offset0+","+revOffset);
    }
    return ival;
}

  /**
   * Narrows the range past chars <= ' ' at both ends and copies only the result: (" a b ", 0, 5)
   * gives "a b".
   */
  public static String substrTrim(String substr,final int offset0,final int revOffset) {
    int offset = offset0;
    int revOf2 = revOffset;
    while(offset < revOf2) {
      char c0 = substr.charAt(offset);
      if(c0 <= ' ') {
        offset++;        
      } else {
        break;
      }
    }
    while(offset < revOf2) {
      char c0 = substr.charAt(revOf2 - 1);
      if(c0 <= ' ') {
        revOf2--;        
      } else {
        break;
      }
    }
    return substr.substring(offset, revOf2);
  }

  
  /**
   * Trims the range the same way, then parses it strictly; a blank range leaves an empty range,
   * which throws NumberFormatException.
   */
  public static int substrTrimParseInt(String s,final int offset0,final int revOffset) {
    int offset = offset0;
    int revOf2 = revOffset; 
    while(offset < revOf2) {
      char c0 = s.charAt(offset);
      if(c0 <= ' ') {
        offset++;        
      } else {
        break;
      }
    }
    while(offset < revOf2) {
      char c0 = s.charAt(revOf2 - 1);
      if(c0 <= ' ') {
        revOf2--;        
      } else {
        break;
      }
    }
    return substrParseInt(s, offset, revOf2);
  }

  
  /**
   * Same trim of the range, then the strict long parse.
   */
  public static long substrTrimParseLong(String s,final int offset0,final int revOffset) {
    int offset = offset0;
    int revOf2 = revOffset; 
    while(offset < revOf2) {
      char c0 = s.charAt(offset);
      if(c0 <= ' ') {
        offset++;        
      } else {
        break;
      }
    }
    while(offset < revOf2) {
      char c0 = s.charAt(revOf2 - 1);
      if(c0 <= ' ') {
        revOf2--;        
      } else {
        break;
      }
    }
    return substrParseLong(s, offset, revOf2);
  }

  
  // ASCII-only lower-casing; returns the same instance when nothing changes
  public static String toLowerCase(String source) {
    // The first scan only looks for an uppercase ASCII letter, so in the common case no array is
    // copied; letters outside ASCII such as 'Ä' are never changed.
    int first = -1;
    int len = source.length();
    for (int i = 0; i < len; i++) {
      char c = source.charAt(i);
      if (c >= 'A' && c <= 'Z') {
        first = i;
        break;
      }
    }
    if (first < 0) return source;
    char[] ca = source.toCharArray();
    for (int i = first; i < len; i++) {
      char c = ca[i];
      if (c >= 'A' && c <= 'Z') {
        // 32 is the distance from 'A' to 'a' in ASCII.
        ca[i] = (char) (c + 32);
      }
    }
    return new String(ca);
  }

  // ASCII-only upper-casing; returns the same instance when nothing changes
  public static String toUpperCase(String source) {
    // The first scan only looks for a lowercase ASCII letter; no array is copied unless one
    // exists.
    int first = -1;
    int len = source.length();
    for (int i = 0; i < len; i++) {
      char c = source.charAt(i);
      if (c >= 'a' && c <= 'z') {
        first = i;
        break;
      }
    }
    if (first < 0) return source;
    char[] ca = source.toCharArray();
    for (int i = first; i < len; i++) {
      char c = ca[i];
      if (c >= 'a' && c <= 'z') {
        // Subtracting 32 moves 'a'..'z' onto 'A'..'Z'.
        ca[i] = (char) (c - 32);
      }
    }
    return new String(ca);
  }
  
  /**
   * checks the str, which is separated by delim, contains subStr
   * <pre> 
   * containsInSeparated("aiu,eo,ka,ki,ku", "e,ka", ',') == true
   * </pre>
   * @param str
   * @param subStr
   * @param delim
   * @return
   */
  public static boolean containsInSeparated(String str, String subStr, char delim) {
    // subStr must match a whole field. A match at index 0 counts when it is followed by delim or
    // the end; any later match must also be preceded by delim. Example: "ka,kaki" with "ki" finds
    // index 5, preceded by 'a', so the result is false.
    if (str == null || str.length() == 0) return false;
    int strlen = str.length();
    int sublen = subStr.length();
    if (str.indexOf(subStr) == 0) {
      if (strlen == sublen) {
        return true;      
      } else
      if (str.charAt(sublen) == delim) {
        return true;      
      }
    }
    // A match at index 0 was handled above, so the search starts at 1 and the loop requires idx >
    // 0.
    int offset = 1;
    int idx;
    while ( (idx = str.indexOf(subStr, offset)) > 0) {
      if (str.charAt(idx -1) != delim) {
        offset++;
        continue;
      }
      if (idx + sublen == strlen) {
        return true;
      } else
      if (str.charAt(idx + sublen) == delim) {
        return true;
      }
      offset++;
    } 
    //not found
    return false;    
  }
  
  /**
   * Like containsInSeparated, but chars <= ' ' may sit between the field and its delimiters or the
   * string ends. "a , b ,c" with "b" gives true, and so does "  b,c", since only blanks come
   * before "b".
   */
  public static boolean containsInSeparatedAndTrim(String str, String subStr, char delim) {
    if (str == null || str.length() == 0) return false;
    int strlen = str.length();
    int sublen = subStr.length();
    if (str.indexOf(subStr) == 0) {
      if (strlen == sublen) {
        return true;      
      } else {
        // After a head match, blanks are skipped; reaching delim or the end of the string means a
        // whole field.
        int offset = sublen;
        while(offset < strlen) {
          char c = str.charAt(offset);
          if(c <= ' ') {
            offset++;
          } else if(c == delim){
            return true;
          } else {
            break;
          }
        }
        if (offset == strlen) return true;
      }
    }
    int offset = 1;
    int idx;
    Loop1: while ( (idx = str.indexOf(subStr, offset)) > 0) {
      // the match must be preceded by delim (or only blanks up to the head)
      int revOf2 = idx -1;
      while(revOf2 >= 0) {
        char c = str.charAt(revOf2);
        if(c <= ' ') {
          revOf2--;
        } else
        if(c == delim) {
          break;
        } else {
          offset++;
          continue Loop1;
        }
      } 
      // and followed by delim (or only blanks up to the tail)
      int end = idx + sublen;
      while(end < strlen) {
        char c = str.charAt(end);
        if(c <= ' ') {
          end++;
        } else
        if(c == delim){
          return true;
        } else {
          offset++;
          continue Loop1;
        }
      }
      // The scan reached the end of the string over blanks only, so the match is the last field.
      return true;
    } 
    //not found
    return false;    
  }


  //////
  //special string converter
  //////

  
  public static String toNumStr(String tgt, String def) {
      try {
          if (tgt == null) return def;
          tgt = tgt.trim();
          parseLong(tgt);
          return tgt;
      } catch (Exception e) {
          return def;
      }
  }

  
  /**
   * def is used when the array is null or idx is past the end; an element that is itself null is
   * returned as null.
   */
  public static String at(String[] ra, int idx, String def) {
      if (ra == null || ra.length <= idx) {
          return def;
      } else {
          return ra[idx];
      }
  }
  
  
  /**
   * Same lookup, with "" in place of a missing element.
   */
  public static String at(String[] ra, int idx) {
    return at(ra, idx, "");
  }


  /**
   * Keeps at most max chars from the left, the same result as getLeft(String, int).
   */
  public static String maxlen(String src, int max) {
      if (src.length() > max) {
          return src.substring(0, max);
      } else {
          return src;
      }
  }

  /**
   * Timing harness: each implementation runs 1,000,000 times, then it prints both elapsed times in
   * milliseconds, whether the two results are equal, and both results.
   */
  public static void replacetest(String src, String from, String to) {
  String r1=null, r2=null;
  int testCount = 1000000;
  long t1 = System.currentTimeMillis();
  for (int i = 0; i < testCount; i++) {
    r1 = replaceOld(src, from, to);
  }
  long t2 = System.currentTimeMillis();
  for (int i = 0; i < testCount; i++) {
    r2 = replace(src, from, to);
  }
  long t3 = System.currentTimeMillis();
  System.out.println(t2-t1 + ";" + (t3-t2)
      + ";" + src + ":" +( (r2.equals(r1)) ? "TRUE!" : "##FALSE##")  + ":" + r1 + ":" + r2);

  }


  
  private static void test() {
    String src = " dadada. adada.adadaa\n..ad";
    String[] ra = null;
    
    {
      long t1 = System.currentTimeMillis();
      for (int i = 0; i < 1000000; i++) {
      }
      System.out.println(System.currentTimeMillis() - t1);
      System.out.println(StringUtil.join(ra, "|"));
    }

    {
      long t1 = System.currentTimeMillis();
      for (int i = 0; i < 1000000; i++) {
        ra = separateToArrayWithTrim(src, "d");
      }
      System.out.println(System.currentTimeMillis() - t1);
      System.out.println(StringUtil.join(ra, "|"));
    }
  }


  // escape comma in text field
  public static String escapeComma(String text) {
      // Backslashes are doubled first; doing commas first would double the backslashes just added
      // before commas. Example: the input a\,b becomes a\\\,b.
      String tmp = StringUtil.replace(text, "\\", "\\\\");
      tmp = StringUtil.replace(tmp, ",", "\\,");
      return tmp;
  }

  /**
   * Parallel tables: index i pairs a raw char with the code letter written after a backslash, for
   * example newline with 'n'. Reordering one array without the other breaks escape, unescape and
   * the escaping splitter together.
   */
  public static char[] ESCAPE_CHARS = new char[] { '\\', '\n', '\r', '\t', ',' };
  public static char[] ESCAPED_CHARS = new char[] { '\\', 'n', 'r', 't', ',' };

  /**
   * Uses the shared tables: a comma becomes backslash-comma and a newline becomes backslash-n.
   */
  public static String escape(String src) {
    return escape(src, ESCAPE_CHARS, ESCAPED_CHARS);
  }

  public static String unescape(String src) {
    return unescape(src, ESCAPE_CHARS, ESCAPED_CHARS);
  }

  /**
   * The first pass finds the first char that needs escaping; when there is none, src itself is
   * returned, and otherwise the untouched prefix is copied in one step. esCodes must be at least
   * as long as escapeChars.
   */
  public static String escape(String src, char[] escapeChars, char[] esCodes) {
    char c;
    int len = src.length();
    int offset = -1;
    // find 1st escape char
    Loop1: for(int i=0;i<len;i++) {
      c = src.charAt(i);
      for(int j=0;j<escapeChars.length;j++) {
        if(c == escapeChars[j]) {
          offset = i;
          break Loop1;
        }
      }
    }
    if(offset < 0) return src;

    StringBuilder sb = new StringBuilder(len+8);
    if (offset > 0) {
      sb.append(src.substring(0, offset));
    }

    Loop2: for(int i=offset;i<len;i++) {
      c = src.charAt(i);
      for(int j=0;j<escapeChars.length;j++) {
        if(c == escapeChars[j]) {
          sb.append('\\');
          sb.append(esCodes[j]);
          continue Loop2;
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }


  /**
   * Each backslash consumes the next char. A known code is turned back into its raw char, and an
   * unknown one is kept without its backslash, so backslash-q becomes "q". Text before the first
   * backslash is copied in one step.
   */
  public static String unescape(String src, char[] escapeChars, char[] esCodes) {
    char c;
    int len = src.length();
    int offset = src.indexOf('\\');
    if(offset < 0) return src;

    StringBuilder sb = new StringBuilder(len+8);
    if (offset > 0) {
      sb.append(src.substring(0, offset));
    }

    Loop1: for(int i=offset;i<len;i++) {
      c = src.charAt(i);
      if(c == '\\') {
        c = src.charAt(++i);
        for(int j=0;j<esCodes.length;j++) {
          if(c == esCodes[j]) {
            sb.append(escapeChars[j]);
            continue Loop1;
          }
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
  
  
  /**
   * Round-trip check: escapes a sample holding a comma, newline, carriage return and tab,
   * unescapes it, prints all three forms and whether the last equals the original, then exits the
   * JVM.
   */
  public static void main(String[] args) {

    String src = "dajskf,asfad\ndkfaj\r\nfas\t";
    String s1 = escape(src);
    String s2 = unescape(s1);
    System.out.println("**** s1 ****");
    System.out.println(src);
    System.out.println("**** s2 ****");
    System.out.println(s1);
    System.out.println("**** s3 ****");
    System.out.println(s2);
    System.out.println("result=" + src.equals(s2));
    System.out.println("fin.");
    System.exit(0);
  }

}
