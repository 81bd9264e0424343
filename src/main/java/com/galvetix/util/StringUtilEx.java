package com.galvetix.util;

import com.galvetix.lite.AryLst;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * There are some more StringUtil static methods.
 * Please see {@link com.galvetix.util.StringUtil StringUtil} also.
 */
public class StringUtilEx {
    
    /**
     * Escapes all the elements of the specified 
     *    <code>String[]</code> then joins them into a one String.
     *    @param  strings  A set of Strings.
     *	  @param  separator  A string to glue their strings.
     *    @return  Escaped and joined strings.
     *    @see NetUtil#encodeURLParam NetUtil.encodeURLParam()
     */
    public static String joinEscape(String[] strings, String separator) {
        // An empty or null array gives "" without touching the separator.
        if (strings == null || strings.length == 0) {
            return "";
        }
        
        // Capacity comes from the raw lengths, and encoding can lengthen strings, so the buffer
        // may still grow. Every element must be non-null, and so must the separator when the array
        // is non-empty. For {"a","bc"} with "&" the estimate is 1*1 + 1 + 2 = 4.
        int length = separator.length() * (strings.length - 1);
        for (int i = 0; i < strings.length; i++) {
            length += strings[i].length();
        }
        StringBuffer sb = new StringBuffer(length);
        sb.append(NetUtil.encodeURLParam(strings[0], "UTF8"));
        for (int i = 1; i < strings.length; i++) {
            sb.append(separator);
            sb.append(NetUtil.encodeURLParam(strings[i], "UTF8"));
        }
        return sb.toString();
    }
    
    /**
     * Separates escaped string(input string) into strings, 
     *    then unescapes the result ones and return them as String[].
     *    @param  str  A input string to separate into many strings.
     *	  @param  separator  A delimiter of the input string.
     *    @return  unescaped separated strings.
     *    @see NetUtil#decodeParam NetUtil.decodeParam()
     */
    public static String[] separateEscape(String str, String separator) {
        // Null input gives null, while input that separates into nothing gives the shared empty
        // array.
        if (str == null) {
            return null;
        }
        AryLst al = new AryLst();
        StringUtil.separate(al, str, separator);
        if (al.size() == 0) {
            return StringUtil.EMPTY_STR_ARRAY;
        }
        
        String[] result = new String[al.size()];
        for (int i = al.size() - 1; i >= 0; i--) {
            // Each piece is decoded with UTF8, the same encoding joinEscape uses.
            result[i] = NetUtil.decodeParam((String)al.get(i), "UTF8");
        }
        return result;
    }
    
    final private static char QUOTEDCOMMA_ESCAPE_CHAR = '\\';
    
    /**
     * Appends to the caller's list without clearing it. A comma ends a column unless the column
     * was opened by a leading quote. Backslash escapes apply everywhere, and a lone backslash at
     * the very end is dropped.
     */
    public static void separateByCommaAndEscape(List columns, String str) {
        
        StringBuffer sb = new StringBuffer(160);
        synchronized (sb) {
            int size = str.length();
            boolean isWaitingQuote = false;
            for (int si = 0; si < size; si++) {
                char ch = str.charAt(si);
                switch (ch) {
                // Backslash-n and backslash-t become a line feed and a tab, a doubled backslash
                // becomes one, and any other escaped character is kept as it is.
                case QUOTEDCOMMA_ESCAPE_CHAR:
                    if ((si + 1) < size) {
                        ch = str.charAt(si + 1);
                        switch (ch) {
                        case '\\':
                            sb.append('\\');
                            si++;
                            break;
                        case 't':
                            sb.append('\t');
                            si++;
                            break;
                        case 'n':
                            sb.append('\n');
                            si++;
                            break;
                        default:
                            sb.append(ch);
                            si++;
                            break;
                        }
                    }
                    break;
                case '\"':
                    // A quote opens a quoted column only while nothing has been collected for the
                    // column yet.
                    if (sb.length() == 0 && !isWaitingQuote) {
                        isWaitingQuote = true;
                        break;
                    } else {
                        // Any other quote consumes the character after it. A second quote yields
                        // one literal quote, and a comma inside a quoted column closes the column.
                        si++;
                        if (si < size) {
                            char nextCh = str.charAt(si);
                            if (nextCh == '\"') {
                                sb.append(nextCh);
                                break;
                            } else {
                                if (!isWaitingQuote)
                                    break;
                                if (nextCh == ',') {
                                    columns.add(sb.toString());
                                    isWaitingQuote = false;
                                    sb.setLength(0);
                                }
                            }
                        }
                    }
                    break;
                // Inside a quoted column the comma falls through and is kept as text.
                case ',':
                    if (!isWaitingQuote) {
                        columns.add(sb.toString());
                        isWaitingQuote = false;
                        sb.setLength(0);
                        break;
                    }
                default:
                    sb.append(ch);
                    break;
                }
            }
            // The last column is always added, so "" gives one empty column and "a," gives "a" and
            // "".
            columns.add(sb.toString());
        }
    }

    /**
     * From tab separated values(TSV), to parse two-dimensional array.
     * A column starting with a quote(") may contain line feeds.
     */
    public static String[][] fromTabText(Reader reader)
            throws ParseException, IOException {
        
        // A tab always ends a column, even inside a quoted one, so only line feeds can be
        // embedded. Carriage returns are dropped everywhere, so CRLF input reads like LF.
        AryLst rows = new AryLst(100);
        AryLst columns = new AryLst(100);
        StringBuffer sb = new StringBuffer(100);
        
        // true while inside a column that started with a quote(")
        boolean inQuotedColumn = false;
        // true until the first character of a column has been read
        boolean atColumnStart = true;
        readLoop:
        while (true) {
            int ch = reader.read();
            switch (ch) {
            // End of input always closes a row. Empty input gives one row with one empty column,
            // and a trailing line feed gives a final row with one empty column.
            case -1:
                columns.add(sb.toString());
                rows.add(columns);
                break readLoop;
            case '\t':
                columns.add(sb.toString());
                sb.setLength(0);
                atColumnStart = true;
                inQuotedColumn = false;
                continue;
            case '\n':
                if (!inQuotedColumn) {
                    columns.add(sb.toString());
                    rows.add(columns);
                    columns = new AryLst();
                    sb.setLength(0);
                    atColumnStart = true;
                    inQuotedColumn = false;
                    continue;
                }
                // line feed in the middle of a quoted column
                sb.append((char) ch);
                atColumnStart = false;
                continue;
            case '\r':
                continue;
            case '"':
                if (atColumnStart) {
                    inQuotedColumn = true;
                    atColumnStart = false;
                    continue;
                }
                // a quote in a column must be followed by a quote, a tab or a line feed
                while (true) {
                    // After a quote that is not at the start of a column, only a quote (kept as
                    // one literal quote), a tab, a line feed or end of input may follow. Carriage
                    // returns in between are skipped. This also applies to quotes inside unquoted
                    // columns.
                    int nextCh = reader.read();
                    switch (nextCh) {
                    case -1:
                        // The pending column and row are kept, even if the column is empty.
                        columns.add(sb.toString());
                        rows.add(columns);
                        break readLoop;
                    case '\t':
                        columns.add(sb.toString());
                        sb.setLength(0);
                        atColumnStart = true;
                        inQuotedColumn = false;
                        continue readLoop;
                    case '\n':
                        columns.add(sb.toString());
                        rows.add(columns);
                        columns = new AryLst();
                        sb.setLength(0);
                        atColumnStart = true;
                        inQuotedColumn = false;
                        continue readLoop;
                    case '\r':
                        continue;
                    case '"':
                        sb.append('\"');
                        atColumnStart = false;
                        continue readLoop;
                    default:
                        // The message shows the character code as a number, and the error offset
                        // is always 0.
                        throw new ParseException(nextCh + " can not be after '\"'", 0);
                    }
                }
            default:
                sb.append((char) ch);
                atColumnStart = false;
                continue;
            }
        }
        
        // Each row list is copied into its own array, so rows can differ in length.
        String[][] result = new String[rows.size()][];
        for (int i = 0; i < result.length; i++) {
            AryLst list = (AryLst) rows.get(i);
            String[] strings = new String[list.size()];
            list.toArray(strings);
            result[i] = strings;
        }
        return result;
    }

    /**
     *  Returns true if a String argument matches the specified search string
     *  that may contain '*' and '?' characters.
     * <pre>
     * '*' makes zero or more search for arbitrary character.
     * '?' means one arbitrary character.
     * Alphabet case sensitive search.
     * </pre>
     * @param targetString a String to be searched
     * @param searchString a search string
     * @return  true if <code>searchString</code> matches <code>targetString</code>.
     */
    public static boolean matchWildcardString(String targetString, String searchString) {
        int targetLength = targetString.length();
        int searchLength = searchString.length();
        // An empty target matches only a search string made entirely of '*'. An empty search
        // string matches only an empty target.
        if (targetLength == 0) {
            if (searchLength == 0) {
                return true;
            }
            for (int i = 0; i < searchString.length(); i++) {
                if (searchString.charAt(i) != '*') {
                    return false;
                }
            }
            return true;
        } else if (searchLength == 0) {
            return false;
        }
        return matchWildcardString(targetString, 0, targetLength, searchString, 0, searchLength);
    }

    /**
     *  Returns true if a String argument matches the specified search string
     *  that may contain '*' and '?' characters.
     * <pre>
     * '*' makes zero or more search for arbitrary character.
     * '?' means one arbitrary character.
     * Alphabet case sensitive search.
     * </pre>
     * @param targetString a String to be searched
     * @param targetIndex target string index
     * @param targetLength length of targetString
     * @param searchString a search string
     * @param searchIndex search string index
     * @param searchLength length of search string
     * @return  true if <code>searchString</code> matches
     *      target(<code>targetString.substring(targetIndex+1)</code>).
     */
    private static boolean matchWildcardString(
            String targetString, int targetIndex, int targetLength,
            String searchString, int searchIndex, int searchLength) {
        // Walks the pattern left to right. A backslash makes the next search character literal, so
        // the pattern a, backslash, star matches only "a*".
        while (true) {
            if (searchIndex == searchLength) {
                return (targetIndex == targetLength);
            }
            char searchChar = searchString.charAt(searchIndex++);
            switch (searchChar) {
            case '?':
                if (targetIndex++ == targetLength) {
                    return false;
                }
                break;
            // A trailing '*' matches the rest at once. Otherwise the remaining pattern is retried
            // from each remaining target position, so cost grows quickly with the number of stars.
            // For example, "abc" against "a*c" tries "bc" and then "c", and matches on "c".
            case '*':
                if (searchIndex == searchLength) {
                    return true;
                }
                for (int remainLength = targetLength; targetIndex <= remainLength; targetIndex++) {
                    if (matchWildcardString(targetString, targetIndex, remainLength,
                            searchString, searchIndex, searchLength)) {
                        return true;
                    }
                }
                return false;
            case '\\':
                // A trailing backslash never matches.
                if (searchIndex == searchLength) {
                    return false;
                }
                if (targetIndex == targetLength) {
                    return false;
                }
                if (searchString.charAt(searchIndex++) != targetString.charAt(targetIndex++)) {
                    return false;
                }
                break;
            default:
                if (targetIndex == targetLength) {
                    return false;
                } else if (searchChar != targetString.charAt(targetIndex++)) {
                    return false;
                }
                break;
            }
        }
    }

    /**
     *  Returns true if a String argument matches the specified search string
     *  that may contain '%' and '_' characters as SQL's LIKE.
     * <pre>
     * '%' makes zero or more search for arbitrary character.
     * '_' means one arbitrary character.
     * Alphabet case sensitive search.
     * </pre>
     * @param targetString a String to be searched
     * @param searchString a search string
     * @return  true if <code>searchString</code> matches <code>targetString</code>.
     */
    public static boolean matchSqlWildcardString(String targetString, String searchString) {
        // Same rules as matchWildcardString, with '%' for '*' and '_' for '?'. The backslash
        // escape works here too.
        int targetLength = targetString.length();
        int searchLength = searchString.length();
        if (targetLength == 0) {
            if (searchLength == 0) {
                return true;
            }
            for (int i = 0; i < searchString.length(); i++) {
                if (searchString.charAt(i) != '%') {
                    return false;
                }
            }
            return true;
        } else if (searchLength == 0) {
            return false;
        }
        return matchSqlWildcardString(targetString, 0, targetLength, searchString, 0, searchLength);
    }

    /**
     *  Returns true if a String argument matches the specified search string
     *  that may contain '%' and '_' characters as SQL's LIKE.
     * <pre>
     * '%' makes zero or more search for arbitrary character.
     * '_' means one arbitrary character.
     * Alphabet case sensitive search.
     * </pre>
     * @param targetString a String to be searched
     * @param targetIndex target string index
     * @param targetLength length of targetString
     * @param searchString a search string
     * @param searchIndex search string index
     * @param searchLength length of search string
     * @return  true if <code>searchString</code> matches
     *      target(<code>targetString.substring(targetIndex+1)</code>).
     */
    private static boolean matchSqlWildcardString(
            String targetString, int targetIndex, int targetLength,
            String searchString, int searchIndex, int searchLength) {
        while (true) {
            if (searchIndex == searchLength) {
                return (targetIndex == targetLength);
            }
            char searchChar = searchString.charAt(searchIndex++);
            switch (searchChar) {
            case '_':
                if (targetIndex++ == targetLength) {
                    return false;
                }
                break;
            // Each '%' retries the rest of the pattern at every remaining position, as in the '*'
            // case.
            case '%':
                if (searchIndex == searchLength) {
                    return true;
                }
                for (int remainLength = targetLength; targetIndex <= remainLength; targetIndex++) {
                    if (matchSqlWildcardString(targetString, targetIndex, remainLength,
                            searchString, searchIndex, searchLength)) {
                        return true;
                    }
                }
                return false;
            case '\\':
                if (searchIndex == searchLength) {
                    return false;
                }
                if (targetIndex == targetLength) {
                    return false;
                }
                if (searchString.charAt(searchIndex++) != targetString.charAt(targetIndex++)) {
                    return false;
                }
                break;
            default:
                if (targetIndex == targetLength) {
                    return false;
                } else if (searchChar != targetString.charAt(targetIndex++)) {
                    return false;
                }
                break;
            }
        }
    }

    /**
     * <p>
     * Returns true if two CharSequence values are subsequences that 
     *  are equivalent(content is same). CharSequence(text with 
     * the position) is used considering performance.
     * <p>
     *   equalsSubseq("1234567890123", 2, "987625", 4, 2)は true
     */
    public static boolean equalsSubseq(CharSequence text1, int begIdx1, CharSequence text2, int begIdx2, int count) {
        // A range running past the end of either text gives false rather than an exception. A
        // count of 0 gives true when both start indexes are within length. For example, ("abcd",
        // 1, "xbc", 1, 2) compares "bc" with "bc" and returns true.
        if (((text1.length() < (begIdx1 + count)) || (text2.length() < (begIdx2 + count)))) {
            return false;
        }
        for (int i = count - 1; i >= 0; i--) {
            if (text1.charAt(begIdx1) != text2.charAt(begIdx2)) {
                return false;
            }
            begIdx1++;begIdx2++;
        }
        return true;
    }

    /**
     * A utility method that returns the trimmed string if it has a character, 
     * otherwise returns <code>alternate</code>.
     * @param s String
     * @param alternate String returned when <code>s</code> is null or blank
     * @return String the trimmed string if it has a character, otherwise <code>alternate</code>.
     */
    public static String getOne(String s, String alternate) {
        if (s == null) {
            return alternate;
        }
        // Whitespace-only input counts as blank and yields alternate.
        String t = s.trim();
        if (t.length() == 0) {
            return alternate;
        }
        return t;
    }

    /**
     *  compare version number
     *  "1.6" is same as "1.6.1" (only the common parts are compared),
     *  "13" is same as 13.0.0",
     *  "13.3" is newer than "13.0.8.1",
     *  @return -1 (old_version < new_version),  1 (old_version > new_version), 0 (equals) 
     */
    public static int compareVersionNumber(String old_version, String new_version) {
        return compareVersionNumber(old_version, new_version, ".");
    }

    /**
     *  compare version number
     *  e.g. "1.6" is same as "1.6.1" (only the common parts are compared),
     *       "13" is same as 13.0.0",
     *       "13.3" is newer than "13.0.8.1"
     *  @return -1 (old_version < new_version),  1 (old_version > new_version), 0 (equals) 
     */
    public static int compareVersionNumber(String old_version, String new_version, String delimeter) {
        String[] old_verary = StringUtil.separateToArrayWithTrim(old_version, delimeter);
        String[] new_verary = StringUtil.separateToArrayWithTrim(new_version, delimeter);
        int minlen = Math.min(old_verary.length, new_verary.length);
        for (int i = 0; i < minlen; i++) {
            int old_v = StringUtil.toInt(old_verary[i], 0);
            int new_v = StringUtil.toInt(new_verary[i], 0);
            if (old_v < new_v) {
                return -1;
            }
            if (old_v > new_v) {
                return 1;
            }
        }
        // Both branches return 0, so a difference in the number of parts never changes the result.
        if (old_verary.length == new_verary.length) {
            return 0; // equals
        }
        return 0;
    }

    // 000000000001
    // 00:00:00:00:00:01
    public static String formatMacAddress(String MacAddress) {
        // Colons are removed and letters uppercased before the length is forced to 12, so
        // "1a:2b:3c:4d:5e:6f" becomes "1A:2B:3C:4D:5E:6F". Longer input keeps its first 12
        // characters.
        String str = StringUtil.replace(MacAddress, ":", "");
        str = StringUtil.toUpperCase(str);
        if (str.length() < 12) {
            str = StringUtil.leftAlignment(str, '0', 12);
        } else if (str.length() > 12) {
            str = str.substring(0, 12);
        }
        StringBuffer buf = new StringBuffer(17);
        // The fixed indexes 0 to 11 require str to hold at least 12 characters here.
        buf.append(str.charAt(0));
        buf.append(str.charAt(1));
        buf.append(':');
        buf.append(str.charAt(2));
        buf.append(str.charAt(3));
        buf.append(':');
        buf.append(str.charAt(4));
        buf.append(str.charAt(5));
        buf.append(':');
        buf.append(str.charAt(6));
        buf.append(str.charAt(7));
        buf.append(':');
        buf.append(str.charAt(8));
        buf.append(str.charAt(9));
        buf.append(':');
        buf.append(str.charAt(10));
        buf.append(str.charAt(11));
        return buf.toString();
    }

    /**
     *
     * String[] ary= new String[]{"model","user","password","vendor"};
     * System.out.println(findItemStartsWithAndGetRight(ary,"user"));
     */
    public static String findItemStartsWithAndGetRight(String[] ary, String startsWithName) {
        if (ary == null) {
            return null;
        }
        // The first item with the prefix wins, and an empty prefix returns the first item whole.
        // Items must be non-null. {"model","user=bob"} with "user=" returns "bob".
        for (int i = 0; i < ary.length; i++) {
            if (ary[i].startsWith(startsWithName)) {
                return ary[i].substring(startsWithName.length());
            }
        }

        return null;
    }
    
    /**
     * 2文字コードにする場合、文字列をコード値に変身する
     * 
     * @param str　文字列
     * @return　コード値
     */
    public static String encodeTo2charcode(String str) {
        StringBuffer sb = new StringBuffer(str.length() * 2);
        for (int i = 0; i < str.length(); i++) {
            // Each character becomes two lowercase hex digits, so the output is twice the input
            // length, and "A\n" gives "410a". Characters above 0xFF are written as "00" and come
            // back as NUL after decoding.
            String s = Integer.toHexString(str.charAt(i));
            if (s.length() == 1) {
                sb.append('0');
                sb.append(s);
            } else if (s.length() == 2) {
                sb.append(s);
            } else {
                sb.append("00");
            }
        }
        return sb.toString();
    }
    
    /**
     * 16進数文字列をコードに対応する文字列に戻、変更後の文字列は戻る
     * 
     * @param code　変更前文字列
     * @return 変更後文字列
     */
    public static String decodeFrom2charcode(String code) {
        StringBuffer sb = new StringBuffer(code.length() / 2);
        // A pair that is not hex, or a lone last digit from odd-length input, is logged and
        // skipped. The result can therefore be shorter than half the input.
        for (int i = 0; i < code.length(); i += 2) {
            try {
                // hexstring to char.
                sb.append((char) Integer.parseInt(code.substring(i, i + 2), 16));
            } catch (Exception e) {
                Dump.out.error("", e);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * 文字列に隔文字を相互変更する
     * 
     * @param str　変更前文字列
     * @return 変更後文字列
     */
    public static String swapOddCharsOrder(String str) {
        StringBuffer sb = new StringBuffer(str.length());
        int len = str.length();
        // last is the highest even index. Even positions receive the even characters in reverse
        // order while odd positions stay, so "abcde" becomes "ebcda" and "abcd" becomes "cbad".
        // Applying it twice restores the input, which simpleDecode relies on. For empty input last
        // stays -1 and the loop never runs.
        int last = len -1;
        if (last % 2 == 1) {
            last--;
        }
        for (int i = 0;i < len ; i++) {
            if (i % 2 == 0) {
                sb.append(str.charAt(last - i));
            } else {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }
    
    /**
     * 簡単的に文字列を暗号する
     * 
     * @param str　変更前文字列
     * @return　変更後文字列　変更手段は、先に、文字列を評価し、以って出てきたコードを戻
     */
    public static String simpleEncode(String str) {
        // The round trip through simpleDecode holds only for characters up to 0xFF, since larger
        // ones are written as "00".
        return encodeTo2charcode(swapOddCharsOrder(str));
    }
    
    /**
     * 簡単的に文字列を復号する
     * 変更手段は、先に、文字列に評価し、以って出てきたコードをコードから
     * 元字列を戻
     * 
     * @param str　変更前文字列
     * @return　変更後文字列
     */
    public static String simpleDecode(String str) {
        return swapOddCharsOrder(decodeFrom2charcode(str));
    }
    
    
    
    /**
     * pairArrayの対が逆にすることもあります。
     * <code>2 pairArray
     * const char pair1=':';
     * const char pair2=',';</code>
     * 
     * @param str 検索する、対応する文字列
     * @param pair1 文字列を検索する区切り子１
     * @param pair2 文字列を検索する区切り子２
     * @return 検索された多次元配列<code>String[][] array={{pair1,pair2}...};</code>
     */
    public static String[][] toPairArray(String str, char pair1, char pair2) {
        // Each key runs from after the previous pair2 to the next pair1, and each value from there
        // to the next pair2 or the end. Trailing text with no pair1 is dropped. "a:1,b:2" with ':'
        // and ',' gives {{"a","1"},{"b","2"}}.
        int pair1Pos = 0;
        int start = 0;
        List list = new ArrayList();
        while (true) {
            String[] value = new String[2];
            pair1Pos = str.indexOf(pair1, start);
            if (pair1Pos < 0) {
                break;
            } else {
                int pair2Pos = str.indexOf(pair2, pair1Pos + 1);
                if (pair2Pos < 0) {
                    value[0] = str.substring(start, pair1Pos);
                    value[1] = str.substring(pair1Pos + 1);
                    list.add(value);
                    break;
                } else {
                    value[0] = str.substring(start, pair1Pos);
                    value[1] = str.substring(pair1Pos + 1, pair2Pos);
                    list.add(value);
                    start = pair2Pos + 1;
                }
            }
        }
        String[][] result = new String[list.size()][];
        list.toArray(result);
        return result;
    }
    
    /**
     * 
     * @param str 　検索する対応文字列<code>(user=aaa;password=aaa)</code>
     * @param key　対応文字列の中のキー<code>(user)</code>
     * @return 対応文字列の中の値<code>(aaa)</code>
     */
    public static String getValueByKey(String str, String key) {        
        return getValueByKey(str, key,'=',';');        
    }

    /**
     * 対応文字列の中の値をkeyにより、検索する文字列を返す
     * 
     * @param str 　検索する対応文字列<code>(user=aaa;password=aaa)</code>
     * @param key　対応文字列の中のキー<code>(user)</code>
     * @param KeyValueDelim<code>'='</code>
     * @param ItemDelim<code>';'</code>
     * @return 対応文字列の中の値<code>(aaa)</code>
     */
    public static String getValueByKey(String str, String key , char KeyValueDelim, char ItemDelim) {
        int keyLength = key.length();
        // The string must hold at least the key and one delimiter to contain a match.
        if (str.length() < keyLength + 1) return null;    //not found key=xxx;
        
            // The head is checked first. The later search starts at index 1, so a key at index 0
            // that is not followed by the delimiter is not revisited.
            if (str.startsWith(key)) {
                // (word at string head == key) and (next char == "=")
                if (str.charAt(keyLength) == KeyValueDelim) {
                    int valueStart = keyLength + 1;
                    int valueEnd = str.indexOf(ItemDelim, valueStart);
                    if (valueEnd < 0) {
                        return str.substring(valueStart);    //value at string end
                    } else {
                        return str.substring(valueStart, valueEnd);
                    }
                }
            }
            // keyValueSep=='='
            // str = "P1=123;P2=P1=456"
            int startPos = 1;
            while (true) {
                // A value runs only to the next item delimiter, so nested key delimiters stay in
                // it. "P1=123;P2=P1=456" with key "P2" gives "P1=456".
                int pos = str.indexOf(key, startPos);
                if (pos < 0) {
                    return null;
                }
                // This guards the charAt below when the key ends the string.
                if (str.length() < pos + keyLength + 1) return null; //key="PE", str="a;b;PE"
                if (str.charAt(pos - 1) == ItemDelim && str.charAt(pos + keyLength) == KeyValueDelim) {
                    int valueStart = pos + keyLength + 1;
                    int valueEnd = str.indexOf(ItemDelim, valueStart);
                    if (valueEnd < 0) {
                        return str.substring(valueStart);    //value at string end
                    } else {
                        return str.substring(valueStart, valueEnd);
                    }
                }
                // Skips past the key and one more character before searching again.
                startPos = pos + keyLength + 1;
            }
    }


    public static void main(String[] args) {

    }
}
