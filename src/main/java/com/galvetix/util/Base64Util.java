/*
 * Decodes Base64 with the JDK MIME decoder, which ignores line breaks and other non-alphabet
 * characters.
 */
package com.galvetix.util;

import java.util.Base64;

public class Base64Util {
    public byte[] decode(String s) {
        return Base64.getMimeDecoder().decode(s);
    }
}
