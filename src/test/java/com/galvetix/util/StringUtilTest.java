/*
 * Tests StringUtil and StringUtilEx text helpers. The cases are splitting with trimming, escapes
 * and quotes; number parsing with defaults; joining; wildcard and SQL LIKE matching; key-value
 * lookup; version comparison; and tab-separated text parsing. Each assertion pairs an input with
 * its exact output, so cases such as empty fields, trailing delimiters and bad quotes are fixed
 * here.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class StringUtilTest {

    @Test
    public void splitParseAndJoinALine() {
        // Fields are trimmed but empty ones stay, so ,, gives an empty string.
        String[] f = StringUtil.separateToArrayWithTrim(" a , b ,,c ", ',');
        assertArrayEquals(new String[] {"a", "b", "", "c"}, f);
        assertArrayEquals(new String[] {"a", "b", "c"}, StringUtil.separateToArrayWithTrimAndExcludeEmpty(" a , b ,,c ", ','));
        // A multi-character delimiter, and a trailing one yields an empty last field.
        assertArrayEquals(new String[] {"x", "y", ""}, StringUtil.separateToArray("x::y::", "::"));
        assertEquals("a|b||c", StringUtil.join(f, "|"));
        // The char-delimiter overload skips fields that are not numbers. The overload with a
        // default puts -1 where the field is empty.
        assertArrayEquals(new int[] {1, 3}, StringUtil.separateToIntArray("1, x ,3", ','));
        assertArrayEquals(new int[] {1, -1, 3}, StringUtil.separateToIntArray("1,,3", ",", -1));
        assertEquals(-42, StringUtil.parseInt("-42"));
        // Digits are read from index 2 up to the first non-digit, giving 12.
        assertEquals(12, StringUtil.parseIntAsLongAsDigit("ab12cd", 2));
        assertEquals(7, StringUtil.toInt("4x", 7));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the default 7 comes back.
        assertEquals(7, StringUtil.toInt("3000000000", 7));                      // out of int range
        // The lowest int parses even though its absolute value does not fit in an int.
        assertEquals(Integer.MIN_VALUE, StringUtil.parseInt("-2147483648"));
        try {
            StringUtil.parseLong("4x");
            fail();
        } catch (NumberFormatException expected) {
        }
        assertEquals(",b", StringUtil.joinWithConvertingNullToEmptyString(new String[] {null, "b"}, ","));
    }

    @Test
    public void escapeRoundTripsAndEscapedSplitKeepsDelimiters() {
        String src = "a,b\\c\nd\te";
        String esc = StringUtil.escape(src);
        // Comma, backslash, newline and tab each become a backslash pair.
        assertEquals("a\\,b\\\\c\\nd\\te", esc);
        assertEquals(src, StringUtil.unescape(esc));
        assertArrayEquals(new String[] {"a,b", "c\\d", "x"},
                StringUtil.separateToArrayWithEscape("a\\,b, c\\\\d ,,x", ',', true, true));
        assertEquals("a\\\\b\\,c", StringUtil.escapeComma("a\\b,c"));
    }

    @Test
    public void separatedListsAndEnclosedParts() {
        assertTrue(StringUtil.containsInSeparated("aiu,eo,ka", "eo", ','));
        // Only whole items match: eok contains eo but is not equal to it.
        assertFalse(StringUtil.containsInSeparated("aiu,eok", "eo", ','));
        assertTrue(StringUtil.containsInSeparatedAndTrim("x , ab ,y", "ab", ','));
        // A single item without a separator is still trimmed and matched.
        assertTrue(StringUtil.containsInSeparatedAndTrim("ab ", "ab", ','));
        assertFalse(StringUtil.containsInSeparatedAndTrim("abc ,d", "ab", ','));
        List parts = StringUtil.separateEnclosedString("x(a)(b)", "(", ")");
        // Each part starts with the opening mark and drops the closing one. Only the first two
        // parts are checked.
        assertEquals(Arrays.asList("(a", "(b"), parts.subList(0, 2));
    }

    @Test
    public void wildcardsMatchToTheEndOfTheTarget() {
        assertTrue(StringUtil.matchWildCard("a*c", "abbc"));
        // The pattern must cover the whole target, so the d after c makes it fail.
        assertFalse(StringUtil.matchWildCard("a*c", "abcd"));
        // An escaped x is a literal x, * spans any run and ? exactly one char.
        assertTrue(StringUtilEx.matchWildcardString("report-7.txt", "re*-?.t\\xt"));
        // A trailing ? needs one more char, while * may match none, so a?* still matches ab.
        assertFalse(StringUtilEx.matchWildcardString("ab", "ab?"));
        assertTrue(StringUtilEx.matchWildcardString("ab", "a?*"));
        assertTrue(StringUtilEx.matchWildcardString("a", "a**"));
        assertFalse(StringUtilEx.matchWildcardString("a", "b*"));
        // In SQL mode _ is one char, % any run, and an escaped _ a literal underscore.
        assertTrue(StringUtilEx.matchSqlWildcardString("a_b%", "a\\_%"));
        assertFalse(StringUtilEx.matchSqlWildcardString("ab", "ab_"));
        assertTrue(StringUtilEx.matchSqlWildcardString("ab", "a_%"));
        // %% matches the empty string.
        assertTrue(StringUtilEx.matchSqlWildcardString("", "%%"));
    }

    @Test
    public void keyValuesVersionsAndColumns() throws Exception {
        // Keys match whole names, so AP1 is not taken for P1.
        assertEquals("y", StringUtilEx.getValueByKey("AP1=x;P1=y", "P1"));
        // The value runs from the = after the key to the next ;, so it may contain =.
        assertEquals("P1=456", StringUtilEx.getValueByKey("P1=123;P2=P1=456", "P2"));
        // A key without = has no value and gives null.
        assertNull(StringUtilEx.getValueByKey("a=1;b", "b"));
        // Parts compare as numbers one by one, and 0 < 3 in the second part decides.
        assertEquals(-1, StringUtilEx.compareVersionNumber("13.0.8.1", "13.3"));
        // 10 > 9 as numbers, though not as text.
        assertEquals(1, StringUtilEx.compareVersionNumber("1.10", "1.9"));
        // Only the parts present in both are compared, so the extra .1 does not count.
        assertEquals(0, StringUtilEx.compareVersionNumber("1.6", "1.6.1"));
        String[] parts = {"a&b=c", "d e", "\u00e4"};
        // joinEscape escapes the parts so that separateEscape restores each one exactly, including
        // &, = and spaces.
        assertArrayEquals(parts, StringUtilEx.separateEscape(StringUtilEx.joinEscape(parts, ","), ","));
        List cols = new ArrayList();
        // Double quotes protect a comma and a backslash escapes one. The trailing comma adds an
        // empty last column.
        StringUtilEx.separateByCommaAndEscape(cols, "a,\"b,c\",d\\,e,");
        assertEquals(Arrays.asList("a", "b,c", "d,e", ""), cols);
        // A quoted field may hold a newline, CRLF ends a row, and a doubled quote inside quotes
        // stands for one quote.
        String[][] rows = StringUtilEx.fromTabText(new StringReader("a\t\"b\nc\"\r\nd\t\"\"\"x\""));
        assertArrayEquals(new String[] {"a", "b\nc"}, rows[0]);
        assertArrayEquals(new String[] {"d", "\"x"}, rows[1]);
        rows = StringUtilEx.fromTabText(new StringReader("a\tb\nc\t\"\""));        // empty quoted last column
        assertArrayEquals(new String[] {"c", ""}, rows[1]);
        try {
            // A quote inside an unquoted field is a ParseException.
            StringUtilEx.fromTabText(new StringReader("a\"b"));
            fail();
        } catch (ParseException expected) {
        }
    }
}
