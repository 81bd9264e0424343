/*
 * Maps a fixed set of string keys to string values held in a parallel array, without a hash table.
 * Keys must be sorted by String.hashCode with initializeKeys before reaching the constructor.
 * getIndex then binary-searches on the hash and checks equals within the run of equal hashes.
 * Every read and write goes through getIndex, so keys outside the set are ignored on set and read
 * as absent. load parses java.util.Properties-style ISO-8859-1 text, unescapes it and stores it
 * through setProperty; store escapes and writes back each key that has a value.
 */
package com.galvetix.lite;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * FixedProp <br>
 * <br>
 * hash 値でソート済みの key[] の String 配列を二分探索して値を引く、
 * キーが固定されたプロパティ。内部に HashTable を使用しない。
 */
public class FixedProp {

    /**
     * The key array is shared with the caller and with every clone; val[i] holds the value for
     * key[i], and null means no value.
     */
    public final String key[];
    public final String val[];

    /**
     * Create Property. <br>
     * key[]のString配列は initializeKeys でソート済みであること。
     * @param keysort_table
     */
    public FixedProp(String keysort_table[]) {
        // The array is kept as given; keys not sorted by initializeKeys can make getIndex miss
        // entries.
        this.key = keysort_table;
        val = new String[key.length];
    }

    public static String[] initializeKeys(String[] key) {
        // Sorts the given array in place by hash alone and returns the same array; a null key
        // throws NullPointerException.
        Arrays.sort(key, new HashCodeComparator());
        return key;
    }

    /**
     * Find key index.
     * @param s
     * @return Hash(key名)で探索 key名が存在しなければ-1;
     */
    public int getIndex(String s) {
        // An empty key table gives rbound -1, so the loop is skipped and -1 is returned; a null s
        // throws at hashCode.
        int rbound = key.length - 1;
        int rbottom = 0;
        int hash = s.hashCode();
        while (rbound >= rbottom) {
            // Once the window is one slot, that slot alone decides, since every slot outside the
            // window has a different hash.
            if (rbound == rbottom) {
                if (hash == key[rbottom].hashCode() && s.equals(key[rbottom])) {
                    return rbottom;
                } else {
                    return -1;
                }
            } else {
                // 二分割値
                int center = (rbound + rbottom) / 2;
                // Example: hashes [3,7,7,9] searched for 7 give center (3 + 0) / 2 = 1, which
                // matches; the back scan stops at slot 0 (hash 3), and the forward scan tries
                // slots 1 and 2.
                String centerKey = key[center];
                int centerHash = centerKey.hashCode();
                if (centerHash == hash) {
                    // 探索ウィンドウをずらしてHash値がまだ一致するのなら一致を探す
                    // 同じhash値のkey検索: equal hashes keep their input order, so scan the whole run.
                    while (center > rbottom && key[center - 1].hashCode() == hash) {
                        // The back scan stops at rbottom, since slots below it were excluded for
                        // having smaller hashes.
                        center--;
                    }
                    for (; center <= rbound && key[center].hashCode() == hash; center++) {
                        if (s.equals(key[center])) {
                            return center;
                        }
                    }
                    // No slot outside this run can hold the same hash, so failing to match within
                    // it means s is absent.
                    return -1;
                } else if (hash < centerHash) {
                    // Hashes compare as signed ints, the same order HashCodeComparator sorts by,
                    // so negative hashes sit at the front.
                    rbound = center - 1;
                } else {
                    rbottom = center + 1;
                }

            }
        }
        return -1;
    }

    public Object clone() {
        // The copy shares the key array but gets its own value array, so setProperty on one leaves
        // the other unchanged.
        FixedProp ret = new FixedProp(key);
        System.arraycopy(val, 0, ret.val, 0, val.length);
        return ret;
    }

    public void clear() {
        for (int i = 0; i < val.length; i++) {
            val[i] = null;
        }
    }

    public String setProperty(String key, String value) {
        // Returns the previous value; an unknown key changes nothing and also returns null, the
        // same as a known key that had no value.
        int pos = getIndex(key);
        if (pos >= 0) {
            String ret = val[pos];
            val[pos] = value;
            return ret;
        }
        return null;
    }

    public String getProperty(String key) {
        int pos = getIndex(key);
        if (pos >= 0) {
            return this.val[pos];
        }
        return null;
    }

    public String getProperty(String key, String defaultString) {
        // defaultString is used only for keys outside the set; a known key with no value still
        // returns null.
        int pos = getIndex(key);
        if (pos >= 0) {
            return this.val[pos];
        }
        return defaultString;
    }

    public String toString() {
        // Each entry shows its key's hash in parentheses, e.g. key "a" with value "x" prints
        // a(97)=x; and a missing value prints null.
        StringBuilder ret = new StringBuilder(key.length * 12);
        ret.append("{");
        for (int i = 0; i < key.length; i++) {
            ret.append(key[i]);
            ret.append("(" + key[i].hashCode() + ")");
            ret.append("=");
            ret.append(val[i]);
            ret.append(";");
        }
        ret.append("}");
        return ret.toString();
    }

    // ---------------------------------------------------------------
    // java.util.Properties back port.
    // ---------------------------------------------------------------
    private static final String kvs = "=: \t\r\n\f";
    /**
     * kvs lists the characters that end a key, skvs the separators of which one is skipped after
     * whitespace, ssc the characters saveConvert escapes with a backslash, and wsc the whitespace
     * set.
     */
    private static final String skvs = "=:";
    private static final String ssc = "=: \t\r\n\f#!"; // saveConvert
    private static final String wsc = " \t\r\n\f"; // white space

    /** 解析した key/value 群をテーブルにセットする */
    public synchronized void load(InputStream inStream) throws IOException {
        // "8859_1" is Java's alias for ISO-8859-1, so text outside Latin-1 must arrive as
        // backslash-u escapes; the stream is read to its end but not closed.
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "8859_1"));
        while (true) {
            // Get next line
            String line = in.readLine();
            if (line == null) {
                return;
            }

            if (line.length() > 0) {
                // Skip comment lines
                char lastChar = line.charAt(0);
                // Only a # or ! in the first column marks a comment; one after leading whitespace
                // becomes part of a key.
                if ((lastChar == '#') || (lastChar == '!')) {
                    continue;
                }

                // Continue lines that end in slashes
                while (continueLine(line)) {
                    String nextLine = in.readLine();
                    // A continuation at the end of input joins an empty line, which just drops the
                    // trailing backslash.
                    if (nextLine == null) {
                        nextLine = "";
                    }
                    // Skip leading whitespace of the continuation line
                    int startIndex = 0;
                    for (; startIndex < nextLine.length(); startIndex++) {
                        if (wsc.indexOf(nextLine.charAt(startIndex)) == -1) {
                            break;
                        }
                    }
                    nextLine = nextLine.substring(startIndex, nextLine.length());
                    // Drops the joining backslash and appends the next line without its indent, so
                    // a=1\ followed by "   2" becomes a=12; the while re-checks the joined line,
                    // so a chain of continued lines is merged.
                    line = new String(line.substring(0, line.length() - 1) + nextLine);
                }

                // Find start of key
                int len = line.length();
                int keyStart = 0;
                for (; keyStart < len; keyStart++) {
                    if (wsc.indexOf(line.charAt(keyStart)) == -1) {
                        break;
                    }
                }

                // Blank lines are ignored
                if (keyStart == len) {
                    continue;
                }

                // Find separation between key and value
                int sepEnd = keyStart;
                for (; sepEnd < len; sepEnd++) {
                    char sepChar = line.charAt(sepEnd);
                    // A backslash skips the next character, so an escaped separator stays in the
                    // key: a\=b=c gives key a\=b, unescaped later to a=b, and value c.
                    if (sepChar == '\\') {
                        sepEnd++;
                    } else if (kvs.indexOf(sepChar) != -1) {
                        break;
                    }
                }

                // Skip over whitespace after key if any
                int valStart = sepEnd;
                // Example: k : v ends the key at the space at index 1, skips it, skips the single
                // colon and the next space, and starts the value at index 4.
                for (; valStart < len; valStart++) {
                    if (wsc.indexOf(line.charAt(valStart)) == -1) {
                        break;
                    }
                }

                // Skip over one non whitespace key value separators if any
                if (valStart < len) {
                    // Only one = or : is consumed, so k==v gives the value =v.
                    if (skvs.indexOf(line.charAt(valStart)) != -1) {
                        valStart++;
                    }
                }

                // Skip over white space after other separators if any
                for (; valStart < len; valStart++) {
                    if (wsc.indexOf(line.charAt(valStart)) == -1) {
                        break;
                    }
                }

                String key = line.substring(keyStart, sepEnd);
                // sepEnd equal to len means no separator was found, as in a line holding just
                // flag, which gets an empty value.
                String value = (sepEnd < len) ? line.substring(valStart, len) : "";

                key = loadConvert(key);
                value = loadConvert(value);
                // Keys outside the fixed set are dropped here, since setProperty ignores them; a
                // later line for the same key overwrites an earlier one.
                setProperty(key, value);
            }
        }
    }

    /**
     * 行がバックスラッシュで終わっているかを調べる
     */
    private boolean continueLine(String line) {
        int slashCount = 0;
        int index = line.length() - 1;
        while ((index >= 0) && (line.charAt(index--) == '\\')) {
            slashCount++;
        }
        // An odd run of trailing backslashes means the last one escapes the line end; an even run,
        // such as two, is a literal backslash.
        return (slashCount % 2 == 1);
    }

    /**
     * エスケープ文字列 (\\uxxxx, \\t など) を元の文字に戻す。
     */
    private String loadConvert(String theString) {
        char aChar;
        int len = theString.length();
        StringBuilder outBuffer = new StringBuilder(len + 20);

        synchronized (outBuffer) {
            outBuffer.setLength(0);
            for (int x = 0; x < len;) {
                aChar = theString.charAt(x++);
                if (aChar == '\\') {
                    // A backslash at the very end, or a backslash-u with fewer than four
                    // characters after it, reads past the string and throws
                    // StringIndexOutOfBoundsException from charAt.
                    aChar = theString.charAt(x++);
                    if (aChar == 'u') {
                        // Read the xxxx
                        int value = 0;
                        for (int i = 0; i < 4; i++) {
                            aChar = theString.charAt(x++);
                            switch (aChar) {
                                case '0':
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    // Each hex digit shifts the total left four bits; digits
                                    // 0,0,4,1 give ((0*16+0)*16+4)*16+1 = 65.
                                    value = (value << 4) + aChar - '0';
                                    break;

                                case 'a':
                                case 'b':
                                case 'c':
                                case 'd':
                                case 'e':
                                case 'f':
                                    value = (value << 4) + 10 + aChar - 'a';
                                    break;

                                case 'A':
                                case 'B':
                                case 'C':
                                case 'D':
                                case 'E':
                                case 'F':
                                    value = (value << 4) + 10 + aChar - 'A';
                                    break;

                                default:
                                    throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                            }

                        }
                        outBuffer.append((char) value);
                    } else {
                        // Escapes other than t, r, n and f yield the character itself, so an
                        // escaped =, :, space or backslash loads as that character.
                        if (aChar == 't') {
                            aChar = '\t';
                        } else if (aChar == 'r') {
                            aChar = '\r';
                        } else if (aChar == 'n') {
                            aChar = '\n';
                        } else if (aChar == 'f') {
                            aChar = '\f';
                        }
                        outBuffer.append(aChar);
                    }
                } else {
                    outBuffer.append(aChar);
                }
            }
            return outBuffer.toString();
        }
    }

    /**
     * 特殊文字と ASCII 範囲外の文字をエスケープする。
     */
    private String saveConvert(String theString, boolean escapeSpace) {
        int len = theString.length();
        StringBuilder outBuffer = new StringBuilder(len + 20);

        synchronized (outBuffer) {
            outBuffer.setLength(0);
            for (int x = 0; x < len; x++) {
                char aChar = theString.charAt(x);
                switch (aChar) {
                    case ' ':
                        // Keys pass escapeSpace true and get every space escaped; values get only
                        // a leading space escaped, which load would otherwise skip as whitespace
                        // before the value.
                        if (x == 0 || escapeSpace) {
                            outBuffer.append('\\');
                        }
                        outBuffer.append(' ');
                        break;
                    case '\\':
                        outBuffer.append('\\');
                        outBuffer.append('\\');
                        break;
                    case '\t':
                        outBuffer.append('\\');
                        outBuffer.append('t');
                        break;
                    case '\n':
                        outBuffer.append('\\');
                        outBuffer.append('n');
                        break;
                    case '\r':
                        outBuffer.append('\\');
                        outBuffer.append('r');
                        break;
                    case '\f':
                        outBuffer.append('\\');
                        outBuffer.append('f');
                        break;
                    default:
                        // Characters outside printable ASCII are written as backslash-u and four
                        // uppercase hex digits; e.g. 0xE9 gives nibbles 0, 0, E, 9.
                        if ((aChar < 0x0020) || (aChar > 0x007e)) {
                            outBuffer.append('\\');
                            outBuffer.append('u');
                            outBuffer.append(toHex((aChar >> 12) & 0xF));
                            outBuffer.append(toHex((aChar >> 8) & 0xF));
                            outBuffer.append(toHex((aChar >> 4) & 0xF));
                            outBuffer.append(toHex(aChar & 0xF));
                        } else {
                            // Only =, :, # and ! can reach this test, since space and the control
                            // characters were handled above; escaping # and ! keeps a key from
                            // reading back as a comment.
                            if (ssc.indexOf(aChar) != -1) {
                                outBuffer.append('\\');
                            }
                            outBuffer.append(aChar);
                        }
                }
            }
            return outBuffer.toString();
        }
    }

    public synchronized void store(OutputStream out, String header) throws IOException {
        // Writes the header, if given, and the current Date as # lines, which load skips; flushes
        // but leaves the stream open.
        BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
        if (header != null) {
            writeln(awriter, "#" + header);
        }
        writeln(awriter, "#" + new Date().toString());
        for (int i = 0; i < key.length; i++) {
            // Keys are written in hash order. A key with no value is left out, as in
            // java.util.Properties, so load leaves it without a value again.
            if (this.val[i] == null) {
                continue;
            }
            String key = saveConvert(this.key[i], true);
            String val = saveConvert(this.val[i], false);
            writeln(awriter, key + "=" + val);
        }
        awriter.flush();
    }

    private static void writeln(BufferedWriter bw, String s) throws IOException {
        bw.write(s);
        // newLine uses the platform line separator; readLine in load accepts \n, \r and \r\n
        // alike.
        bw.newLine();
    }

    private static final char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    private static char toHex(int nibble) {
        // The mask keeps the index in 0..15 whatever the caller passes.
        return hexDigit[(nibble & 0xF)];
    }

    /**
     * ２つの引数から hashCode だけを比較する。
     */
    static class HashCodeComparator implements Comparator {
        /**
         * Compares with < and == instead of returning hash1 - hash2, which can overflow for hashes
         * of opposite sign. Distinct strings with equal hashes compare as 0, so they end up
         * adjacent and getIndex must scan that run.
         */
        public int compare(Object o1, Object o2) {
            int hash1 = o1.hashCode();
            int hash2 = o2.hashCode();
            if (hash1 < hash2) {
                return -1;
            } else if (hash1 == hash2) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
