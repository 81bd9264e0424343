package com.galvetix.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One mail to send with InternetMailSender3: sender, recipients, subject, text and attached
 * files. The MIME message is built when it is sent, so every mistake in it is reported by
 * sendMail as InternetMailException.
 */
public class InternetMail {

    String charset = "UTF-8";
    String subject = "";
    final StringBuilder text = new StringBuilder();
    String[] to;
    String from;
    /** pairs of file path and the name shown for it */
    final List<String[]> files = new ArrayList<String[]>();

    /**
     * @param charset a Java name such as "UTF8" or a MIME name such as "ISO-2022-JP"
     */
    public void setCharSet(String charset) {
        this.charset = charset;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** Appends to the text body. */
    public void addText(String text) {
        this.text.append(text);
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Attaches a file under the name displayName (the file's own name when null).
     * @throws InternetMailException the path is not a file
     */
    public void addFileDataSource(String path, String displayName) throws InternetMailException {
        File f = new File(path);
        if (!f.isFile()) {
            throw new InternetMailException("Not a file: " + path);
        }
        files.add(new String[] { path, displayName == null ? f.getName() : displayName });
    }
}
