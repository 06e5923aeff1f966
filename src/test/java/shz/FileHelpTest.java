/*
 * Tests FileHelp inside a fresh temporary folder per test. Files are written with writeString and
 * read with readString, so expected text comes from nl, which ends every line with the platform
 * separator as writeString does. Coverage runs from glob matching with * and ** through I/O,
 * copying, deleting, source rewriting and search to type detection, path helpers and bad input.
 */
package shz;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import static org.junit.jupiter.api.Assertions.*;

class FileHelpTest {
    /**
     * JUnit injects a new folder for each test and removes it afterwards, so files from one test
     * do not reach another.
     */
    @TempDir
    File tmp;

    /**
     * Nested names like d/s/b.txt are never created first, so writeString must make the parent
     * folders.
     */
    private File write(String rel, String... lines) {
        File f = new File(tmp, rel);
        FileHelp.writeString(f, Arrays.asList(lines));
        return f;
    }

    private String read(File f) {
        return FileHelp.readString(f);
    }

    /**
     * The last line ends with a separator too: nl("A") is "A\n" on Unix.
     */
    private static String nl(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines)
            sb.append(l).append(System.lineSeparator());
        return sb.toString();
    }

    @Test
    void findsFilesByPattern() throws Exception {
        File a = write("d/a.txt", "a");
        File b = write("d/s/b.txt", "b");
        write("d/s/c.log", "c");
        String root = tmp.getAbsolutePath();

        assertEquals(a, FileHelp.findFile(a.getAbsolutePath()));
        // ** spans any number of folders, here d/s.
        assertEquals(b, FileHelp.findFile(root + "/**/b.txt"));
        // * is exactly one folder name, here s.
        assertEquals(Collections.singleton(b), FileHelp.findFiles(Collections.singleton(root + "/d/*/b.txt")));
        Set<File> txt = FileHelp.findFiles(Collections.singleton(root + "/**/*.txt"), true, true, null, null, null, 0);
        assertEquals(new HashSet<>(Arrays.asList(a, b)), txt);

        assertTrue(FileHelp.equals(b, root + "/**/b.txt"));
        assertTrue(FileHelp.equals(b, root + "\\d\\s\\*.txt"));
        // b.txt lies two folders below the root, but * covers one.
        assertFalse(FileHelp.equals(b, root + "/*/b.txt"));
        // mended: a segment other than ** took several names, one name took several segments,
        // and the ** flag leaked into neighbouring cells; the root's empty path threw
        assertFalse(FileHelp.equals(new File("/a/a/b/a/b"), "/**/b/*"));
        // Whatever ** takes, the path ends in a/c, not c/c.
        assertFalse(FileHelp.equals(new File("/c/a/a/a/c"), "/**/c/c"));
        assertFalse(FileHelp.equals(new File("/data/data/data/x.txt"), "/data/*/x.txt"));
        assertFalse(FileHelp.equals(new File("/srv/app.log"), "/*/srv/*"));
        // The pattern has one name more than the path, and * does not match an empty name.
        assertFalse(FileHelp.equals(new File("/b/b"), "/b/b/*"));
        assertFalse(FileHelp.equals(a, root + "/d/**/*/a.txt"));
        assertEquals(Collections.singleton(b), FileHelp.findFiles(Collections.singleton(root + "/d/**/*/*.txt"), true, true, null, null, null, 0));
        // Matching the bare root against a relative pattern is expected to return false.
        assertFalse(FileHelp.equals(new File("/"), "**/a.txt"));

        URL url = new File(tmp, "d").toURI().toURL();
        // URL patterns are relative to the folder it points at, here d.
        Set<File> fromUrl = FileHelp.findFilesFromURL(url, true, true, Collections.singleton("**/*.txt"), 0);
        assertEquals(new HashSet<>(Arrays.asList(a, b)), fromUrl);
        assertEquals(Collections.singleton(new File(tmp, "d/s/c.log")),
                FileHelp.findFilesFromURL(url, true, false, Collections.singleton("**/s/*.log"), 0));
    }

    @Test
    void readsAndWritesFiles() throws Exception {
        File f = new File(tmp, "new/dir/data.bin");
        FileHelp.writeBytes(f, "hello".getBytes(StandardCharsets.UTF_8));
        // true appends; the arrays are written in order, giving "hello world".
        FileHelp.writeBytes(f, true, Arrays.asList(" wo".getBytes(StandardCharsets.UTF_8), "rld".getBytes(StandardCharsets.UTF_8)));
        assertEquals("hello world", new String(FileHelp.readBytes(f), StandardCharsets.UTF_8));
        // Starting at index 3 and taking 4 bytes of "hello world" gives "lo w".
        assertEquals("lo w", new String(FileHelp.readBytes(f, 3, 4, 2), StandardCharsets.UTF_8));
        List<byte[]> chunks = new ArrayList<>();
        FileHelp.readBytes(f, 6, 0, 2, chunks);
        assertEquals(3, chunks.size());
        byte[] buf = new byte[5];
        FileHelp.readBytes(f, buf);
        assertEquals("hello", new String(buf, StandardCharsets.UTF_8));

        File c = new File(tmp, "c.txt");
        FileHelp.writeChars(c, "ab".toCharArray());
        // Unlike writeString, writeChars adds no separator, so appending "cd" yields exactly
        // "abcd".
        FileHelp.writeChars(c, true, "cd".toCharArray());
        assertEquals("abcd", FileHelp.readString(c));

        File s = write("s.txt", "x", "y");
        assertEquals(nl("x", "y"), FileHelp.readString(s));
        List<String> lines = new ArrayList<>();
        // The list form yields each line with its separator removed.
        FileHelp.readString(s, lines);
        assertEquals(Arrays.asList("x", "y"), lines);

        File o = new File(tmp, "o.ser");
        FileHelp.writeObject(o, new ArrayList<>(Arrays.asList(1, 2)));
        List<Integer> back = FileHelp.readObject(o);
        assertEquals(Arrays.asList(1, 2), back);

        // Byte 6 is 'w' and the length is 11, the size of "hello world".
        try (RandomAccessFile raf = FileHelp.getRandomAccessFile(f, FileHelp.F_R)) {
            raf.seek(6);
            assertEquals('w', raf.read());
            assertEquals(11, raf.length());
        }
    }

    @Test
    void copiesAndDeletes() {
        File a = write("src/a.txt", "A");
        File b = write("src/sub/b.txt", "B");
        File src = a.getParentFile();

        File a2 = new File(tmp, "out/a2.txt");
        FileHelp.copy(a, a2);
        assertEquals(nl("A"), read(a2));
        File a3 = new File(tmp, "out/a3.txt");
        FileHelp.copyText(a, a3);
        assertEquals(nl("A"), read(a3));

        File des = new File(tmp, "des");
        // The contents of src land directly in des, so b.txt appears at des/sub/b.txt, not under a
        // src folder.
        FileHelp.copyFolder(src, des);
        assertEquals(nl("B"), read(new File(des, "sub/b.txt")));
        // With no target, the copy goes next to the source as src-copy.
        FileHelp.copyFolder(src);
        assertEquals(nl("A"), read(new File(tmp, "src-copy/a.txt")));

        // A concurrent set keeps the names correct whether consumer calls back on one thread or
        // several; only files reach it, not the folder sub.
        Set<String> names = new ConcurrentSkipListSet<>();
        FileHelp.consumer(src, f -> names.add(f.getName()));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), names);

        // Deleting a folder removes its files but, as the next checks expect, leaves the sub
        // folder in place.
        FileHelp.deleteFile(des);
        assertFalse(new File(des, "a.txt").exists());
        assertFalse(new File(des, "sub/b.txt").exists());
        assertTrue(new File(des, "sub").isDirectory());

        // mended: a plain 644 file was skipped because it is not executable
        assertFalse(a.canExecute());
        // Only paths matching the given patterns go; b.txt in the same tree stays.
        FileHelp.deleteFile(Collections.singleton(a.getAbsolutePath()));
        assertFalse(a.exists());
        assertTrue(b.exists());
    }

    @Test
    void copiesWithEdits() {
        File src = write("j/A.java", "package com.old.x;", "import com.old.y.B;", "", "/** doc */", "class A {", "  int v = 1;", "}");
        File dir = src.getParentFile();

        File up = new File(tmp, "up");
        // Every "old" becomes "new"; lines without it, the blank one included, pass through
        // unchanged.
        FileHelp.copyAndUpdate(dir, up, "old", "new");
        assertEquals(nl("package com.new.x;", "import com.new.y.B;", "", "/** doc */", "class A {", "  int v = 1;", "}"),
                read(new File(up, "A.java")));
        FileHelp.copyAndUpdate(dir, l -> l.toUpperCase());
        assertTrue(read(new File(tmp, "j-copy/A.java")).startsWith("PACKAGE COM.OLD.X;"));

        File rep = new File(tmp, "rep");
        // Each digit matched by \d is wrapped in angle brackets, so v = 1 becomes v = <1>.
        FileHelp.replace(dir, rep, "\\d", m -> "<" + m.group() + ">");
        assertTrue(read(new File(rep, "A.java")).contains("int v = <1>;"));

        File imp = new File(tmp, "imp");
        // The first argument is a regex, hence the escaped dot; package and import lines both
        // change.
        FileHelp.updateJavaFileImport(dir, imp, "com\\.old", "org.fresh");
        String text = read(new File(imp, "A.java"));
        assertTrue(text.startsWith(nl("package org.fresh.x;", "import org.fresh.y.B;")));

        File fmt = new File(tmp, "fmt");
        FileHelp.formatJavaFile(dir, fmt);
        // Expected output drops blank lines, leading indentation, the doc comment and all
        // separators.
        assertEquals("package com.old.x;import com.old.y.B;class A {int v = 1;}", read(new File(fmt, "A.java")));
        // mended: a trailing line comment took in the code joined after it
        write("j2/B.java", "class B {", "  int v = 1; // one", "  int w = 2;", "}");
        FileHelp.formatJavaFile(new File(tmp, "j2"), new File(tmp, "fmt2"));
        // A separator after a // comment keeps the next code line out of it.
        assertEquals("class B {int v = 1; // one" + System.lineSeparator() + "int w = 2;}", read(new File(tmp, "fmt2/B.java")));
    }

    @Test
    void searchesTextInFiles() {
        File a = write("m/a.txt", "abab", "none", "xab");
        write("m/s/b.txt", "ab", "no");

        // In a.txt "ab" occurs at columns 1 and 3 of row 1 and column 2 of row 3: 2 rows, 3
        // columns, all 1-based.
        FileHelp.MatchInfo info = FileHelp.findByContains(a, "ab");
        assertEquals(1, info.totalFiles());
        assertEquals(2, info.totalRows());
        assertEquals(3, info.totalColumns());
        FileHelp.MatchFileInfo fi = info.matchFileInfo().get(0);
        assertEquals(a.getAbsolutePath(), fi.path());
        assertEquals(1, fi.matchColumnInfo().get(0).row());
        assertEquals(Arrays.asList(1, 3), fi.matchColumnInfo().get(0).columns());
        assertEquals(3, fi.matchColumnInfo().get(1).row());
        assertEquals(Collections.singletonList(2), fi.matchColumnInfo().get(1).columns());
        assertEquals(0, FileHelp.findByContains(a, "zz").totalFiles());

        // A null list means the line does not match; in b.txt only row 2, "no", starts with "no".
        FileHelp.MatchInfo no = FileHelp.matchFiles(new File(tmp, "m/s"),
                l -> l.startsWith("no") ? Collections.singletonList(1) : null);
        assertEquals(1, no.totalFiles());
        assertEquals(2, no.matchFileInfo().get(0).matchColumnInfo().get(0).row());

        // mended: the parallel walk shared the totals and the list unguarded
        write("m/c.txt", "nothing");
        // c.txt lacks "ab", so only a.txt and b.txt appear, with 3 columns plus 1 making the total
        // of 4.
        Set<String> expected = new HashSet<>(Arrays.asList(a.getAbsolutePath(), new File(tmp, "m/s/b.txt").getAbsolutePath()));
        // 300 rounds make any result that depends on thread timing likely to show.
        for (int i = 0; i < 300; i++) {
            FileHelp.MatchInfo all = FileHelp.findByContains(new File(tmp, "m"), "ab");
            assertEquals(4, all.totalColumns());
            Set<String> paths = new HashSet<>();
            all.matchFileInfo().forEach(m -> paths.add(m.path()));
            assertEquals(expected, paths);
        }
    }

    @Test
    void detectsTypesAndPaths() throws Exception {
        // mended: a real BMP header (424D + size byte) fell through to "txt"
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer exists, so this guarantees real BMP bytes.
        assertTrue(ImageIO.write(img, "bmp", bmp));
        assertEquals("bmp", FileHelp.getFileType(bmp.toByteArray()));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(png.toByteArray()));
        // The first byte 0x89 is still read afterwards, so detection leaves the marked stream
        // where it was.
        assertEquals("png", FileHelp.getFileType(in));
        assertEquals(0x89, in.read());
        assertEquals("pdf", FileHelp.getFileType("%PDF-1.4".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("gif", FileHelp.getFileType("GIF89a".getBytes(StandardCharsets.US_ASCII)));// mended: was "jif"
        assertEquals("txt", FileHelp.getFileType("hello".getBytes(StandardCharsets.US_ASCII)));

        // The literal is //a\\b//c/: doubled separators collapse, backslashes turn into slashes,
        // and both ends keep a slash.
        assertEquals("/a/b/c/", FileHelp.formatPath("//a\\\\b//c/"));
        assertEquals("a/b/c", FileHelp.jointPath("a//b/", "\\c"));
        assertEquals("a/b", FileHelp.jointPath("a", "b"));
        assertEquals("b", FileHelp.jointPath("", "b"));

        File spaced = new File(tmp, "with space.txt");
        // The URL encodes the space as %20; fromUrl must give back the plain path.
        assertEquals(spaced.getAbsoluteFile(), FileHelp.fromUrl(spaced.toURI().toURL()));
        // fromCls yields the classpath root holding the class, under which its package path
        // resolves.
        File cls = FileHelp.fromCls(FileHelpTest.class);
        assertTrue(new File(cls, "shz/FileHelpTest.class").isFile());
    }

    @Test
    void rejectsBadArguments() {
        // Both null and a bare name without a folder are refused.
        assertThrows(PRException.class, () -> FileHelp.checkWriteFile(null));
        assertThrows(PRException.class, () -> FileHelp.checkWriteFile(new File("bare")));
        File plain = write("plain.txt", "p");
        assertThrows(PRException.class, () -> FileHelp.copyFolder(new File(tmp, "x"), plain));
        // Missing files surface as PRException, not an IOException.
        assertThrows(PRException.class, () -> FileHelp.readBytes(new File(tmp, "missing")));
    }

    @Test
    void emptyAndMissingInputs() {
        // A blank pattern yields null instead of throwing.
        assertNull(FileHelp.findFile("  "));
        assertNull(FileHelp.findFile(new File(tmp, "nope.txt").getAbsolutePath(), false, null, null, null, 0));
        assertNull(FileHelp.findFile(tmp.getAbsolutePath() + "/**/nope.txt"));
        assertTrue(FileHelp.findFiles(Collections.<String>emptySet()).isEmpty());
        // Empty bytes give null, unlike unrecognised content, which gives "txt".
        assertNull(FileHelp.getFileType(new byte[0]));
    }

    @Test
    void deleteKeepsExcluded() {
        File keep = write("k/keep.txt", "k");
        File gone = write("k/gone.txt", "g");
        // The pattern set names files to spare: keep.txt survives while its sibling goes.
        FileHelp.deleteFile(keep.getParentFile(), Collections.singleton(tmp.getAbsolutePath() + "/**/keep.txt"));
        assertTrue(keep.exists());
        assertFalse(gone.exists());
    }
}
