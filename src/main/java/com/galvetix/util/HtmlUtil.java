/*
 * Escapes HTML special characters one char at a time into a StringBuilder.
 */
package com.galvetix.util;

public class HtmlUtil {
    /**
     * Escapes & < > " ' so the result fits both text and attribute values; null gives "".
     */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        // The extra 16 chars leave room for a few entities before the builder must grow. For
        // example, "a<b" becomes "a&lt;b", two chars longer.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The apostrophe gets the numeric reference &#39;.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
