/*
 * Queues outgoing mail, sends it through an InternetMailSender3 built on first use, and keeps a
 * fixed-format text history of every attempt under root. postEmail and resend post events that
 * processEvent handles: it sends the mail, stamps the send time and appends a line through
 * addEmailHistory. Lines go to email_history.txt; when it reaches maxHistoryCountInFile lines,
 * rotate shifts it into numbered backups (1 is newest), dropping the highest backup and its
 * attached files once every slot is used. getList, getEmail, updateEmailHistory and
 * addEmailHistory hold the lock on email_history.lck through faccess and rely on the in-memory
 * line count and backupCount matching the files. Attachments are stored in root/files as
 * <id>_<n>.at, and history lines refer to them by that name.
 */
package com.galvetix.admintool.email;

import com.galvetix.lite.array.CharArrayUtil;
import com.galvetix.mail.InternetMail;
import com.galvetix.mail.InternetMailException;
import com.galvetix.mail.InternetMailSender3;
import com.galvetix.util.FileSafeAccess;
import com.galvetix.util.FileUtil;
import com.galvetix.util.IOUtil;
import com.galvetix.util.SimpleFileLock;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;
import com.galvetix.util.event.EventObj;
import com.galvetix.util.event.EventRunner;
import com.galvetix.util.event.EventRunnerBase;
import com.galvetix.util.event.EventThreadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class EmailQueue extends EventRunner
{
    /**
     * When true, postEmail logs each recipient list and subject.
     */
    public static boolean DEBUG = false;
    /**
     * Defaults read only by the short constructor; an instance keeps its own copies in
     * maxHistoryCountInFile and maxHistoryFileBackUp, so changing these later affects only new
     * instances.
     */
    public static int MAX_HISTORIES_IN_FILE = 1000;
    public static int BACKUP_FILES = 5;
    /**
     * Passed to setMaxQueueEvent as the event queue limit.
     */
    public static int MAX_QUEUE_SIZE = 50;
    public static int MAX_LOCK = 10000;
    /**
     * Charset used to read and write the history files; the charset field sets the charset of
     * outgoing mail instead.
     */
    public static final String HISTORY_CHARSET = "UTF8";

    public final File root;
    public final File fileNewestHistory;
    /**
     * Absolute path of email_history.txt without ".txt", used to build backup names: backup 3 is
     * strFileHistory + 3 + ".txt", i.e. email_history3.txt in root.
     */
    public final String strFileHistory;
    public final File folderAttachedFiles;
    public final File fileHistoryLock;
    public final int maxHistoryCountInFile;
    public final int maxHistoryFileBackUp;
    /**
     * Line count of email_history.txt, kept in memory so getEmailCount and getList need not read
     * the file; set by initLineCountAndId, raised by addEmailHistory and reset to 0 by rotate.
     */
    protected int currentHistoryCountInNewest = 0;
    /**
     * Number of backup files, numbered 1 to backupCount without gaps once init has renamed them;
     * rotate raises it until the last slot is used.
     */
    protected int backupCount = 0;
    protected boolean deleteFileAfterSending = true;
    protected int daysBeforeDelete = 3;
    protected final FileSafeAccess faccess;
    /**
     * Highest id handed out; seeded from the history at startup and advanced only by getId.
     */
    private long lastId = 0L;
    protected String charset = HISTORY_CHARSET;
    /**
     * Built on the first send and reused; release clears it so the next send builds a new one.
     */
    private InternetMailSender3 sender;
    private final Object senderLock = new Object();
    /**
     * Current settings, replaced as a whole by setMailServerSettings; while null, every send fails
     * with INVALID_SETTINGS.
     */
    private MailServerSettings ms;
    /**
     * Uses the static defaults for lines per file, backups and queue size.
     */
    public EmailQueue(EventThreadManager evm, FileSafeAccess faccess, File root)
    {
        this(evm, faccess, root, MAX_HISTORIES_IN_FILE, BACKUP_FILES, MAX_QUEUE_SIZE);
    }

    /**
     * Paths are set first because init reads and renames the history files through them; init(evm)
     * and setMaxQueueEvent are called only after the history state is loaded, with a new
     * EventThreadManager when evm is null.
     */
    public EmailQueue(EventThreadManager evm, FileSafeAccess faccess, File root, int historyCount, int historyFileBackup, int queueSize)
    {
        this.root = root;
        
        this.folderAttachedFiles = new File(root, "files");
        if (!this.folderAttachedFiles.isDirectory()) {
            this.folderAttachedFiles.mkdirs();
        }

        this.fileNewestHistory = new File(root, "email_history.txt");
        this.fileHistoryLock = new File(root, "email_history.lck");

        String spath = this.fileNewestHistory.getAbsolutePath();
        this.strFileHistory = spath.substring(0, spath.length() - 4);
        this.maxHistoryCountInFile = historyCount;
        this.maxHistoryFileBackUp = historyFileBackup;
        this.faccess = faccess;
        init();
        if (evm == null) {
            evm = new EventThreadManager();
        }
        init(evm);
        setMaxQueueEvent(queueSize);
    }
    
    /**
     * Reads ms once into a local so a concurrent setMailServerSettings cannot swap it between the
     * null check and the read; false while no settings were ever set.
     */
    public boolean isSettingsEnabled() {
        MailServerSettings ms = this.ms;
        if (ms != null) {
            return ms.enabled;
        }
        return false;
    }

    public void setMailServerSettings(boolean mail_enabled, String smtphost, int smtpport, 
                                      String pop3host, int pop3port, 
                                      String user, String password, boolean smtp_auth, boolean ssl,
                                      String defaultFrom) {
        // Sets the new settings before dropping the current sender, so the next send builds one
        // from them.
        ms = new MailServerSettings(mail_enabled, smtphost, smtpport, pop3host, pop3port, user, password, smtp_auth, ssl,
                                    defaultFrom);
        release();
    }

    public void setDeleteAfterSending(boolean deleteFileAfterSending) {
        this.deleteFileAfterSending = deleteFileAfterSending;
    }

    /**
     * Parses the first line of f, its oldest entry since history lines are appended; returns null
     * when f is empty or cannot be read.
     */
    public Email getOldestEmail(File f) {
        FileInputStream fi = null;
        BufferedReader br = null;
        try {
            fi = new FileInputStream(f);
            br = new BufferedReader(new InputStreamReader(fi, HISTORY_CHARSET));
            String line = br.readLine();
            if (line == null) {
                return null;
            }
            String[] tokens = StringUtil.separateToArrayWithEscape(line, ',', false, false);
            return new Email(tokens, this.folderAttachedFiles);
        } catch (IOException ioe) {
            Dump.out.error("EmailQueue.getOldestTime()", ioe);
        } finally {
            IOUtil.close(fi);
            IOUtil.close(br);
        }
        return null;
    }

    /**
     * Sets currentHistoryCountInNewest and seeds lastId by parsing the leading id field of the
     * last, newest history line.
     */
    public void initLineCountAndId() {
        File f = this.fileNewestHistory;
        // With no email_history.txt the count is 0 and the id comes from the last line of backup
        // 1, or is 1 when that gives no line.
        if (!f.isFile()) {
            String line = FileUtil.readLastLine(new File(strFileHistory + 1 + ".txt"));
            currentHistoryCountInNewest = 0;
            if (line == null) {
                this.lastId = 1L;
            } else {
                this.lastId = StringUtil.parseLongAsLongAsDigit(line, 0);
            }
            return;
        }
        int count = 0;
        FileReader fr = null;
        BufferedReader br = null;
        String line = null;
        String strId = null;
        try {
            fr = new FileReader(f);
            br = new BufferedReader(fr);
            String temp = "";
            while (true) {
                temp = br.readLine();
                if (temp == null) {
                    break;
                }
                line = temp;
                if (strId == null) {
                    strId = line.substring(0, LONG_LEN).trim();
                }
                ++count;
            }
        } catch (Exception ex) {
        } finally {
            IOUtil.close(fr);
            IOUtil.close(br);
        }
        currentHistoryCountInNewest = count;
        // An existing but empty newest file seeds the id from Util.getId() instead.
        if (line == null) {
            this.lastId = Util.getId();
        } else {
            this.lastId = StringUtil.parseLongAsLongAsDigit(line, 0);
        }
    }

    /**
     * initLineCountAndId runs before the gaps are closed, so it reads whatever file is backup 1 at
     * that moment.
     */
    private void init() {
        initLineCountAndId();
        int count = 0;
        File origin = this.fileNewestHistory;
        // close gaps in the numbering of the backup files
        for (int i = 1; i <= maxHistoryFileBackUp; ++i) {
            File ftemp = new File(strFileHistory + i + ".txt");
            if (ftemp.isFile()) {
                ++count;
                // A lower number is free when count < i: with backups 1, 3 and 4 present, 3 is
                // renamed to 2 and 4 to 3, leaving backupCount at 3.
                if (count < i) {
                    ftemp.renameTo(new File(strFileHistory + count + ".txt"));
                } else {
                    ftemp = origin;
                }
                origin = ftemp;
                continue;
            }
        }
        backupCount = count;
    }

    /**
     * Returns one page of history, page 0 being the rowPerPage newest entries; within a page
     * entries run oldest to newest, in file order.
     */
    public EmailList getList(int page, int rowPerPage) throws IOException {
        int start = page * rowPerPage;
        int end = start + rowPerPage;
        SimpleFileLock lock = null;
        try {
            lock = faccess.waitFileLockEx(fileHistoryLock);
            // The count treats every backup as full, so positions below are counted back from the
            // newest line in whole files.
            int count = getEmailCount();
            int realPage;
            int rows;
            // Pages at or past the end are clamped to the last page: with 25 entries and 10 rows,
            // page 2 and page 5 both give realPage 2 with 5 rows; with 20 entries page 2 gives
            // realPage 1 with 10 rows; with none, realPage is -1.
            if (end >= count) {
                realPage = count / rowPerPage;
                rows = count % rowPerPage;
                if (rows == 0) {
                    rows = rowPerPage;
                    --realPage;
                }
                end = count;
            } else {
                realPage = page;
                rows = rowPerPage;
            }
            // find the file and the line where reading starts, counted back from the newest entry
            int row = 0;
            int fileId = 0;
            if (end <= currentHistoryCountInNewest) {
                row = currentHistoryCountInNewest - end;
            } else {
                row = maxHistoryCountInFile - (maxHistoryCountInFile + end - currentHistoryCountInNewest) % maxHistoryCountInFile;
                fileId = (end - currentHistoryCountInNewest + maxHistoryCountInFile) / maxHistoryCountInFile;
                // A remainder of 0 lands on the top line of the next newer file: end 1300 gives
                // row 1000 and fileId 2, corrected to row 0 of backup 1.
                if (row == maxHistoryCountInFile) {
                    row = 0;
                    --fileId;
                }
            }
            if (fileId < 0) {
                fileId = 0;
            }
            File file = null;
            if (fileId == 0) {
                file = this.fileNewestHistory;
            } else {
                file = new File(strFileHistory + fileId + ".txt");
            }
            EmailList results = new EmailList(rowPerPage);
            results.realpage = realPage;
            results.total = getEmailCount();
            FileInputStream fi = null;
            BufferedReader br = null;
            try {
                // A missing file gives an empty list with realpage and total already set, not an
                // error.
                if (!file.isFile()) {
                    return results;
                }
                fi = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fi, HISTORY_CHARSET));
                // Running out of lines while skipping means the counts do not match the file,
                // reported as an IOException.
                for (int i = 0; i < row; ++i) {
                    String line = br.readLine();
                    if (line == null) {
                        throw new IOException("Could not read line." + row + "; file=" + file.getAbsolutePath());
                    }
                }
                // Reads forward toward newer entries until rows are collected; a page starting in
                // a backup crosses into backup fileId-1 and on to email_history.txt.
                do {
                    String line = br.readLine();
                    if (line == null) {
                        // continue in the next newer file
                        do {
                            --fileId;
                            // Passing the newest file, or reaching a missing one, returns the
                            // shorter list gathered so far.
                            if (fileId < 0) {
                                return results;
                            }
                            if (fileId == 0) {
                                file = this.fileNewestHistory;
                            } else {
                                file = new File(strFileHistory + fileId + ".txt");
                            }
                            IOUtil.close(fi);
                            IOUtil.close(br);
                            if (!file.isFile()) {
                                return results;
                            }
                            fi = new FileInputStream(file);
                            br = new BufferedReader(new InputStreamReader(fi, HISTORY_CHARSET));
                            line = br.readLine();
                        } while (line == null);
                    }
                    String[] tokens = StringUtil.separateToArrayWithEscape(line, ',', false, false);
                    Email email = new Email(tokens, this.folderAttachedFiles);
                    results.list.add(email);
                } while (results.list.size() < rows);
            } catch (IOException ioe) {
                Dump.out.error("", ioe);
                throw ioe;
            } finally {
                IOUtil.close(fi);
                IOUtil.close(br);
            }
            return results;
        } finally {
            faccess.unlock(lock);
        }
    }

    /**
     * Width of every numeric field in a history line; a long in decimal needs at most 20
     * characters with its sign, so values are padded with spaces to exactly this width.
     */
    public static final int LONG_LEN = 20;

    /**
     * Scratch buffer shared by both writeLong overloads.
     */
    private byte[] tempbuf = new byte[LONG_LEN];

    /**
     * Finds the history line whose id field equals id, searching email_history.txt and then
     * backups 1 to maxHistoryFileBackUp, and parses it; null when no file holds it.
     */
    public Email getEmail(String id) throws Exception {
        File file = null;
        FileInputStream fi = null;
        BufferedReader br = null;
        SimpleFileLock lock = null;
        // The id is padded to LONG_LEN and followed by the field comma, as outputEmail writes it,
        // so "42" matches only the line whose id field is "42" and never "420".
        String idmatch = StringUtil.leftAlignment(id, ' ', LONG_LEN) + ",";
        try {
            lock = faccess.waitFileLockEx(fileHistoryLock);
        try {
            for (int i = 0; i <= maxHistoryFileBackUp; ++i) {
                if (i == 0) {
                    file = this.fileNewestHistory;
                } else {
                    file = new File(strFileHistory + i + ".txt");
                }
                if (!file.isFile()) {
                    continue;
                }
                fi = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fi, HISTORY_CHARSET));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith(idmatch)) {
                        String[] tokens = StringUtil.separateToArrayWithEscape(line, ',', false, false);
                        return new Email(tokens, this.folderAttachedFiles);
                    }
                }
                IOUtil.close(fi);
                IOUtil.close(br);
                fi = null;
                br = null;
            }
            return null;
        } catch (Exception ioe) {
            Dump.out.error("", ioe);
            throw ioe;
        } finally {
            IOUtil.close(fi);
            IOUtil.close(br);
        }
        } finally {
            this.faccess.unlock(lock);
        }
    }

    /**
     * Rewrites the status of the history line for id in place, searching files in the same order
     * as getEmail; nothing changes when no file holds the id.
     */
    public void updateEmailHistory(String id, boolean isSuccess, long lLastTimeSend) throws Exception {
        File file = null;
        FileInputStream fi = null;
        BufferedReader br = null;
        SimpleFileLock lock = null;
        String idmatch = StringUtil.leftAlignment(id, ' ', LONG_LEN) + ",";
        try {
            lock = faccess.waitFileLockEx(fileHistoryLock);
        try {
            for (int i = 0; i <= maxHistoryFileBackUp; ++i) {
                if (i == 0) {
                    file = this.fileNewestHistory;
                } else {
                    file = new File(strFileHistory + i + ".txt");
                }
                if (!file.isFile()) {
                    continue;
                }
                fi = new FileInputStream(file);
                br = new BufferedReader(new InputStreamReader(fi, HISTORY_CHARSET));
                long offset = 0L;
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith(idmatch)) {
                        // The reader is closed before the same file is opened for writing at the
                        // matched offset.
                        IOUtil.close(fi);
                        IOUtil.close(br);
                        fi = null;
                        br = null;
                        // overwrite the status fields of the matching line in place
                        RandomAccessFile rfile = null;
                        try {
                            rfile = new RandomAccessFile(file, "rw");
                            rfile.seek(offset);
                            updateStatus(rfile, idmatch, isSuccess, lLastTimeSend);
                        } finally {
                            if (rfile != null) {
                                try {
                                    rfile.close();
                                } catch (Exception ex) {
                                }
                            }
                        }
                        return;
                    }
                    // Byte offset of the next line: this line's bytes in HISTORY_CHARSET plus one
                    // for the newline that outputEmail ends each line with.
                    offset += line.getBytes(HISTORY_CHARSET).length + 1;
                }
                IOUtil.close(fi);
                IOUtil.close(br);
                fi = null;
                br = null;
            }
        } catch (Exception ioe) {
            Dump.out.error("", ioe);
            throw ioe;
        } finally {
            IOUtil.close(fi);
            IOUtil.close(br);
        }
        } finally {
            faccess.unlock(lock);
        }
    }

    /**
     * Writes the id field again, then the status character, and on success also a comma and
     * lastTimeSend padded to LONG_LEN; each field keeps its width, so no later bytes shift. On
     * failure the old lastTimeSend stays.
     */
    private void updateStatus(RandomAccessFile rfile, String idstr, boolean isSuccess, long lLastTimeSend) throws IOException {
        rfile.write(idstr.getBytes(HISTORY_CHARSET));
        rfile.write(isSuccess ? '1' : '0');
        if (isSuccess) {
            rfile.write(',');
            writeLong(rfile, lLastTimeSend);
        }
    }

    /**
     * Writes value through CharArrayUtil.longToBytes into tempbuf starting at 0, so the returned
     * offset is the length written, then pads with spaces up to LONG_LEN.
     */
    private void writeLong(RandomAccessFile rfile, long value) throws IOException {
        int offset = CharArrayUtil.longToBytes(tempbuf, value, 0);
        rfile.write(tempbuf, 0, offset);
        for (int i = offset; i < LONG_LEN; ++i) {
            rfile.write(' ');
        }
    }

    /**
     * Writes one history line: id, a single status character, lastTimeSend and time, the numbers
     * padded to LONG_LEN; then escaped from, to, subject and body; then a name pair per
     * attachment. Every field is followed by a comma and the line ends with a newline.
     */
    private void outputEmail(Email email, OutputStream out, short status) throws IOException {
        writeLong(out, email.id);
        out.write(',');
        // Status 0 or 1 becomes the character '0' or '1'.
        out.write('0' + status);
        out.write(',');
        writeLong(out, email.lastTimeSend);
        out.write(',');
        writeLong(out, email.time);
        out.write(',');
        out.write(StringUtil.escape(email.from).getBytes(HISTORY_CHARSET));
        out.write(',');
        out.write(StringUtil.escape(email.to).getBytes(HISTORY_CHARSET));
        out.write(',');
        out.write(StringUtil.escape(email.subject).getBytes(HISTORY_CHARSET));
        out.write(',');
        out.write(StringUtil.escape(email.body).getBytes(HISTORY_CHARSET));
        out.write(',');
        // Per attachment: the name passed to the mail, then the name of the stored file in the
        // attached-files folder.
        if (email.attached != null) {
            for (int i = 0; i < email.attached.length; ++i) {
                out.write(StringUtil.escape(email.attached[i].filename_attache).getBytes(HISTORY_CHARSET));
                out.write(',');
                out.write(email.attached[i].file.getName().getBytes(HISTORY_CHARSET));
                out.write(',');
            }
        }
        out.write('\n');
    }

    private void writeLong(OutputStream out, long value) throws IOException {
        int offset = CharArrayUtil.longToBytes(tempbuf, value, 0);
        out.write(tempbuf, 0, offset);
        for (int i = offset; i < LONG_LEN; ++i) {
            out.write(' ');
        }
    }

    /**
     * Counts every backup as full: 300 lines in the newest file and 2 backups of 1000 give 2300.
     */
    public int getEmailCount() {
        return currentHistoryCountInNewest + backupCount * maxHistoryCountInFile;
    }

    @Override
    public void processCleanUp() {
    }

    /**
     * Handles each posted event. After a send returns, the result is appended to the history with
     * the current time as lastTimeSend; any throw, including a failed resend lookup, is logged by
     * the outer catch and the event ends there.
     */
    @Override
    public void processEvent(EventObj event) {
        Email email;
        boolean success;
        try {
            switch (event.type) {
                case EVENT_POST_EMAIL: {
                    email = (Email) event.obj;
                    success = sendEmail(ms, email);
                    email.lastTimeSend = System.currentTimeMillis();
                    addEmailHistory(success, email);
                    break;
                }

                case EVENT_POST_RESEND_EMAIL: {
                    // For resends the event itself is the ResendEventObj, carrying the handler and
                    // new recipients.
                    ResendEventObj eobj = (ResendEventObj) event;
                    // An id that is gone, or a failed lookup, is reported to the handler too.
                    try {
                        email = getEmail(eobj.getId());
                        if (email == null) {
                            throw new Exception("No email history for id " + eobj.getId() + ".");
                        }
                    } catch (Exception ex) {
                        if (eobj.rh != null) {
                            eobj.rh.done((short) 0, ex);
                        }
                        // Rethrown after notifying the handler, so the outer catch logs it and no
                        // history line is written.
                        throw ex;
                    }

                    // A null or empty to keeps the recipients stored in the history.
                    if (eobj.to != null && eobj.to.length() > 0) {
                        email.to = eobj.to;
                    }
                    // The resent mail gets a fresh id and copies of the attachments named after
                    // it, so it becomes a separate history entry with its own files.
                    email.id = getId();
                    if (email.attached != null) {
                        for (int i = 0; i < email.attached.length; i++) {
                            EmailAttachedFile ef = email.attached[i];
                            StringBuilder file = new StringBuilder(27);
                            file.append(email.id).append('_').append(i + 1).append(".at");
                            File dest = new File(folderAttachedFiles, file.toString());
                            try {
                                File from = ef.file;
                                ef.file = dest;
                                FileUtil.copy(from, dest);
                            } catch (Exception ex) {
                                Dump.out.error("", ex);
                            }
                        }
                    }
                    // Passes the caller's handler on so sendEmail reports the outcome of the
                    // resend.
                    email.rh = eobj.rh;
                    success = sendEmail(ms, email);
                    email.lastTimeSend = System.currentTimeMillis();
                    addEmailHistory(success, email);
                    break;
                }
            }
        } catch (Throwable t) {
            Dump.out.error("", t);
        }
    }

    /**
     * Drains the event queue, failing each email with TOO_MANY_PENDING: new posts are also written
     * to the history as failures, while resends are only reported to their handler.
     */
    public void failAllPendingEvents() {
        // fail all pending events
        while (true) {
            // The outer loop resumes draining after an exception is logged, so one bad event does
            // not stop the rest.
            try {
                while (true) {
                    EventObj eobj = getEvent();
                    if (eobj == null) {
                        return;
                    }
                    if (eobj.isTerminator()) {
                        // return terminator
                        postFirstPriorityEvent(eobj);
                        return;
                    }
                    switch (eobj.type) {
                        case EVENT_POST_EMAIL: {
                            Email email = (Email)eobj.obj;
                            addEmailHistory(false, email);
                            Email.ResultHandler rh = email.rh;
                            if (rh != null) {
                                rh.done((short) 0, TOO_MANY_PENDING);
                            }
                            break;
                        }
                        case EVENT_POST_RESEND_EMAIL: {
                            ResendEventObj resend = (ResendEventObj)eobj;
                            Email.ResultHandler rh = resend.rh;
                            if (rh != null) {
                                rh.done((short) 0, TOO_MANY_PENDING);
                            }
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
                Dump.out.error("", t);
            }
        }
    }

    /**
     * Called from addEmailHistory under the history lock when the newest file is full. Frees the
     * highest backup slot, shifts backups up by one, then moves email_history.txt to backup 1 and
     * restarts the newest count at 0.
     */
    private void rotate() {
        File ftemp = new File(strFileHistory + this.maxHistoryFileBackUp + ".txt");
        // When every slot is used, the highest backup is dropped; its last line holds its highest
        // id, so the attached files of that id and every lower id are deleted.
        if (ftemp.exists()) {
            String line = FileUtil.readLastLine(ftemp);
            ftemp.delete();
            // A line no longer than LONG_LEN holds no full id field and deletes no files.
            if (line != null && line.length() > LONG_LEN) {
                String strId = line.substring(0, LONG_LEN).trim();
                if (strId.length() > 0) {
                    DeleteFiles deleteFiles = new DeleteFiles(this.folderAttachedFiles, strId);
                    // DeleteFiles is passed to er.postRunner rather than run inline.
                    er.postRunner(deleteFiles);
                }
            }
        } else {
            // Otherwise a new slot is taken and backupCount grows by one.
            ++backupCount;
        }
        File origin = ftemp;
        // Going from the top down, each rename targets a slot just emptied: with 5 slots, 4 goes
        // to 5, then 3 to 4, down to 1 to 2.
        for (int i = this.maxHistoryFileBackUp - 1; i >= 1; --i) {
            ftemp = new File(strFileHistory + i + ".txt");
            if (ftemp.exists()) {
                ftemp.renameTo(origin);
            }
            origin = ftemp;
        }
        this.fileNewestHistory.renameTo(origin);
        currentHistoryCountInNewest = 0;
    }

    /**
     * DeleteFiles sleeps DELETE_SLEEP milliseconds after every DELETE_CYCLE deletions.
     */
    public static int DELETE_CYCLE = 30;
    public static int DELETE_SLEEP = 50;
    /**
     * Deletes every attached file whose id part, the text before the first '_', is at most the id
     * in prefix.
     */
    public static class DeleteFiles extends EventRunnerBase
    {
        private final File folder;
        private final String prefix;
        public DeleteFiles(File folderAttachedFiles, String prefix)
        {
            this.folder = folderAttachedFiles;
            this.prefix = prefix;
        }
        @Override
        public void processEvent() throws Exception {
            Thread th = Thread.currentThread();
            int priority = th.getPriority();
            try {
                // Runs at minimum priority; the thread's own priority is restored in finally.
                th.setPriority(Thread.MIN_PRIORITY);
                String[] files = folder.list();
                int counter = 0;
                int prelen = prefix.length();
                long pre = StringUtil.toLong(prefix, -1);
                // A prefix that does not parse to a positive number deletes nothing.
                if (pre <= 0) {
                    Dump.out.error("EmailQueue.DeleteFiles.processEvent() prefix=" + prefix);
                    return;
                }
                for (int i = 0; i < files.length; i++) {
                    String file = files[i];
                    int len = file.indexOf('_');
                    // Names without '_', or starting with it, are left alone.
                    if (len <= 0) {
                        continue;
                    }
                    file = file.substring(0, len).trim();
                    boolean delete = false;
                    // With prefix "1500": "999_1.at" is deleted for being shorter, "1500_2.at" and
                    // "1499_1.at" for being at most 1500, while "1501_1.at" and "12000_1.at" are
                    // kept.
                    if (file.length() != prelen) {
                        // an id with fewer digits is older
                        delete = file.length() < prelen;
                    } else {
                        long id = StringUtil.toLong(file, -1);
                        if (id <= 0) {
                            // Same-length id parts that do not parse to a positive number are
                            // skipped.
                            continue;
                        }
                        if (id <= pre) {
                            delete = true;
                        }
                    }
                    if (delete) {
                        new File(folder, files[i]).delete();
                        counter++;
                        if (counter >= DELETE_CYCLE) {
                            counter = 0;
                            try {
                                Thread.sleep(DELETE_SLEEP);
                            } catch (Exception ex) {
                                
                            }
                        }
                    }
                }
            } finally {
                th.setPriority(priority);
            }
        }
    }

    /**
     * Appends one history line for email under the history lock, rotating first when the newest
     * file already holds maxHistoryCountInFile lines. The count rises only when outputEmail
     * finishes; if the file cannot be opened the IOException is logged and no line is added.
     */
    public void addEmailHistory(boolean success, Email email)
    {
        SimpleFileLock lock = null;
        try {
            lock = faccess.waitFileLockEx(fileHistoryLock);
            if (currentHistoryCountInNewest >= maxHistoryCountInFile) {
                rotate();
            }
            OutputStream out = new FileOutputStream(fileNewestHistory, true);
            try {
                int status = success ? 1 : 0;
                outputEmail(email, out, (short) status);
                ++this.currentHistoryCountInNewest;
            } catch (Exception ex) {
                Dump.out.error(ex);
            } finally {
                IOUtil.flushAndClose(out);
            }
        } catch (IOException ex) {
            Dump.out.error("", ex);
        } finally {
            faccess.unlock(lock);
        }
    }

    /**
     * Charset for the text of outgoing mail only; history files always use HISTORY_CHARSET.
     */
    public void setCharSet(String charset) {
        this.charset = charset;
    }

    /**
     * Sends email and reports to email.rh: 1 with null on success, 0 with the cause on failure;
     * returns whether it was sent. Exceptions other than InternetMailException propagate to the
     * caller.
     */
    private boolean sendEmail(MailServerSettings ms, Email email) {
        if (ms == null) {
            if (email.rh != null) {
                email.rh.done((short) 0, INVALID_SETTINGS);
            }
            return false;
        }
        try {
            // Semicolons are turned into commas before splitting, so either can separate
            // recipients.
            String[] tos = StringUtil.separateToArrayWithTrim(StringUtil.replace(email.to, ";", ","), ',');
            InternetMail mail = new InternetMail();
            mail.setCharSet(this.charset);
            mail.setSubject(email.subject);
            mail.addText(email.body);
            mail.setTo(tos);
            String from = email.from;
            // A null or empty sender falls back to the settings' defaultFrom.
            if (from == null || from.length() == 0) {
                from = ms.defaultFrom;
            }
            mail.setFrom(from);

            if (email.attached != null) {
                for (int i = 0; i < email.attached.length; i++) {
                    // An attachment that cannot be added is logged and left out; the mail is still
                    // sent.
                    try {
                        EmailAttachedFile ef = email.attached[i];
                        mail.addFileDataSource(ef.file.getAbsolutePath(), ef.filename_attache);
                    } catch (Exception ex) {
                        Dump.out.error("", ex);
                    }
                }
            }
            // The sender is built once from the current settings and reused until release() clears
            // it. release() takes the same lock, so it cannot drop the sender during a send.
            synchronized (senderLock) {
                // A new sender is built from this.ms read under the lock, not from the ms
                // parameter.
                if (sender == null) {
                    MailServerSettings cur = this.ms;
                    sender = new InternetMailSender3(cur.smtphost, cur.smtpport, cur.pop3host, cur.pop3port, cur.user, cur.password, 
                                            cur.smtp_auth, cur.ssl);
                }
                sender.sendMail(mail);
            }
            if (email.rh != null) {
                email.rh.done((short) 1, null);
            }
            return true;
        } catch (InternetMailException eex) {
            Dump.out.error("", eex);
            if (email.rh != null) {
                email.rh.done((short) 0, eex);
            }
            return false;
        }
    }
    
    /**
     * Swaps the sender out under senderLock, after any send in progress, and closes it outside, so
     * close never runs while the lock is held.
     */
    public void release() {
        InternetMailSender3 s;
        synchronized(senderLock) {
            s = sender;
            sender = null;
        }
        
        if (s != null) {
            s.close();
        }
    }

    /**
     * Event type codes carried in EventObj.type and matched in processEvent and
     * failAllPendingEvents.
     */
    public static final int EVENT_POST_EMAIL = 2009;
    public static final int EVENT_POST_RESEND_EMAIL = 2010;

    /**
     * Resend request: the id to look up is stored as the event's object, with optional new
     * recipients and a handler.
     */
    public static class ResendEventObj extends EventObj
    {
        public final Email.ResultHandler rh;
        public final String to;
        
        public ResendEventObj(int type, String id, String to, 
                              Email.ResultHandler rh)
        {
            super(type, id);
            this.rh = rh;
            this.to = to;
        }
        public String getId() {
            return (String)obj;
        }
    }

    /**
     * Queues a resend of the stored email with this id; a null or empty to keeps the stored
     * recipients.
     */
    public void resend(String email_id, String to, final Email.ResultHandler rh) {
        postEvent(new ResendEventObj(EVENT_POST_RESEND_EMAIL, email_id, to, rh));
    }

    /**
     * Synchronized so concurrent callers never get the same id; ids rise by one from the seed
     * loaded at startup.
     */
    public synchronized long getId()
    {
        this.lastId += 1;
        return this.lastId;
    }

    /**
     * Stores the attachments under a new id, then either records a failure or queues the email for
     * sending. The id is appended to the subject, e.g. "Report" with id 1234 becomes "Report
     * (1234)".
     */
    public void postEmail(String to, String from, String subject, String body, AttachedFile[] attached, long time, final Email.ResultHandler rh)
    {
        // A null to becomes empty, which is recorded as a failure with INVALID_TO and never
        // queued.
        if (to == null) {
            to = "";
        }
        EmailAttachedFile[] copied = null;
        final long id = getId();
        subject += " (" + id + ")";
        if (attached != null && attached.length > 0) {
            for (int i = 0; i < attached.length; i++) {
                EmailAttachedFile ef = new EmailAttachedFile();
                ef.filename_attache = attached[i].filename_attache;
                // Sources that are not files are left out; MODE_KEEP copies the source and any
                // other mode moves it. A failed copy or move is logged and that attachment
                // dropped, so copied holds only stored files and stays null when none are.
                if (attached[i].file.isFile()) {
                    try {
                        StringBuilder file = new StringBuilder(27);
                        file.append(id).append('_').append(i + 1).append(".at");
                        ef.file = new File(folderAttachedFiles, file.toString());
                        if (attached[i].mode == AttachedFile.MODE_KEEP) {
                            FileUtil.copy(attached[i].file, ef.file);
                        } else if (!FileUtil.move(attached[i].file, ef.file)) {
                            throw new IOException("Could not move " + attached[i].file + " to " + ef.file);
                        }
                            
                        if (copied == null) {
                            copied = new EmailAttachedFile[1];
                            copied[0] = ef;
                        } else {
                            EmailAttachedFile[] temp = new EmailAttachedFile[copied.length + 1];
                            System.arraycopy(copied, 0, temp, 0, copied.length);
                            temp[copied.length] = ef;
                            copied = temp;
                        }
                    } catch (Exception ex) {
                        Dump.out.error("", ex);
                    }
                }
            }
        }
        if (DEBUG) {
            Dump.out.info("EmailQueue.postEmail() to=" + to + ";subject=" + subject);
        }
        final Email email = new Email(id, to, from, subject, body, copied, time, rh);
        if (to.length() == 0) {
            addEmailHistory(false, email);
            if (rh != null)
                rh.done((short) 0, INVALID_TO);
            return;
        }
        // When postEvent returns false, a new thread fails every pending event and then records
        // this email as failed with TOO_MANY_PENDING, so the caller does not wait on the drain.
        boolean success = postEvent(new EventObj(EVENT_POST_EMAIL, email));
        if (!success) {
            Thread t = new Thread() {
                        @Override
                        public void run()
                        {
                            failAllPendingEvents();
                            addEmailHistory(false, email);
                            if (rh != null) {
                                rh.done((short) 0, TOO_MANY_PENDING);
                            }
                        }
                    };
            t.start();
        }
    }
    /**
     * Shared exception instances passed to result handlers as the failure cause; each is built
     * once at class initialization, so its stack trace points there.
     */
    public static Exception INVALID_TO = new Exception("Invalid To address.");
    public static Exception TOO_MANY_PENDING = new Exception("Too many pending email requests.");
    public static Exception INVALID_SETTINGS = new Exception("Invalid mail server settings.");
    
    /**
     * Prints -1 and then 1: String.compareTo returns the difference of the first differing
     * characters, '3' minus '4' and '2' minus '1'.
     */
    public static void main(String[] args) {
        System.out.println("123".compareTo("124"));
        System.out.println("223".compareTo("124"));
        System.exit(0);
    }

    /**
     * One page from getList: list holds Email objects, realpage the page returned after clamping,
     * and total the entry count from getEmailCount.
     */
    public static class EmailList
    {
        public final List list;
        public int realpage;
        public int total;
        public EmailList(int rowPerPage)
        {
            this.list = new ArrayList(rowPerPage);
        }
    }

    /**
     * Settings with only final fields; setMailServerSettings replaces the whole object, so a
     * reader holding one sees a consistent set.
     */
    public static class MailServerSettings {
        public final String smtphost;
        public final int smtpport;
        public final String pop3host;
        public final int pop3port;
        public final String user;
        public final String password;
        public final boolean smtp_auth;
        public final boolean ssl;
        public final boolean enabled;
        public final String defaultFrom;
        public MailServerSettings(boolean mail_enabled, String smtphost, int smtpport, 
                                  String pop3host, int pop3port, 
                                  String user, String password, boolean smtp_auth, boolean ssl,
                                  String defaultFrom) {
            this.enabled = mail_enabled;
            this.smtphost = smtphost;
            this.smtpport = smtpport;
            this.pop3host = pop3host;
            this.pop3port = pop3port;
            this.user = user;
            this.password = password;
            this.smtp_auth = smtp_auth;
            this.ssl = ssl;
            this.defaultFrom = defaultFrom;
        }
        
    }
}
