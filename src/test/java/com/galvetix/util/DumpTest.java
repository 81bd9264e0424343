/*
 * Tests two log4j pieces. Dump configures the package loggers for the console or from Properties.
 * DumpServer receives serialized events sent by a SocketAppender and logs them again through a
 * given logger. Mem stores events in a shared static list so assertions can see what reached an
 * appender. resetLogging clears both the log4j configuration and that list after each test, so no
 * test sees another's loggers or events. Probe records whether the server deserialized a class it
 * should have refused.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DumpTest {
    /** Keeps what it is given. */
    public static class Mem extends AppenderSkeleton {
        /**
         * Static because log4j builds the appender itself from a class name in the properties, so
         * the test has no reference to the instance. Synchronized because the server test fills
         * the list from a thread other than the polling one.
         */
        static final List<LoggingEvent> EVENTS = Collections.synchronizedList(new ArrayList<LoggingEvent>());

        protected void append(LoggingEvent e) {
            EVENTS.add(e);
        }

        public void close() {
        }

        /**
         * No layout is needed since events are stored, not formatted.
         */
        public boolean requiresLayout() {
            return false;
        }
    }

    /** Notes that it was read back. */
    public static class Probe implements Serializable {
        static volatile boolean read;

        /**
         * The JVM calls this during deserialization, so read stays false only if the server
         * refuses the class before reading it.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            read = true;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetLogging() {
        // Without this, appenders and levels set by one test would remain on the shared logger
        // hierarchy for the next.
        LogManager.resetConfiguration();
        Mem.EVENTS.clear();
    }

    @Test
    public void consoleAndPropertiesConfigurationsReachThePackageLoggers() throws Exception {
        Dump.initializeForConsole(false);
        Logger l = Logger.getLogger(Dump.class);
        // getLogger returns the logger named after the Dump class itself.
        assertSame(l, Dump.getLogger());
        // false gives ERROR and true gives DEBUG.
        assertEquals(Level.ERROR, l.getLevel());
        assertTrue(l.getAppender("stdout") instanceof ConsoleAppender);
        Dump.initializeForConsole(true);
        assertEquals(Level.DEBUG, l.getLevel());

        File logDir = tmp.newFolder("logs");
        // Putting a plain file where the log folder belongs checks that load makes a directory
        // there, so FileAppender has somewhere to open app.log.
        assertTrue(new File(logDir, "sys").createNewFile()); // a plain file where the log folder goes is replaced
        Properties p = new Properties();
        // Sends the str package's Dump logger, at WARN, to the Mem appender, which log4j creates
        // from the class name below.
        p.setProperty("log4j.logger.com.galvetix.util.str.Dump", "WARN, mem");
        p.setProperty("log4j.logger.com.galvetix.nosuchpkg.Dump", "WARN, mem"); // no such class: skipped
        p.setProperty("log4j.appender.mem", Mem.class.getName());
        p.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
        p.setProperty("log4j.appender.file.File", logDir.getPath() + "/sys/app.log");
        Dump.load(p, getClass().getClassLoader());
        assertTrue(Dump.configured());
        // The Properties object passed in is kept as it is, not copied.
        assertSame(p, Dump.getProp());
        assertTrue(new File(logDir, "sys").isDirectory());

        // util.str's Dump now logs through the configured logger
        Properties bad = new Properties();
        // A key that toJSONObjectFromProperties rejects, so it throws and logs the failure.
        bad.setProperty("a/0000$s", "x");
        try {
            com.galvetix.util.str.JsonUtilEx.toJSONObjectFromProperties(bad);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Exactly one event shows the failure went out once through the logger configured for that
        // package.
        assertEquals(1, Mem.EVENTS.size());
        assertEquals("com.galvetix.util.str.Dump", Mem.EVENTS.get(0).getLoggerName());
    }

    @Test
    public void dumpServerLogsWhatASocketAppenderSends() throws Exception {
        Logger sink = Logger.getLogger("dumpserver.sink");
        sink.setAdditivity(false);
        sink.addAppender(new Mem());
        int port;
        // Binding port 0 lets the OS pick a free port. The probe socket is closed so DumpServer
        // can bind the port next.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The constructor alone starts listening; nothing else is called on the server.
        new DumpServer(port, sink);
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (Socket junk = new Socket(lo, port); OutputStream os = junk.getOutputStream()) {
            os.write("not a log4j stream\n".getBytes("UTF8")); // refused, the server goes on
        }
        try (Socket other = new Socket(lo, port)) {
            new ObjectOutputStream(other.getOutputStream()).writeObject(new Probe());
            // Reading -1 means the server closed the connection instead of accepting the object.
            assertEquals(-1, other.getInputStream().read()); // closed by the server
        }
        // Probe is a class no log4j event holds, so it must be refused before its readObject runs.
        assertFalse(Probe.read); // a class that no log4j event holds is refused unread
        // SocketAppender serializes each LoggingEvent over the socket to the server.
        SocketAppender sa = new SocketAppender(lo, port);
        Logger client = Logger.getLogger("dumpserver.client");
        client.setAdditivity(false);
        client.addAppender(sa);
        client.info("first");
        client.warn("second");
        // Events arrive asynchronously, so this polls up to 100 times at 100 ms, about ten
        // seconds, until both have been logged again.
        for (int i = 0; i < 100 && Mem.EVENTS.size() < 2; i++) {
            Thread.sleep(100);
        }
        sa.close();
        // The sink receives each event with its original message, level and logger name, not its
        // own.
        assertEquals(2, Mem.EVENTS.size());
        assertEquals("first", Mem.EVENTS.get(0).getMessage());
        assertEquals(Level.WARN, Mem.EVENTS.get(1).getLevel());
        assertEquals("dumpserver.client", Mem.EVENTS.get(1).getLoggerName());
    }
}
