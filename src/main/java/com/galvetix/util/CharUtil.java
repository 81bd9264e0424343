package com.galvetix.util;

public class CharUtil {
    /**
     * true when every char is an ASCII letter or digit ([0-9A-Za-z]).
     */
    public static boolean isHalfLetterOrDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
                return false;
            }
        }
        return true;
    }
}
