/*
 * Tests NetUtil URL-parameter encoding and decoding with a charset, the encoder that leaves
 * spaces, the decoder without a charset, and the URL check.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class NetUtilTest {
    @Test
    public void encodedParametersDecodeBack() {
        String s = "a b&c=\u3042/\u00e9";
        String e = NetUtil.encodeURLParam(s, "UTF-8");
        // Spaces become +, the reserved &, = and / are escaped, and each non-ASCII char becomes
        // its UTF-8 bytes.
        assertEquals("a+b%26c%3D%E3%81%82%2F%C3%A9", e);
        assertEquals(s, NetUtil.decodeParam(e, "UTF-8"));
        assertEquals("a b%26", NetUtil.encodeURLParamExceptSpace("a b&", "UTF-8"));
        assertEquals("\u00e9", NetUtil.decodeParam(NetUtil.encodeURLParam("\u00e9", "ISO-8859-1"), "ISO-8859-1"));
    }

    @Test
    public void malformedEscapesAreKeptAsTheyAre() {
        // A malformed escape is kept as text and decoding goes on, so good escapes on either side
        // still decode.
        assertEquals("A%zz", NetUtil.decodeParam("%41%zz", "UTF-8"));
        assertEquals("%zzA", NetUtil.decodeParam("%zz%41", "UTF-8"));
        // + decodes to a space and a truncated escape at the end stays as it is.
        assertEquals("x %4", NetUtil.decodeParam("x+%4", "UTF-8"));
        String plain = "abc";
        // Input with nothing to decode comes back as the same instance.
        assertSame(plain, NetUtil.decodeParam(plain, "UTF-8"));
        // the charset-less decoder maps each escape to one char and stops at a bad one
        assertEquals("A\u00e9 ", NetUtil.decodeParam("%41%E9+%zzB"));
        assertTrue(NetUtil.isCorrectURL("http://127.0.0.1:8080/x"));
        assertFalse(NetUtil.isCorrectURL("nohost"));
    }
}
