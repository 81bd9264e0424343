/*
 * Drives EmailQueue against an in-process GreenMail SMTP server that is started and stopped around
 * each test. Each send reports through rh, which pushes {status, exception} onto a blocking queue;
 * result() takes from it with a 10 s limit. The history line is written after the handler is told,
 * so tests poll getEmailCount with waitCount before reading the history. The first test covers
 * sending, history, resend and failures. The second builds a queue with three extra constructor
 * arguments (2, 2, 10), under which, per its assertions, five history entries remain after seven
 * sends and the oldest attachments are deleted.
 */
package com.galvetix.admintool.email;

import static org.junit.Assert.*;

import com.galvetix.mail.InternetMailException;
import com.galvetix.util.FileSafeAccess;
import com.galvetix.util.IOUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmailQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail gm;
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<Object[]>();
    private final Email.ResultHandler rh = (status, ex) -> results.add(new Object[] { status, ex });

    @Before
    public void start() {
        // Port 0 with dynamicPort lets GreenMail take a free port; tests read it back with
        // getSmtp().getPort().
        gm = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        gm.start();
    }

    @After
    public void stop() {
        gm.stop();
    }

    private Object[] result() throws Exception {
        // Waits up to 10 s; null means the handler was never called.
        Object[] r = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("handler not told", r);
        return r;
    }

    /** The handler is told before the history line is written. */
    private static void waitCount(EmailQueue q, int count) throws Exception {
        // Polls every 10 ms for up to 5 s, then asserts the count.
        for (int i = 0; i < 500 && q.getEmailCount() != count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, q.getEmailCount());
    }

    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static AttachedFile attach(File f, String name, byte mode) {
        AttachedFile a = new AttachedFile();
        a.file = f;
        a.filename_attache = name;
        a.mode = mode;
        return a;
    }

    private static String text(Part p) throws Exception {
        try (InputStream in = p.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sendsHistoryResendAndFailures() throws Exception {
        File root = tmp.newFolder("q");
        EmailQueue q = new EmailQueue(null, new FileSafeAccess(2000, 10000, 20), root);
        // a lookup must skip history files that are not there
        assertNull(q.getEmail("12345"));
        // An id written into the history by updateEmailHistory alone cannot be resent: the handler
        // gets status 0.
        q.updateEmailHistory("12345", true, 1L);
        q.resend("12345", "", rh);
        assertEquals((short) 0, result()[0]);

        // Before setMailServerSettings, a post reports the INVALID_SETTINGS exception instance
        // itself.
        q.postEmail("u1@example.com", "", "s", "b", null, 0, rh);
        assertSame(EmailQueue.INVALID_SETTINGS, result()[1]);

        q.setMailServerSettings(true, "127.0.0.1", gm.getSmtp().getPort(), null, 0, null, null, false, false,
                "admin@example.com");
        // LF line ends must arrive unchanged
        File f1 = file("one.txt", "first file\nLF\n");
        File f2 = file("two.txt", "second file");
        File f3 = file("three.txt", "third file");
        // The next post takes getId() + 1; the id names attachment paths files/<id>_<n>.at and is
        // appended to the subject as " (<id>)".
        long id = q.getId() + 1;
        // this attachment cannot be moved, so it is left out of the history too
        assertTrue(new File(root, "files/" + id + "_3.at").mkdirs());
        // a1 in KEEP mode leaves its source file; a2 in DELETE mode removes it after sending; a3
        // is dropped, leaving two attachment parts.
        AttachedFile[] att = { attach(f1, "a1.txt", AttachedFile.MODE_KEEP), attach(f2, "a2.txt", AttachedFile.MODE_DELETE),
                attach(f3, "a3.txt", AttachedFile.MODE_DELETE) };
        // escaped characters must come back from the history unchanged
        String subject = "C:\\new, 件名";
        // GreenMail counts one received message per recipient, so this one post makes 2.
        q.postEmail("u1@example.com; u2@example.com", "", subject, "line1\nline2\\", att, 0, rh);
        Object[] r = result();
        // Status 1 with no exception means sent.
        assertEquals((short) 1, r[0]);
        assertNull(r[1]);
        assertTrue(gm.waitForIncomingEmail(5000, 2));
        MimeMessage m = gm.getReceivedMessages()[0];
        assertEquals(subject + " (" + id + ")", m.getSubject());
        assertEquals("admin@example.com", m.getFrom()[0].toString());
        List<String> to = new ArrayList<String>();
        for (Address a : m.getRecipients(Message.RecipientType.TO)) {
            to.add(a.toString());
        }
        assertEquals(List.of("u1@example.com", "u2@example.com"), to);
        Multipart mp = (Multipart) m.getContent();
        assertEquals(3, mp.getCount());
        // The body's LF becomes CRLF in the mail, while the history keeps LF.
        assertEquals("line1\r\nline2\\", text(mp.getBodyPart(0)));
        assertEquals("a1.txt", mp.getBodyPart(1).getFileName());
        assertEquals("first file\nLF\n", text(mp.getBodyPart(1)));
        assertEquals("a2.txt", mp.getBodyPart(2).getFileName());
        assertEquals("second file", text(mp.getBodyPart(2)));
        assertTrue(f1.isFile());
        assertFalse(f2.exists());

        // Two entries: the 12345 line and this send; the INVALID_SETTINGS post and the failed
        // resend added none.
        waitCount(q, 2);
        EmailQueue.EmailList list = q.getList(0, 10);
        assertEquals(2, list.total);
        assertEquals((short) 0, ((Email) list.list.get(0)).status);
        Email e = (Email) list.list.get(1);
        assertEquals(1, e.status);
        assertEquals(subject + " (" + id + ")", e.subject);
        assertEquals("line1\nline2\\", e.body);
        // getEmail reads the stored attachments: two, as a3 was left out; the copy of a2 still
        // holds its text although the source was deleted.
        e = q.getEmail(String.valueOf(id));
        assertEquals(2, e.attached.length);
        assertEquals("second file", IOUtil.readStringFromFile(e.attached[1].file, "UTF8"));

        // Resending to another address uses the stored copies, so a1 keeps its LF-only content.
        q.resend(String.valueOf(id), "u3@example.com", rh);
        assertEquals((short) 1, result()[0]);
        assertTrue(gm.waitForIncomingEmail(5000, 3));
        m = gm.getReceivedMessages()[2];
        assertEquals("u3@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("first file\nLF\n", text(((Multipart) m.getContent()).getBodyPart(1)));
        waitCount(q, 3);

        // An empty To list fails at once with INVALID_TO; here the count is checked without
        // waiting.
        q.postEmail("", "", "s", "b", null, 0, rh);
        assertSame(EmailQueue.INVALID_TO, result()[1]);
        assertEquals(4, q.getEmailCount());

        int closed;
        // Binding port 0 and closing it yields a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket ss = new ServerSocket(0)) {
            closed = ss.getLocalPort();
        }
        q.setMailServerSettings(true, "127.0.0.1", closed, null, 0, null, null, false, false, "admin@example.com");
        q.postEmail("u1@example.com", "", "s", "b", null, 0, rh);
        r = result();
        // A connection failure reports status 0 with an InternetMailException and is still
        // recorded, with status 0.
        assertEquals((short) 0, r[0]);
        assertTrue(r[1] instanceof InternetMailException);
        waitCount(q, 5);
        // getList(0, 1) holds the newest entry.
        assertEquals(0, ((Email) q.getList(0, 1).list.get(0)).status);
    }

    @Test
    public void historyRotatesAndOldAttachmentsAreDeleted() throws Exception {
        File root = tmp.newFolder("q");
        EmailQueue q = new EmailQueue(null, new FileSafeAccess(2000, 10000, 20), root, 2, 2, 10);
        File src = file("src.txt", "data");
        long[] ids = new long[8];
        for (int i = 1; i <= 7; i++) {
            // ids[0] is unused, so ids[i] belongs to message mi.
            ids[i] = q.getId() + 1;
            // no settings: each fails at once and is recorded
            q.postEmail("u@example.com", "", "m" + i, "b", new AttachedFile[] { attach(src, "a", AttachedFile.MODE_KEEP) }, 0, rh);
            result();
            // The count grows to 6; the seventh send rotates the history and drops m1 and m2,
            // leaving 5.
            waitCount(q, i < 7 ? i : 5);
        }
        // backup 2 held m1 and m2 and was dropped; their attachments go in the background
        File[] gone = { new File(root, "files/" + ids[1] + "_1.at"), new File(root, "files/" + ids[2] + "_1.at") };
        // Deletion runs in the background, so poll up to 5 s.
        for (int i = 0; i < 500 && (gone[0].exists() || gone[1].exists()); i++) {
            Thread.sleep(10);
        }
        assertFalse(gone[0].exists() || gone[1].exists());
        assertTrue(new File(root, "files/" + ids[3] + "_1.at").isFile());
        assertNull(q.getEmail(String.valueOf(ids[1])));
        assertEquals("m3 (" + ids[3] + ")", q.getEmail(String.valueOf(ids[3])).subject);

        // Page 0 holds the newest two, each page listed oldest first; five entries in pages of 2
        // leave m3 alone on page 2.
        String[][] pages = { { "m6", "m7" }, { "m4", "m5" }, { "m3" } };
        for (int p = 0; p < pages.length; p++) {
            EmailQueue.EmailList l = q.getList(p, 2);
            assertEquals(5, l.total);
            // realpage equals the requested page while it is in range.
            assertEquals(p, l.realpage);
            assertEquals(pages[p].length, l.list.size());
            for (int i = 0; i < pages[p].length; i++) {
                assertTrue(((Email) l.list.get(i)).subject.startsWith(pages[p][i] + " "));
            }
        }
    }
}
