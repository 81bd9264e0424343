/*
 * Tests FileUtil copying, listing, moving, deleting and file-name encoding, and Zip packing a
 * folder or a single relative file and extracting every entry or one. makeTree builds the same
 * small tree before every test and sets each file's time to OLD, so extraction can be checked for
 * restoring stored times. a.tx and skip.tmp are there for the wildcard and exclusion patterns.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    /**
     * Zip entry times have two-second precision, so an even-second value comes back unchanged.
     */
    private static final long OLD = 1000000000000L; // 2001, an even second for zip times

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File src;

    @Before
    public void makeTree() throws Exception {
        src = tmp.newFolder("src");
        write(new File(src, "a.txt"), "A");
        write(new File(src, "a.tx"), "B");
        write(new File(src, "skip.tmp"), "T");
        write(new File(src, "sub/b.txt"), "C");
        for (File f : new File[] {new File(src, "a.txt"), new File(src, "a.tx"), new File(src, "skip.tmp"), new File(src, "sub/b.txt")}) {
            f.setLastModified(OLD);
        }
    }

    private static void write(File f, String s) throws Exception {
        // Creates the sub folder before sub/b.txt is written.
        f.getParentFile().mkdirs();
        IOUtil.writeStringToFile(f, s, "UTF8");
    }

    private static String read(File f) throws Exception {
        return IOUtil.readStringFromFile(f, "UTF8");
    }

    @Test
    public void copyListMoveAndDeleteAFolder() throws Exception {
        File dst = new File(tmp.getRoot(), "dst");
        // The exclude pattern leaves skip.tmp out, while sub is copied recursively.
        FileUtil.copyFolderOrFile(src, dst, new String[] {"*.tmp"});
        assertEquals("C", read(new File(dst, "sub/b.txt")));
        assertFalse(new File(dst, "skip.tmp").exists());
        // ? needs exactly one character, so a.tx, with nothing after tx, is not listed.
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(FileUtil.getFilenameList(dst, "*.tx?")));
        File moved = new File(tmp.getRoot(), "m/n/a.txt");
        // move creates the missing m/n parent folders.
        assertTrue(FileUtil.move(new File(dst, "a.txt"), moved));
        assertTrue(FileUtil.isIdentical(moved, new File(src, "a.txt")));
        assertFalse(new File(dst, "a.txt").exists());
        // Moving a file that does not exist returns false instead of throwing.
        assertFalse(FileUtil.move(new File(dst, "none"), new File(tmp.getRoot(), "none")));
        FileUtil.deleteDirOrFile(dst);
        assertFalse(dst.exists());
    }

    @Test(timeout = 5000)
    public void fileNamesEncodeAndDecode() {
        String name = "Ab c/\u00e4_1";
        String enc = FileUtil.encodeFileName(name, "UTF8");
        // Uppercase A is escaped as %41 while lowercase letters, digits and underscore stay. The
        // space, the slash and each UTF-8 byte of ä become %XX.
        assertEquals("%41b%20c%2F%C3%A4_1", enc);
        assertEquals(name, FileUtil.decodeFileName(enc, "UTF8"));
        assertEquals("a%4", FileUtil.decodeFileName("a%4", "UTF8"));      // looped for ever
        // A valid escape is decoded and a malformed one is kept literally.
        assertEquals("A%zz", FileUtil.decodeFileName("%41%zz", "UTF8"));
    }

    @Test
    public void zipAFolderAndExtractAllOrOne() throws Exception {
        File zip = new File(tmp.getRoot(), "t.zip");
        Zip.execute(src.getPath(), zip.getPath());
        File out = new File(tmp.getRoot(), "out");
        Zip.extractAll(zip, out);
        assertEquals("C", read(new File(out, "sub/b.txt")));
        // Extraction restores each entry's stored modification time.
        assertEquals(OLD, new File(out, "sub/b.txt").lastModified());
        // out holds a.txt, a.tx, skip.tmp and sub, since Zip.execute packs the folder without
        // exclusions.
        assertEquals(4, new File(out, "a.txt").getParentFile().list().length);
        File one = new File(tmp.getRoot(), "one.txt");
        assertTrue(Zip.extractFile(zip, "sub/b.txt", one));
        assertEquals("C", read(one));
        File none = new File(tmp.getRoot(), "none.txt");
        assertFalse(Zip.extractFile(zip, "nothing", none));
        assertTrue(none.lastModified() > OLD + 86400000L);
    }

    @Test
    public void zipARelativeFileUnderItsOwnName() throws Exception {
        // A path relative to the working directory. The zip entry must be named b.txt, from the
        // file name alone, not from the relative path.
        String rel = new File("").getAbsoluteFile().toPath()
                .relativize(new File(src, "sub/b.txt").toPath()).toString();
        File zip = new File(tmp.getRoot(), "r.zip");
        Zip.execute(rel, zip.getPath());
        assertTrue(Zip.extractFile(zip, "b.txt", new File(tmp.getRoot(), "b")));
    }

    @Test
    public void extractAllRefusesEntriesOutsideTheFolder() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry name that climbs out of the target folder.
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write(1);
        }
        try {
            Zip.extractAll(zip, new File(tmp.getRoot(), "out"));
            fail();
        } catch (ZipException expected) {
        }
        // Nothing is written outside the target folder before the exception.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
