package com.galvetix.admintool.email;

import com.galvetix.util.StringUtil;

import java.io.File;

public class Email {

    public long id = 0;
    public short status = 0;
    public final long time;
    public long lastTimeSend = 0;
    public String to;
    public final String from;
    public final String subject;
    public final String body;
    public final EmailAttachedFile[] attached;

    public ResultHandler rh = null;

    public Email(long id, String to, String from, String subject, String body,
            EmailAttachedFile[] attached, long time, ResultHandler rh) {
        this.id = id;
        this.to = to;
        this.from = from;
        this.subject = subject;
        this.body = body;
        this.attached = attached;
        this.time = time;
        this.rh = rh;
    }
    /**
     * Builds an Email from a stored record. Fields 0 to 7 are id, status, lastTimeSend, time,
     * from, to, subject and body, so fields needs at least 8 entries. After them come pairs of
     * attachment name and file name, with the file resolved under dirOfFile.
     */
    public Email(String[] fields, File dirOfFile) {
        id = StringUtil.parseLongAsLongAsDigit(fields[0], 0);
        status = StringUtil.toShort(fields[1], (short) 0);
        lastTimeSend = StringUtil.parseLongAsLongAsDigit(fields[2], 0);
        time = StringUtil.parseLongAsLongAsDigit(fields[3], 0);
        // separateToArrayWithEscape has already unescaped the fields
        from = fields[4];
        to = fields[5];
        subject = fields[6];
        body = fields[7];
        rh = null;
        // An odd trailing field is ignored. For example, 11 fields give (11 - 8) / 2 = 1
        // attachment.
        int numAf = (fields.length - 8) / 2;
        if (numAf > 0) {
            attached = new EmailAttachedFile[numAf];
            for (int i = 0; i < numAf; i++) {
                attached[i] = new EmailAttachedFile();
                attached[i].filename_attache = fields[(i * 2) + 8];
                attached[i].file = new File(dirOfFile, fields[(i * 2) + 8 + 1]);
            }
        } else {
            // With no attachments, attached stays null rather than an empty array.
            attached = null;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("Email:");
        sb.append("id=").append(id);
        sb.append(",status=").append(status);
        sb.append(",time=").append(time);
        sb.append(",subject=").append(subject);
        sb.append(",to=").append(to);
        sb.append(",body=").append(body);
        return sb.toString();
    }

    public interface ResultHandler {

        public void done(short status, Exception ex);
    }
}
