/*
 * Writes a byte array to a servlet response as a file download.
 */
package com.galvetix.util;

import java.io.IOException;
import java.io.OutputStream;
import javax.servlet.http.HttpServletResponse;

public class HttpUtil {
    /**
     * Sends data as an attachment named fileName.
     */
    public static void downloaded(HttpServletResponse response, byte[] data, String fileName, String contentType)
            throws IOException {
        response.setContentType(contentType);
        // fileName is put between double quotes unchanged, so any quote or non-ASCII character in
        // it reaches the header as is.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        response.setContentLength(data.length);
        OutputStream out = response.getOutputStream();
        out.write(data);
        // The stream is flushed but not closed here.
        out.flush();
    }
}
