/*
 * Tests ZipHelp by building a small folder with two text files in a temporary directory and
 * packing it into zip and jar archives. Checks cover compressing and extracting, replacing
 * entries, reading single entries by full or short name, extracting selected entries to a
 * temporary folder, building plain and runnable jars, reading gzip text and refusing bad input.
 */
package shz;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipHelpTest {
    @TempDir
    Path tmp;

    private File file(String path, String text) throws IOException {
        File f = tmp.resolve(path).toFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String text(InputStream is) {
        return new String(IOHelp.read(is), StandardCharsets.UTF_8);
    }

    private static Set<String> names(File archive) throws IOException {
        // The ZipFile is closed after the names are collected.
        try (ZipFile zip = new ZipFile(archive)) {
            return zip.stream().map(ZipEntry::getName).collect(Collectors.toSet());
        }
    }

    private File folder() throws IOException {
        // Archives of this folder keep the dir/ prefix and list only files.
        file("dir/a.txt", "alpha");
        file("dir/sub/b.txt", "beta");
        return tmp.resolve("dir").toFile();
    }

    private static Set<String> set(String... items) {
        Set<String> s = new HashSet<>();
        Collections.addAll(s, items);
        return s;
    }

    @Test
    void compressAndDecompress() throws IOException {
        File zip = tmp.resolve("d.zip").toFile();
        ZipHelp.compress(Collections.singleton(folder()), zip);
        assertEquals(set("dir/a.txt", "dir/sub/b.txt"), names(zip));

        // guards that decompress creates the parent of a nested file that has no folder entry
        File out = tmp.resolve("out").toFile();
        ZipHelp.decompress(zip, out);
        assertEquals("alpha", text(new File(out, "dir/a.txt")));
        assertEquals("beta", text(new File(out, "dir/sub/b.txt")));
        // mended: decompress left the archive open
        assertEquals(0, OpenFiles.count(zip));
    }

    @Test
    void updateAndReadArchives() throws IOException {
        File zip = tmp.resolve("d.zip").toFile();
        ZipHelp.compress(Collections.singleton(folder()), zip);
        Map<String, String> changes = new HashMap<>();
        // Keys are entry names and values the paths of replacement files: dir/a.txt is replaced
        // and c.txt added.
        changes.put("dir/a.txt", file("new-a.txt", "ALPHA").getPath());
        changes.put("c.txt", file("c.txt", "gamma").getPath());
        ZipHelp.updateZipFile(zip, changes, 1024);
        assertEquals(set("c.txt", "dir/a.txt", "dir/sub/b.txt"), names(zip));

        File jar = tmp.resolve("d.jar").toFile();
        // mended: updateJarFile dropped the jar's manifest
        ZipHelp.makeRunnableJar(IOHelp.getJis(zip), jar, "demo.Main", "1.0");
        changes.clear();
        changes.put("c.txt", file("c2.txt", "delta").getPath());
        // Replaces c.txt with delta; the Main-Class check below needs the manifest kept.
        ZipHelp.updateJarFile(jar, changes, 1024);

        try (ZipFile zf = new ZipFile(zip); JarFile jf = new JarFile(jar)) {
            // The short name a.txt finds dir/a.txt, which holds ALPHA after the update.
            assertEquals("ALPHA", text(ZipHelp.getIsFromZipFile(zf, "a.txt", 1024)));
            assertEquals("delta", text(ZipHelp.getIsFromJarFile(jf, "c.txt", 1024)));
            assertEquals("demo.Main", jf.getManifest().getMainAttributes().getValue("Main-Class"));
            // A full entry path works too.
            assertEquals("beta", text(ZipHelp.getIsFromZis(IOHelp.getZis(zip), "dir/sub/b.txt", 1024)));
            assertEquals("beta", text(ZipHelp.getIsFromJis(IOHelp.getJis(jar), "b.txt", 1024)));

            try {
                // Extraction goes to one temporary folder whose path comes back; the later calls
                // fill that same folder, as each read from dir shows.
                String dir = ZipHelp.getFileFromZipFile(zf, 1024, set("a.txt"));
                assertEquals("ALPHA", text(new File(dir, "a.txt")));
                ZipHelp.getFileFromZis(IOHelp.getZis(zip), 1024, set("b.txt"));
                assertEquals("beta", text(new File(dir, "b.txt")));
                ZipHelp.getFileFromJarFile(jf, 1024, set("c.txt"));
                assertEquals("delta", text(new File(dir, "c.txt")));
                // The requested name dir/a.txt keeps its folder in the output.
                assertEquals(dir, ZipHelp.getFileFromJis(IOHelp.getJis(jar), 1024, set("dir/a.txt")));
                assertEquals("ALPHA", text(new File(dir, "dir/a.txt")));
            } finally {
                // Runs even when an assertion fails, so the extracted files are removed either
                // way.
                ZipHelp.deleteTempFolder();
            }
            // After cleanup, a.txt no longer exists in the temporary folder under the home
            // directory.
            assertFalse(new File(System.getProperty("user.home"), "from-zip-file-temp/a.txt").exists());
        }
    }

    @Test
    void makeJars() throws IOException {
        File jar = tmp.resolve("plain.jar").toFile();
        ZipHelp.makeJar(folder(), IOHelp.getJos(jar));
        assertEquals(set("dir/a.txt", "dir/sub/b.txt"), names(jar));

        File runnable = tmp.resolve("run.jar").toFile();
        // The runnable jar copies every entry of the source and adds a manifest with these values.
        ZipHelp.makeRunnableJar(IOHelp.getJis(jar), runnable, "app.Main", "1.0");
        try (JarFile jf = new JarFile(runnable)) {
            assertEquals("app.Main", jf.getManifest().getMainAttributes().getValue("Main-Class"));
            assertEquals("1.0", jf.getManifest().getMainAttributes().getValue("Manifest-Version"));
            assertEquals("beta", text(jf.getInputStream(jf.getEntry("dir/sub/b.txt"))));
        }
        // META-INF/MANIFEST.MF is the only entry added.
        assertEquals(set("META-INF/MANIFEST.MF", "dir/a.txt", "dir/sub/b.txt"), names(runnable));
        // mended: a null version on a jar with no manifest wrote no Main-Class
        ZipHelp.makeRunnableJar(IOHelp.getJis(jar), runnable, "app.Main", null);
        try (JarFile jf = new JarFile(runnable)) {
            assertEquals("app.Main", jf.getManifest().getMainAttributes().getValue("Main-Class"));
        }
    }

    @Test
    void readGzipText() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer; without it the bytes in bos would be
        // incomplete.
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write("héllo\nwörld".getBytes(StandardCharsets.UTF_8));
        }
        // The result is decoded as UTF-8, keeping é and ö.
        assertEquals("héllo\nwörld", ZipHelp.read(new ByteArrayInputStream(bos.toByteArray()), StandardCharsets.UTF_8));
    }

    @Test
    void decompressRefusesEntryOutsideTarget() throws IOException {
        File zip = tmp.resolve("evil.zip").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry name that climbs out of the target folder; extraction must throw and create
            // nothing.
            zos.putNextEntry(new ZipEntry("../x"));
            zos.write(1);
            zos.closeEntry();
        }
        assertThrows(IllegalArgumentException.class, () -> ZipHelp.decompress(zip, tmp.resolve("out").toFile()));
        assertFalse(tmp.resolve("x").toFile().exists());
    }

    @Test
    void readRejectsNonGzip() {
        byte[] plain = "not gzip".getBytes(StandardCharsets.UTF_8);
        // Bytes that are not gzip raise PRException.
        assertThrows(PRException.class, () -> ZipHelp.read(new ByteArrayInputStream(plain), StandardCharsets.UTF_8));
    }
}
