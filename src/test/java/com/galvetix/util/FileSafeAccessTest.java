/*
 * Tests the lock-file based file helpers. FileSafeAccess writes and reads under a .lck lock and
 * falls back to the backup file when only that exists. PropertiesFileSafeAccess and PropertiesUtil
 * edit properties files the same way. SimpleFileLock keeps one holder exclusive until it unlocks
 * or its lock file is old enough to count as expired. SimpleDumpFileWriter rotates a log into two
 * backups. Each test works in a temporary folder except the lock test, which uses a relative name
 * in the working directory.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSafeAccessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lockedWritesAppendAndRecoverFromTheBackup() throws Exception {
        String path = new File(tmp.getRoot(), "data.txt").getPath();
        FileSafeAccess fsa = new FileSafeAccess(300, 60000, 20);
        assertTrue(fsa.write(path, "first,", "UTF8"));
        // The trailing true appends instead of overwriting.
        assertTrue(fsa.write(path, "second", "UTF8", true));
        assertEquals("first,second", fsa.read(path, "UTF8"));
        // a write that stopped between delete and rename leaves only the backup
        assertTrue(new File(path).renameTo(new File(FileSafeAccess.backupFileName(path))));
        // exists counts the backup as the file, and the next append starts from the backup's
        // content, giving first,second+.
        assertTrue(fsa.exists(path));
        assertTrue(fsa.write(path, "+", "UTF8", true));
        assertEquals("first,second+", fsa.read(path, "UTF8"));
        // The lock file is removed after each operation, so none is left behind.
        assertFalse(new File(path + ".lck").exists());
        // While the test holds the lock, the next write cannot take it and throws IOException.
        // Unlocking in finally lets the delete below get the lock.
        SimpleFileLock held = fsa.waitLock(path);
        try {
            fsa.write(path, "x", "UTF8");
            fail();
        } catch (IOException expected) {
        } finally {
            fsa.unlock(held);
        }
        fsa.delete(path);
        assertFalse(fsa.exists(path));
    }

    @Test
    public void propertiesFileSafeAccessSavesMergesAndRemoves() throws Exception {
        String path = new File(tmp.getRoot(), "p.properties").getPath();
        PropertiesFileSafeAccess pfa = new PropertiesFileSafeAccess(300, 60000, 20);
        // When the file does not exist, the result is null, not an array of nulls.
        assertNull(pfa.readValuesNullIfNotExist(path, new String[] {"a"}));
        assertTrue(pfa.saveProperty(path, "a", "1", null));
        // The value x=y shows that an equals sign inside a value survives the save.
        assertTrue(pfa.saveProperty(path, "b", "x=y", "c"));
        Properties more = new Properties();
        more.setProperty("c", "3");
        assertTrue(pfa.mergeProperties(path, more, null));
        assertTrue(pfa.removeProperties(path, new String[] {"a"}, null));
        // a was removed, b kept its value, and c came from the merge.
        assertArrayEquals(new String[] {null, "x=y", "3"},
                pfa.readValuesNullIfNotExist(path, new String[] {"a", "b", "c"}));
        assertTrue(new File(path).renameTo(new File(FileSafeAccess.backupFileName(path))));
        // Loading also falls back to the backup when only the backup exists.
        assertEquals("3", pfa.loadPropertiesNullIfNotExist(new File(path)).getProperty("c"));
    }

    @Test
    public void propertiesUtilSavesRecoversAndReadsValues() throws Exception {
        String path = new File(tmp.getRoot(), "u.properties").getPath();
        assertNull(PropertiesUtil.loadPropertiesNullIfNotExist(path));
        Properties p = new Properties();
        p.setProperty("opt.0.Name", "zero");
        p.setProperty("opt.1.Name", "one");
        p.setProperty("opt.2.Name", "two");
        PropertiesUtil.saveProperties(path, p, null);
        PropertiesUtil.saveProperty(path, "k", "v", null);
        assertTrue(new File(path).renameTo(new File(PropertiesUtil.backupFileName(path))));
        Properties q = PropertiesUtil.loadProperties(path);
        assertEquals("v", q.getProperty("k"));
        // Entries opt.0 to opt.2 exist, so the next free index is 3.
        assertEquals(3, PropertiesUtil.getNextOfLastNumberEntries(q, "opt.", ".Name", 0));
        // Pulling index 1 returns that entry in its own Properties and moves each higher entry
        // down one, so two becomes opt.1 and opt.2 disappears.
        Properties removed = PropertiesUtil.pullAndShiftNumberEntries(q, "opt.", 1, ".Name");
        assertEquals("one", removed.getProperty("opt.1.Name"));
        assertEquals("two", q.getProperty("opt.1.Name"));
        assertNull(q.getProperty("opt.2.Name"));
        // This text covers properties syntax: a comment line, an escaped space in a key, a
        // backslash continuation whose next-line indentation is dropped, a colon separator, a
        // unicode escape, and a key with no separator.
        String text = "# c\nk\\ 1 = a\\\n   b\nk2:\\u00e4\nk3\n";
        // k3 has no separator, so its value is empty. The absent k4 yields null.
        assertArrayEquals(new String[] {"ab", "\u00e4", "", null}, PropertiesUtil.getValues(
                new ByteArrayInputStream(text.getBytes("ISO-8859-1")), new String[] {"k 1", "k2", "k3", "k4"}));
    }

    @Test
    public void fileLockWaitsForARelativeLockFile() throws Exception {
        // nanoTime makes the name unique per run, and the finally block deletes the file.
        final File f = new File("FileSafeAccessTest-" + System.nanoTime() + ".lck");
        final SimpleFileLock first = new SimpleFileLock(f);
        assertTrue(first.tryLock(60000));
        try {
            SimpleFileLock second = new SimpleFileLock(f);
            // A second lock object on the same file cannot take it while the first holds it, even
            // inside one JVM.
            assertFalse(second.tryLock(60000));
            // Releases the first lock after 200 ms, so the waitLock call below must wait for it.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    first.unlock();
                }
            }.start();
            assertTrue(second.waitLock(5000, 60000, 20));          // gave up at once
            // Setting the lock file's time 10 seconds back makes it older than the 5000 ms given
            // to the next tryLock, so the lock second now holds counts as expired.
            f.setLastModified(System.currentTimeMillis() - 10000);
            assertTrue(new SimpleFileLock(f).tryLock(5000));       // an expired lock is taken over
        } finally {
            f.delete();
        }
    }

    @Test
    public void dumpFileWriterKeepsTwoBackups() throws Exception {
        File f = new File(tmp.getRoot(), "d.log");
        // Each 11-byte line, newline included, passes the 10-byte limit. The first two lines end
        // up in backups, the older one shifted to .bak2, while x and y fit together in the current
        // file.
        SimpleDumpFileWriter w = new SimpleDumpFileWriter(f.getPath(), 10);
        w.println("0123456789");
        w.println("abcdefghij");
        w.println("x");
        w.println("y");
        assertEquals("0123456789\n", IOUtil.readStringFromFile(new File(f + ".bak2"), "UTF8"));
        assertEquals("abcdefghij\n", IOUtil.readStringFromFile(new File(f + ".bak1"), "UTF8"));
        assertEquals("x\ny\n", IOUtil.readStringFromFile(f, "UTF8"));
    }
}
