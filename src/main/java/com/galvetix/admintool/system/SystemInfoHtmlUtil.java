/*
 * Turns newline-separated status text into HTML table rows written to a JSP page. Both methods
 * skip empty lines, escape label and value text with HtmlUtil, and return how many rows they
 * wrote.
 */
package com.galvetix.admintool.system;

import com.galvetix.util.HtmlUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.system.SystemInfo;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;

public class SystemInfoHtmlUtil {

    /**
     * Each line is split at ":" into a label and a value, both trimmed. A line whose label is
     * blank prints no row and is not counted. Style strings go into the style attributes as given.
     */
    public static int writeSimpleStatusTableContents(JspWriter out, String info, String style_label, String style_main) throws IOException {
        StringTokenizer st = new StringTokenizer(info, "\n");
        int i = 0;
        while (st.hasMoreTokens()) {
            String data = st.nextToken();
            String rawLabel = StringUtil.getLeft(data, ":");
            String rawValue = data.substring(rawLabel.length() + 1);
            String label = rawLabel.trim();
            String value = rawValue.trim();
            if (label.length() != 0) {
                out.print("<tr><th style=\"");
                out.print(style_label);
                out.print("\" >");
                out.print(HtmlUtil.escape(label));
                out.print("</th><td style=\"");
                out.print(style_main);
                out.print("\" >");
                out.print(HtmlUtil.escape(value));
                out.print("</td></tr>");
                i++;
            }
        }
        return i;
    }

    /**
     * Each line is a comma-separated record of section, value, level and extra, split with escapes
     * honoured. Lines with fewer than four fields are skipped, and fields after the fourth are
     * ignored.
     */
    public static int writeStatusTableContents(JspWriter out, String info, String style_label, String style_main, String style_warn, String style_error) throws IOException {
        StringTokenizer st = new StringTokenizer(info, "\n");
        int i = 0;
        while (st.hasMoreTokens()) {
            String data = st.nextToken();
            String[] array = StringUtil.separateToArrayWithEscape(data, ',', true, false);
            if (array.length < 4) {
                continue;
            }
            String section = array[0];
            String value = array[1];
            String level = array[2];
            String extra = array[3];

            // level 2 is an error, level 1 a warning
            String myStyle;
            // Level is matched as text against String.valueOf of each constant, so a line picks
            // style_error only if its level prints exactly like STATUS_CRITICAL. Any other level,
            // such as a blank one, falls back to style_main.
            if (String.valueOf(SystemInfo.STATUS_CRITICAL).equals(level)) {
                myStyle = style_error;
            } else if (String.valueOf(SystemInfo.STATUS_WARNING).equals(level)) {
                myStyle = style_warn;
            } else {
                myStyle = style_main;
            }
            // A line with an empty section is parsed but writes no row and is not counted.
            if (section.length() != 0) {
                out.print("<tr><th style=\"");
                out.print(style_label);
                out.print("\" >");
                out.print(HtmlUtil.escape(section));
                out.print("</th><td style=\"");
                out.print(myStyle);
                // A non-empty extra is escaped and written in parentheses right after the cell
                // style, inside the style attribute.
                if (extra.length() > 0) {
                    out.print("(");
                    out.print(HtmlUtil.escape(extra));
                    out.print(")");
                }
                out.print("\" >");
                out.print(HtmlUtil.escape(value));
                out.print("</td></tr>");
                i++;
            }
        }
        return i;
    }
}
