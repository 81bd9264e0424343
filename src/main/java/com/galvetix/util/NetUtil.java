/*
 * Percent-encodes and decodes URL parameter values and checks URL syntax. Both encoders pass the
 * characters in the static set through unchanged. They convert every other character to bytes in
 * the requested charset through an OutputStreamWriter over a byte buffer, then write each byte as
 * '%' plus two uppercase hex digits. The decoders turn '+' into a space and '%XX' into bytes: one
 * overload maps them to chars one per byte, and the other decodes them with a charset.
 */
package com.galvetix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;

public class NetUtil {

    /**
     * ASCII letters, digits, space and - _ . * are the only characters written as themselves;
     * BitSet.get is false past the set bits, so every char above 255 is encoded.
     */
    static BitSet dontNeedEncoding = new BitSet(256);
    /**
     * This is 32; subtracting it turns the lowercase hex letters from Character.forDigit into
     * 'A'-'F'.
     */
    static final int caseDiff = ('a' - 'A');
    static {
        for (int i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (int i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' ');
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }

    /**
     * Spaces become '+' and other characters outside the set become escaped bytes of their
     * encoding in enc, so with "UTF-8", "a b/é" gives "a+b%2F%C3%A9". A null, empty or unsupported
     * enc uses the platform default charset.
     */
    public static String encodeURLParam(String s, String enc) {
        StringBuilder out = new StringBuilder(s.length());
        ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
        OutputStreamWriter writer;
        try {
            if (enc == null
             || enc.length() == 0) {
                writer = new OutputStreamWriter(buf);
            } else {
                writer = new OutputStreamWriter(buf, enc);
            }
        } catch (UnsupportedEncodingException e) {
            writer = new OutputStreamWriter(buf);
        }
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                }
                out.append((char)c);
            } else {
                try {
                    // flush pushes the encoded bytes into buf before they are read back; if
                    // writing fails the character is dropped and buf is cleared so no partial
                    // bytes reach the next one.
                    writer.write(c);
                    writer.flush();
                } catch(IOException e) {
                    buf.reset();
                    continue;
                }
                byte[] ba = buf.toByteArray();
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    // High nibble first: byte 0xC3 gives 'c', raised to 'C'; the & 0xF drops the
                    // sign bits that >> copies in from a negative byte.
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                }
                buf.reset();
            }
        }

        return out.toString();
    }

    /**
     * Same as encodeURLParam except that a space stays a literal space rather than '+'.
     */
    public static String encodeURLParamExceptSpace(String s, String enc) {
        StringBuilder out = new StringBuilder(s.length());
        ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
        OutputStreamWriter writer;
        try {
            if (enc == null
             || enc.length() == 0) {
                writer = new OutputStreamWriter(buf);
            } else {
                writer = new OutputStreamWriter(buf, enc);
            }
        } catch (UnsupportedEncodingException e) {
            writer = new OutputStreamWriter(buf);
        }
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (dontNeedEncoding.get(c)) {
                out.append((char)c);
            } else {
                try {
                    writer.write(c);
                    writer.flush();
                } catch(IOException e) {
                    buf.reset();
                    continue;
                }
                byte[] ba = buf.toByteArray();
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                }
                buf.reset();
            }
        }

        return out.toString();
    }

    /**
     * Maps each '%XX' to the single char with code XX, with no charset step, so "%C3%A9" yields
     * two chars, U+00C3 and U+00A9; '+' becomes a space.
     */
    public static String decodeParam(String s) {
        StringBuilder sb = new StringBuilder(s.length() * 3 / 2);
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch == '%') {
                // Fewer than two chars after '%' means only the text before it is returned, so
                // "a%4" gives "a".
                if (i + 2 >= len) {
                    return sb.toString();
                }
                String hex = s.substring(i + 1, i + 3);
                try {
                    sb.append((char)Integer.parseInt(hex, 16));
                } catch (NumberFormatException e) {
                    // A non-hex pair is logged and the text decoded so far is returned, dropping
                    // the rest.
                    Dump.out.error("", e);
                    return sb.toString();
                }
                i += 2;
            } else if (ch == '+') {
                sb.append(' ');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Groups each run of consecutive escapes into bytes and decodes them together in charsetEnc,
     * so multi-byte characters survive: with "UTF-8", "%C3%A9x" gives "éx". Returns s itself when
     * it has no '+' or '%'.
     */
    public static String decodeParam(String s, String charsetEnc) {
        boolean needToChange = false;
        int numChars = s.length();
        StringBuilder sb = new StringBuilder(numChars > 500 ? numChars / 2 : numChars);
        int i = 0;
        byte[] bytes = null;

        char c;
        while (i < numChars) {
            c = s.charAt(i);
            switch (c) {
                case '+':
                    sb.append(' ');
                    i++;
                    needToChange = true;
                    break;
                case '%':
                    try {
                        if (bytes == null)
                            bytes = new byte[(numChars - i) / 3];
                        int pos = 0;
                        // For "%C3%A9x" this stores 0xC3 and 0xA9, leaving pos at 2 and i on 'x'.
                        while (((i + 2) < numChars) && (c == '%')) {
                            try {
                                bytes[pos] = (byte)Integer.parseInt(s.substring(i + 1,i + 3), 16);
                            } catch (NumberFormatException e) {
                                break; // the bytes decoded so far are kept, the escape below
                            }
                            pos++;
                            i += 3;
                            if (i < numChars)
                                c = s.charAt(i);
                        }
                        if (pos == 0) {
                            // a trailing '%' without two following characters, or a malformed
                            // escape, is kept as is
                            sb.append(c);
                            i++;
                            break;
                        }
                        try {
                            if ("UTF-8".equals(charsetEnc)) {
                                sb.append(new String(bytes, 0, pos, "UTF-8"));
                            } else {
                                sb.append(new String(bytes, 0, pos, charsetEnc));
                            }
                        } catch (Exception ex) {
                            sb.append(new String(bytes, 0, pos));
                        }
                    } catch (NumberFormatException e) {
                        // a malformed escape is kept as is
                        sb.append(c);
                        i++;
                    }
                    needToChange = true;
                    break;

                default:
                    sb.append(c);
                    i++;
                    break;
            }
        }

        return (needToChange ? sb.toString() : s);
    }

    /**
     * True when java.net.URL parses the string, which needs a protocol it has a handler for;
     * nothing is fetched.
     */
    public static boolean isCorrectURL(String url) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }
}
