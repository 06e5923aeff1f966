/*
 * Reads, writes and rewrites zip and jar archives through java.util.zip and java.util.jar, with
 * byte copying done by IOHelp.read and IOExceptions rethrown via PRException.of. The update
 * methods rename the archive to a temporary file, stream each entry not named in the map back to
 * the original path, then append the map's files under their keys. Path lookups go through
 * isEntry, which matches either the full entry name or its last segment. The getFile methods
 * extract matches into one shared folder under the user's home and remove each matched path from
 * the caller's set. compress and makeJar walk directories recursively, decompress checks each
 * target against the destination, and makeRunnableJar copies a jar under a new manifest.
 */
package shz;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import shz.msg.ServerFailureMsg;

/**
 * <p>压缩文件帮助类</p>
 */
public final class ZipHelp {

    /**
     * Only static helpers live here; the constructor throws, so even a reflective instantiation
     * fails.
     */
    private ZipHelp() {
        throw new IllegalStateException();
    }

    /**
     * <p>
     * 更新 zip 文件中的文件
     * </p>
     * <p>
     * 若要添加一个文件，则使用 添加的路径:新文件路径 作为键值对插入，如：
     * "login.html":/home/user/login.html
     * </p>
     * <p>
     * 若要更新一个文件，则使用 原来的路径:新文件路径 作为键值对插入，如：
     * "login.html":/home/user/index.html
     * </p>
     *
     * @param file        压缩文件
     * @param packageFile 新增、更新的文件
     * @param dataSize    缓存大小
     */
    public static void updateZipFile(File file, Map<String, String> packageFile, int dataSize) {
        File tempFile;
        try {
            // createTempFile only reserves a unique name; the file it makes is deleted next,
            // because renameTo may fail when the target already exists.
            tempFile = File.createTempFile(file.getName(), null);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        FileHelp.deleteFile(tempFile);
        // After the rename, the old contents exist only in tempFile and the original path is free
        // for the rewritten archive.
        ServerFailureMsg.requireNon(!file.renameTo(tempFile), "文件不可重命名");
        // Both streams are declared outside the try so the catch, the finally and the second pass
        // below can reach them; zos stays open across both passes.
        ZipInputStream zis = null;
        ZipOutputStream zos = null;
        try {
            zis = IOHelp.getZis(tempFile);
            zos = IOHelp.getZos(file);
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entries whose exact names are keys of packageFile are dropped, so a key naming
                // an existing entry replaces it and any other key adds one. With keys
                // {"login.html"}, an archive of login.html and a.css keeps only a.css in this
                // pass.
                if (!packageFile.containsKey(entry.getName())) {
                    // A fresh ZipEntry carries only the name, so the old entry's time and comment
                    // are not copied.
                    zos.putNextEntry(new ZipEntry(entry.getName()));
                    // The callback closes the current entry so the next putNextEntry starts
                    // cleanly, without closing zos.
                    IOHelp.read(zis, zos, dataSize, null, (input, output) -> {
                        try {
                            output.closeEntry();
                        } catch (IOException ex) {
                            throw PRException.of(ex);
                        }
                    });
                }
            }
        } catch (IOException e) {
            IOHelp.close(zos);
            throw PRException.of(e);
        } finally {
            // Only the reader over the temp copy is closed here; zos is still needed for
            // appending.
            IOHelp.close(zis);
        }
        try {
            // Each map pair becomes one entry named by its key, holding the bytes of the file at
            // its value path, in the map's iteration order.
            for (Map.Entry<String, String> t : packageFile.entrySet()) {
                BufferedInputStream bis = IOHelp.getBis(t.getValue());
                zos.putNextEntry(new ZipEntry(t.getKey()));
                // This callback closes both the entry and the source file's stream, since each
                // pair opens its own input.
                IOHelp.read(bis, zos, dataSize, null, (input, output) -> {
                    try {
                        output.closeEntry();
                    } catch (IOException ex) {
                        throw PRException.of(ex);
                    } finally {
                        IOHelp.close(input);
                    }
                });
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(zos);
            // The renamed copy is removed whether or not the rewrite succeeded.
            FileHelp.deleteFile(tempFile);
        }
    }

    /**
     * Scans forward from the stream's current position for the first entry isEntry accepts and
     * returns that entry's bytes buffered in memory. It returns null for a null stream, a blank
     * path or no match, and it does not close zis.
     */
    public static InputStream getIsFromZis(ZipInputStream zis, String path, int dataSize) {
        if (zis == null || Validator.isBlank(path)) {
            return null;
        }
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (isEntry(entry, path)) {
                    return new ByteArrayInputStream(IOHelp.read(zis, dataSize, null));
                }
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return null;
    }

    // 匹配完整路径（忽略开头的 '/'）或仅匹配文件名
    private static boolean isEntry(ZipEntry entry, String path) {
        String entryName = entry.getName();
        // A leading slash is dropped, so entry "/conf/app.xml" is compared as "conf/app.xml"; path
        // "conf/app.xml" then matches on the whole name, and "app.xml" matches on the last
        // segment.
        entryName = entryName.charAt(0) == '/' ? entryName.substring(1) : entryName;
        if (path.equals(entryName)) {
            return true;
        }
        int index = entryName.lastIndexOf('/');
        // A name without '/' can only match through the full-name test above; a directory name
        // ending in '/' has an empty last segment, which matches only an empty path.
        return index != -1 && path.equals(entryName.substring(index + 1));
    }

    /**
     * Same search as getIsFromZis, but over a ZipFile's entry list, so no shared stream position
     * is consumed; the matching entry is read fully into memory.
     */
    public static InputStream getIsFromZipFile(ZipFile zip, String path, int dataSize) {
        if (zip == null || Validator.isBlank(path)) {
            return null;
        }
        Enumeration<? extends ZipEntry> entries = zip.entries();
        try {
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (isEntry(entry, path)) {
                    InputStream is = zip.getInputStream(entry);
                    return new ByteArrayInputStream(IOHelp.read(is, dataSize, null));
                }
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return null;
    }

    /**
     * Extracts entries matching any of paths into temp_folder and removes each satisfied path from
     * the caller's set. The loop ends at the stream's end or once the set is empty. zis is closed
     * in the finally, and the folder's absolute path is returned even when nothing matched.
     */
    public static String getFileFromZis(ZipInputStream zis, int dataSize, Set<String> paths) {
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null && paths.size() > 0) {
                writeFiles(zis, entry, dataSize, paths);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(zis);
        }
        return temp_folder.getAbsolutePath();
    }

    /**
     * One fixed folder under user.home, shared by every extraction call; deleteTempFolder removes
     * it.
     */
    private static final File temp_folder = new File(System.getProperty("user.home"), "from-zip-file-temp");

    private static void writeFiles(InputStream is, ZipEntry entry, int dataSize, Set<String> paths) {
        // mkdirs returns false for an existing folder, hence the exists check; if the folder can
        // neither be made nor found, the entry is skipped.
        if (temp_folder.mkdirs() || temp_folder.exists()) {
            for (Iterator<String> it = paths.iterator(); it.hasNext(); ) {
                String path = it.next();
                // Only the first matching path is written and removed per entry, so "app.xml" and
                // "conf/app.xml" both matching one entry need two such entries to both be
                // satisfied.
                if (isEntry(entry, path)) {
                    // The output is named by the requested path, not the entry name: path
                    // "app.xml" for entry "conf/app.xml" writes temp_folder/app.xml.
                    BufferedOutputStream bos = IOHelp.getBos(new File(temp_folder, path));
                    // Only the output is closed, because the input may be a shared archive stream
                    // that must keep serving later entries.
                    IOHelp.read(is, bos, dataSize, null, (input, output) -> IOHelp.close(output));
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * After this, any folder path returned earlier by the getFile methods no longer holds the
     * extracted files.
     */
    public static void deleteTempFolder() {
        FileHelp.deleteFile(temp_folder.getAbsolutePath());
    }

    public static String getFileFromZipFile(ZipFile zip, int dataSize, Set<String> paths) {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        InputStream is = null;
        try {
            while (entries.hasMoreElements() && paths.size() > 0) {
                ZipEntry entry = entries.nextElement();
                is = zip.getInputStream(entry);
                writeFiles(is, entry, dataSize, paths);
                IOHelp.close(is);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(is);
        }
        return temp_folder.getAbsolutePath();
    }

    /**
     * <p>
     * 压缩文件或目录到指定路径
     * </p>
     *
     * @param srcs  要压缩的文件或目录
     * @param des   压缩后的 zip 文件路径
     * @param slots 缓存大小
     */
    public static void compress(Set<File> srcs, File des, int slots) {
        ZipOutputStream zos = IOHelp.getZos(des);
        try {
            // Null, missing and unreadable sources are skipped; each remaining one is added at the
            // archive root with an empty prefix.
            srcs.stream().filter(Objects::nonNull).filter(f -> f.exists() && f.canRead()).forEach(f -> compress0(zos, slots, "", f));
        } finally {
            IOHelp.close(zos);
        }
    }

    /**
     * Recursively adds files under path, a prefix that is empty or ends in '/'. Compressing folder
     * "site" holding a.html and an empty "img" yields "site/a.html" and "site/img/": the trailing
     * slash keeps an empty folder as an entry, while a non-empty folder gets none of its own.
     */
    public static void compress0(ZipOutputStream zos, int dataSize, String path, File... files) {
        Arrays.stream(files).forEach(f -> {
            if (f.isFile()) {
                BufferedInputStream bis = IOHelp.getBis(f);
                try {
                    // Names are built from getName and '/', so entries use '/' whatever the
                    // platform separator is.
                    zos.putNextEntry(new ZipEntry(path + f.getName()));
                } catch (IOException e) {
                    throw PRException.of(e);
                }
                IOHelp.read(bis, zos, dataSize, null, (input, output) -> {
                    try {
                        output.closeEntry();
                    } catch (IOException ex) {
                        throw PRException.of(ex);
                    } finally {
                        IOHelp.close(input);
                    }
                });
            } else {
                File[] fs = f.listFiles();
                if (Validator.isEmpty(fs)) {
                    try {
                        zos.putNextEntry(new ZipEntry(path + f.getName() + "/"));
                    } catch (IOException e) {
                        throw PRException.of(e);
                    }
                } else {
                    compress0(zos, dataSize, path + f.getName() + "/", fs);
                }
            }
        });
    }

    public static void compress(Set<File> srcs, File des) {
        // Uses a 1024-byte buffer.
        compress(srcs, des, 1024);
    }

    /**
     * <p>
     * 解压到指定路径
     * </p>
     *
     * @param src   要解压的 zip 文件
     * @param des   解压后的文件或目录的路径
     * @param slots 缓存大小
     */
    public static void decompress(File src, File des, int slots) {
        // A null source is a no-op; des is passed to FileHelp.checkCopyFile before the archive is
        // opened.
        if (src == null) {
            return;
        }
        FileHelp.checkCopyFile(des);
        ZipFile zip;
        try {
            zip = new ZipFile(src);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        Enumeration<? extends ZipEntry> entries = zip.entries();
        InputStream is = null;
        try {
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // entryFile throws for names resolving outside des, such as "../x", before
                // anything is written for that entry.
                File f = entryFile(des, entry.getName());
                if (entry.isDirectory()) {
                    // mkdirs returns false for an existing folder, so exists also counts as
                    // success; anything else, such as a plain file in the way, ends the extraction
                    // with IllegalArgumentException.
                    if (f.mkdirs() || f.exists()) {
                        continue;
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
                is = zip.getInputStream(entry);
                // With no callback, read closes the entry stream and the output file right after the
                // entry is copied. getBos creates the parent directory, so a file entry needs no
                // directory entry before it.
                IOHelp.read(is, IOHelp.getBos(f), slots, null, null);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            // is holds at most the last entry's stream; closing zip also closes any stream it
            // handed out.
            IOHelp.close(is, zip);
        }
    }

    public static void decompress(File src, File des) {
        // Uses a 1024-byte buffer.
        decompress(src, des, 1024);
    }

    private static File entryFile(File des, String name) throws IOException {
        // A null des makes new File treat name as a path on its own, matching the
        // working-directory base below.
        File f = new File(des, name);
        String base = (des == null ? new File("") : des).getCanonicalPath();
        // Canonical paths resolve ".." segments and symbolic links before the comparison.
        String target = f.getCanonicalPath();
        // With des "/out", the prefix is "/out/": "a/b.txt" resolves to "/out/a/b.txt" and passes,
        // "../etc/x" resolves to "/etc/x" and throws with the name as message, and "/out2/x" fails
        // because of the added separator.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IllegalArgumentException(name);
        }
        return f;
    }

    /**
     * <p>
     * jar 和 zip 文件的格式是一样的，因此该方法与 {@link ZipHelp#updateZipFile(File, Map, int)} 实现相同
     * </p>
     *
     * <p>
     * 更新 jar 文件中的文件
     * </p>
     *
     * <p>
     * 若要添加一个文件，则使用 添加的路径:新文件路径 作为键值对插入，如：
     * "login.html":/home/user/login.html
     * </p>
     *
     * <p>
     * 若要更新一个文件，则使用 原来的路径:新文件路径 作为键值对插入，如：
     * "login.html":/home/user/index.html
     * </p>
     *
     * @param file        jar文件
     * @param packageFile 新增、更新的文件
     * @param dataSize    缓存大小
     */
    public static void updateJarFile(File file, Map<String, String> packageFile, int dataSize) {
        File tempFile;
        try {
            tempFile = File.createTempFile(file.getName(), null);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        FileHelp.deleteFile(tempFile);
        ServerFailureMsg.requireNon(!file.renameTo(tempFile), "文件不可重命名");
        JarInputStream jis = null;
        JarOutputStream jos = null;
        try {
            jis = IOHelp.getJis(tempFile);
            // JarInputStream reads a leading manifest itself and getNextJarEntry skips it, so the
            // manifest reaches the new jar only through getJos and is not copied twice.
            jos = IOHelp.getJos(file, false, jis.getManifest());
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                if (!packageFile.containsKey(entry.getName())) {
                    jos.putNextEntry(new JarEntry(entry.getName()));
                    IOHelp.read(jis, jos, dataSize, null, (input, output) -> {
                        try {
                            output.closeEntry();
                        } catch (IOException ex) {
                            throw PRException.of(ex);
                        }
                    });
                }
            }
        } catch (IOException e) {
            IOHelp.close(jos);
            throw PRException.of(e);
        } finally {
            IOHelp.close(jis);
        }
        try {
            for (Map.Entry<String, String> t : packageFile.entrySet()) {
                BufferedInputStream bis = IOHelp.getBis(t.getValue());
                jos.putNextEntry(new JarEntry(t.getKey()));
                IOHelp.read(bis, jos, dataSize, null, (input, output) -> {
                    try {
                        output.closeEntry();
                    } catch (IOException ex) {
                        throw PRException.of(ex);
                    } finally {
                        IOHelp.close(input);
                    }
                });
            }
        } catch (IOException e) {
            IOHelp.close(jos);
            throw PRException.of(e);
        } finally {
            IOHelp.close(jos);
            FileHelp.deleteFile(tempFile);
        }
    }

    /**
     * Jar counterpart of getIsFromZis: scans forward from the current position, returns the first
     * match's bytes in memory, and returns null when nothing matches.
     */
    public static InputStream getIsFromJis(JarInputStream jis, String path, int dataSize) {
        if (jis == null || Validator.isBlank(path)) {
            return null;
        }
        try {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null) {
                if (isEntry(entry, path)) {
                    return new ByteArrayInputStream(IOHelp.read(jis, dataSize, null));
                }
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return null;
    }

    /**
     * Jar counterpart of getIsFromZipFile, searching the JarFile's entry list.
     */
    public static InputStream getIsFromJarFile(JarFile jar, String path, int dataSize) {
        if (jar == null || Validator.isBlank(path)) {
            return null;
        }
        Enumeration<JarEntry> entries = jar.entries();
        try {
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (isEntry(entry, path)) {
                    InputStream is = jar.getInputStream(entry);
                    return new ByteArrayInputStream(IOHelp.read(is, dataSize, null));
                }
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return null;
    }

    /**
     * Jar counterpart of getFileFromZis; a manifest consumed by JarInputStream never reaches
     * writeFiles.
     */
    public static String getFileFromJis(JarInputStream jis, int dataSize, Set<String> paths) {
        try {
            JarEntry entry;
            while ((entry = jis.getNextJarEntry()) != null && paths.size() > 0) {
                writeFiles(jis, entry, dataSize, paths);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(jis);
        }
        return temp_folder.getAbsolutePath();
    }

    /**
     * Jar counterpart of getFileFromZipFile, opening and closing one stream per entry.
     */
    public static String getFileFromJarFile(JarFile jar, int dataSize, Set<String> paths) {
        Enumeration<JarEntry> entries = jar.entries();
        InputStream is = null;
        try {
            while (entries.hasMoreElements() && paths.size() > 0) {
                JarEntry entry = entries.nextElement();
                is = jar.getInputStream(entry);
                writeFiles(is, entry, dataSize, paths);
                IOHelp.close(is);
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(is);
        }
        return temp_folder.getAbsolutePath();
    }

    /**
     * <p>
     * 压缩文件到 jar 包中
     * </p>
     */
    public static void makeJar(File file, JarOutputStream jos) {
        File[] files = file.listFiles();
        if (Validator.nonEmpty(files)) {
            try {
                // Entries are named relative to file's parent, so file's own name starts each one:
                // "C:\work\app" becomes "C:/work/app", idx is 8, and "C:\work\app\x\Y.class" is
                // stored as "app/x/Y.class".
                final int idx = file.getAbsolutePath().replaceAll("\\\\", "/").lastIndexOf("/") + 1;
                for (File f : files) {
                    makeJar0(f, jos, idx);
                }
            } catch (IOException e) {
                throw PRException.of(e);
            } finally {
                // Closing jos here ends the jar, so nothing can be appended after makeJar returns.
                IOHelp.close(jos);
            }
        }
    }

    private static void makeJar0(File file, JarOutputStream jos, final int idx) throws IOException {
        // Directories are only walked; just regular files become entries, so empty folders are
        // left out of the jar.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (Validator.nonEmpty(files)) {
                for (File f : files) {
                    makeJar0(f, jos, idx);
                }
            }
        } else {
            BufferedInputStream bis = IOHelp.getBis(file);
            jos.putNextEntry(new JarEntry(file.getAbsolutePath().replaceAll("\\\\", "/").substring(idx)));
            // Copies with a fixed 1024-byte buffer and closes both the entry and the file's stream
            // in the callback.
            IOHelp.read(bis, jos, 1024, null, (input, output) -> {
                try {
                    output.closeEntry();
                } catch (IOException e) {
                    throw PRException.of(e);
                } finally {
                    IOHelp.close(input);
                }
            });
        }
    }

    /**
     * <p>
     * 创建一个可运行的 jar 包
     * </p>
     * <p>
     * 该方法 <strong>不会</strong> 自动填充 Main-Class 或者 Manifest-Version
     * </p>
     */
    public static void makeRunnableJar(JarInputStream jis, JarOutputStream jos) {
        try {
            JarEntry entry;
            // Copies every entry except the manifest from jis to jos and closes both; the new
            // jar's manifest can come only from how jos was opened.
            while ((entry = jis.getNextJarEntry()) != null) {
                // Skipping META-INF/MANIFEST.MF avoids a second copy when jis hands the manifest
                // back as an ordinary entry.
                if (JarFile.MANIFEST_NAME.equals(entry.getName())) {
                    continue;
                }
                // The original entry object is reused, keeping its metadata such as time and
                // comment; its compressed size is cleared, as the entry is compressed anew.
                entry.setCompressedSize(-1);
                jos.putNextEntry(entry);
                IOHelp.read(jis, jos, 1024, null, (input, output) -> {
                    try {
                        output.closeEntry();
                    } catch (IOException ex) {
                        throw PRException.of(ex);
                    }
                });
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(jos, jis);
        }
    }

    /**
     * <p>
     * 创建一个可运行的 jar 包
     * </p>
     * <p>
     * 若 {@code manifest} 中未包含 <strong>Main-Class</strong> 或者
     * <strong>Manifest-Version</strong> 则该方法不会自动添加
     * </p>
     */
    public static void makeRunnableJar(JarInputStream jis, File newJar, Manifest manifest) {
        // The given manifest goes to getJos unchanged; the called overload closes both streams.
        makeRunnableJar(jis, IOHelp.getJos(newJar, false, manifest));
    }

    /**
     * <p>
     * 创建一个可运行的 jar 包
     * </p>
     *
     * @param mainClass
     *            主类
     * @param version
     *            jar 包版本，允许为 <strong>null</strong>
     */
    public static void makeRunnableJar(JarInputStream jis, File newJar, String mainClass, String version) {
        Manifest manifest = jis.getManifest();
        if (manifest == null) {
            // Without a manifest in jis a blank one is built, which then gets both attributes
            // below.
            manifest = new Manifest();
        }
        Attributes attributes = manifest.getMainAttributes();
        // putValue returns the earlier Main-Class, so the check below tells whether one was
        // already present.
        String oldMainClass = attributes.putValue(Attributes.Name.MAIN_CLASS.toString(), mainClass);
        // 原清单已有 Main-Class 时不生成新的 jar 包
        if (oldMainClass != null) {
            IOHelp.close(jis);
            return;
        }
        // When no version is given, the existing Manifest-Version is kept, falling back to
        // Signature-Version, then to 1.0.
        if (version == null) {
            version = (String) attributes.get(Attributes.Name.MANIFEST_VERSION);
            if (version == null) {
                version = (String) attributes.get(Attributes.Name.SIGNATURE_VERSION);
            }
        }
        // With no version passed and neither attribute present the value is "1.0"; with
        // Manifest-Version "2.0" present it stays "2.0".
        attributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), version == null ? "1.0" : version);
        makeRunnableJar(jis, IOHelp.getJos(newJar, false, manifest));
    }

    public static String read(InputStream is, Charset charset) {
        BufferedReader br;
        try {
            // The whole stream is read into memory, then gunzipped and decoded with charset; input
            // without a gzip header fails here and is rethrown through PRException.
            br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(IOHelp.read(is))), charset));
        } catch (IOException e) {
            throw PRException.of(e);
        }
        StringWriter sw = new StringWriter();
        // Copies all decoded characters into the writer, so the result is the full decompressed
        // text.
        IOHelp.read(br, sw);
        return sw.toString();
    }

}
