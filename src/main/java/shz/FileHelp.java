/*
 * Locates, reads, writes, copies, deletes and scans files. Lookup first tries a path as given,
 * then walks directory trees from one or more roots. Each walk compares every entry's normalised
 * absolute path with a normalised pattern, in which a "**" segment spans any number of
 * directories. format, sps and match feed the segment table in equals. findFile and findFiles can
 * hand the walk to an executor; the walk polls a shared AtomicBoolean, which is set once the
 * caller stops waiting. Reading and writing delegate to IOHelp, while the copy, delete, rewrite
 * and scan helpers walk folders with parallel streams, so callbacks run on several threads at
 * once.
 */
package shz;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.msg.ServerFailureMsg;

/**
 * 文件工具
 */
public final class FileHelp {
    /**
     * Throwing here, rather than only hiding the constructor, also blocks instantiation through
     * reflection; every member is static.
     */
    private FileHelp() {
        throw new IllegalStateException();
    }

    //=============================================获取文件===================================================
    //==============================URL======================================
    public static File fromUrl(URL url, Charset charset) {
        // URL.getFile keeps percent escapes, so the path is decoded with Coder.urlDecode in the
        // given charset before the File is built.
        return new File(Coder.urlDecode(url.getFile(), charset));
    }

    public static File fromUrl(URL url) {
        return fromUrl(url, StandardCharsets.UTF_8);
    }

    public static File fromCls(Class<?> clz, Charset charset) {
        // The code source location is the jar file or class folder that the class was loaded from.
        return fromUrl(clz.getProtectionDomain().getCodeSource().getLocation(), charset);
    }

    public static File fromCls(Class<?> clz) {
        return fromCls(clz, StandardCharsets.UTF_8);
    }

    //==============================findFile===================================
    public static File findFile(String path, boolean tryFind, List<String> includes, Set<String> excludes, Executor executor, long timeout) {
        // A path that exists once decoded is returned at once. Only a missing one with tryFind set
        // starts a search, which returns null when nothing matches.
        if (Validator.isBlank(path))
            return null;
        final String path_ = Coder.urlDecode(path, StandardCharsets.UTF_8);
        File file = new File(path_);
        if (file.exists())
            return file;
        if (!tryFind)
            return null;
        // The flag is shared with the walk, which checks it before each root and each directory,
        // so setting it ends a search that is still running.
        final AtomicBoolean stop = new AtomicBoolean();
        // Without an executor or a positive timeout, the walk runs on the calling thread with no
        // time limit.
        if (executor == null || timeout <= 0)
            return tryFind(path_, includes, excludes, stop);
        else {
            try {
                // On timeout the task is not cancelled; the finally block sets the flag so the
                // background walk gives up at its next check. Interruption, a failure inside the
                // walk and a timeout are all rethrown through PRException.of.
                final CompletableFuture<File> future = CompletableFuture.supplyAsync(
                        () -> tryFind(path_, includes, excludes, stop),
                        executor
                );
                //see CompletableFuture#get(long timeout, TimeUnit unit)
                return future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw PRException.of(e);
            } finally {
                stop.set(true);
            }
        }
    }

    /**
     * Returns null when there is no root left to search or nothing matches, and returns early once
     * stop is set.
     */
    private static File tryFind(String path, List<String> includes, Set<String> excludes, AtomicBoolean stop) {
        char[] array = format(path);
        File include = getInclude(array);
        List<File> includes_ = include == null ? getIncludes(includes) : Collections.singletonList(include);
        if (Validator.isEmpty(includes_))
            return null;
        // Exclude patterns are char arrays in a set, which compares them by identity, so equal
        // patterns stay as separate entries.
        Set<char[]> excludes_ = getExcludes(excludes);
        if (excludes_ != null) {
            // Roots that themselves match an exclude pattern are dropped before any walking.
            includes_ = ToList.explicitCollect(
                    includes_.stream()
                            .filter(f -> !contains(f, excludes_, false)),
                    includes_.size()
            );
            if (Validator.isEmpty(includes_))
                return null;
        }
        File result = null;
        // Roots are tried in list order and the first one that yields a match wins. With the
        // defaults, the working directory is searched before the home directory.
        for (File file : includes_) {
            if (stop.get())
                break;
            result = tryFind(file, array, excludes_, stop);
            if (result != null)
                break;
        }
        return result;
    }

    //convert '\\' to '/' and handle repeat ** and /
    private static char[] format(String path) {
        // Example: "a\b//c***d/" becomes "a/b/c**d". Each run of separators turns into one '/', a
        // run of stars is cut to two, and the trailing '/' is dropped further down.
        StringBuilder sb = new StringBuilder(path.length());
        // prev1 and prev2 hold the last two characters appended, not the last two read, so skipped
        // characters do not break a run.
        char prev1 = ' ';
        char prev2 = ' ';
        char c;
        for (int i = 0; i < path.length(); i++) {
            if ((c = path.charAt(i)) == '/' || c == '\\') {
                if (prev1 != '/') {
                    sb.append('/');
                    prev2 = prev1;
                    prev1 = '/';
                }
            } else if (c == '*') {
                // A third consecutive '*' is skipped because the two characters before it are both
                // appended stars.
                if (prev1 != '*' || prev2 != '*') {
                    sb.append('*');
                    prev2 = prev1;
                    prev1 = '*';
                }
            } else {
                sb.append(c);
                prev2 = prev1;
                prev1 = c;
            }
        }
        path = sb.toString()
                .replaceAll("^(\\*\\*/){2,}", "**/")//repeat "**/" at the beginning, retain one "**/"
                .replaceAll("(/\\*\\*){2,}/", "/**/");//repeat "/**/" at the middle, retain one "/**/"
        if (path.charAt(path.length() - 1) == '/')
            path = path.substring(0, path.length() - 1);//ignore tail '/'
        char[] array = path.toCharArray();
        // On Windows every character before the first ':' is upper-cased, so "c:/data" and
        // "C:/data" format alike. idx > 0 leaves a leading ':' alone.
        int idx = Help.indexOf(':', array);
        if (idx > 0 && isWindows()) {
            for (int i = 0; i < idx; i++) {
                if (!Character.isUpperCase(array[i]))
                    array[i] = Character.toUpperCase(array[i]);
            }
            return array;
        } else return array;
    }

    private static boolean isWindows() {
        // os.name is read again on each call rather than cached.
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }

    /**
     * Only an absolute pattern gives a root. On Windows it must contain ':' and must not start
     * with '/'; elsewhere it must start with '/'.
     */
    private static File getInclude(char[] array) {
        boolean win;
        if ((win = isWindows()) && (array[0] == '/' || Help.indexOf(':', array) == -1))
            return null;
        if (!win && array[0] != '/')
            return null;
        int end = -1;
        next:
        for (int i = 0; i < array.length; i++) {
            switch (array[i]) {
                case '/':
                    end = i;
                    break;
                case '*':
                    break next;
            }
        }
        // With no '/' before the first '*', there is no fixed prefix to use as a root.
        if (end == -1)
            return null;
        File file = new File(new String(array, 0, end + 1));
        // A prefix that does not exist gives null, and the caller falls back to includes or the
        // default roots.
        return file.exists() ? file : null;
    }

    /**
     * Given entries are decoded and kept only if they exist. When none survive, the default roots
     * are returned instead, so the result is never empty.
     */
    private static List<File> getIncludes(List<String> includes) {
        if (Validator.nonBlank(includes)) {
            List<File> includes_ = ToList.explicitCollect(
                    includes.stream()
                            .filter(Validator::nonBlank)
                            .map(e -> Coder.urlDecode(e, StandardCharsets.UTF_8))
                            .map(File::new)
                            .filter(File::exists),
                    includes.size()
            );
            if (Validator.nonEmpty(includes_))
                return includes_;
        }
        // The defaults are the working directory and the home directory, then drives C: to H: on
        // Windows, or elsewhere the file separator, which names the root folder on Unix-like
        // systems.
        if (isWindows())
            return ToList.explicitCollect(
                    Stream.of(
                            System.getProperty("user.dir"),
                            System.getProperty("user.home"),
                            "C:", "D:", "E:", "F:", "G:", "H:"
                    )
                            .map(File::new),
                    8
            );
        return ToList.explicitCollect(
                Stream.of(
                        System.getProperty("user.dir"),
                        System.getProperty("user.home"),
                        System.getProperty("file.separator")
                )
                        .map(File::new),
                3
        );
    }

    /**
     * Returns null, not an empty set, when there is nothing to exclude; contains treats null as
     * excluding nothing. Each entry is decoded and passed through format so it compares like a
     * search pattern.
     */
    private static Set<char[]> getExcludes(Set<String> excludes) {
        if (Validator.isBlank(excludes))
            return null;
        return ToSet.explicitCollect(
                excludes.parallelStream()
                        .filter(Validator::nonBlank)
                        .map(e -> Coder.urlDecode(e, StandardCharsets.UTF_8))
                        .map(FileHelp::format),
                excludes.size()
        );
    }

    /**
     * Search order: the entry itself, then its non-excluded regular files, then a depth-first walk
     * into each non-excluded subfolder. A regular file that does not match ends its branch.
     */
    private static File tryFind(File file, char[] path, Set<char[]> excludes, AtomicBoolean stop) {
        if (stop.get())
            return null;
        if (equals(format(file.getAbsolutePath()), path)) {
            return file;
        }
        if (file.isFile()) {
            return null;
        }
        // Files in this folder are checked before any subfolder is entered, so within this subtree
        // a shallow match is found before a deeper one.
        File[] listFiles = file.listFiles(f -> f.isFile() && !contains(f, excludes, false));
        if (Validator.nonEmpty(listFiles)) {
            File file_ = Arrays.stream(listFiles)
                    .filter(f -> equals(format(f.getAbsolutePath()), path))
                    .findAny()
                    .orElse(null);
            if (file_ != null)
                return file_;
        }
        listFiles = file.listFiles(f -> f.isDirectory() && !contains(f, excludes, false));
        if (Validator.isEmpty(listFiles))
            return null;
        // The stream is lazy, so subfolders after the first one that yields a match are not
        // walked.
        return Arrays.stream(listFiles)
                .map(f -> tryFind(f, path, excludes, stop))
                .filter(Objects::nonNull)
                .findAny()
                .orElse(null);
    }

    /**
     * Compares a formatted path with a formatted pattern segment by segment. Cheap tail and head
     * checks settle patterns of one or two segments; longer patterns fill a table of file segments
     * by pattern segments.
     */
    private static boolean equals(char[] file, char[] path) {
        int checkTail = checkTail(file, path);//check tail
        if (checkTail == 1)
            return false;
        int plen = spLen(path);
        // The tail has already matched here, so a one-segment pattern accepts if that segment is
        // ** or if the path also has a single segment.
        if (plen == 1)//single path
            return checkTail == 4 || spLen(file) == 1;
        int checkHead = checkHead(file, path);
        if (checkHead == 1)
            return false;
        if (plen == 2)//two path
            return checkTail == 4 || checkHead == 4 || spLen(file) == 2;
        //dp move from left top to right bottom, bit 8 marks a reachable cell
        int flen = spLen(file);
        // Each int packs a segment's start above bit 10 and its exclusive end in the low 10 bits;
        // see sps.
        int[] fsps = sps(file, flen);
        int[] psps = sps(path, plen);
        int[][] dp = new int[flen][plen];
        // checkHead cannot be 1 at this point, so the top-left cell always starts reachable and
        // keeps bit 4 when the first pattern segment is **.
        dp[0][0] = checkHead;
        dp[0][0] |= 8;
        // Further cells of the first column are reachable only while the first segment is **, as
        // only ** takes more than one file segment. Further cells of the first row are reachable
        // only while their segment is **, or at the second one when the first is ** and it matches,
        // as only ** takes none.
        for (int i = 1; i < flen; i++) {
            dp[i][0] = match(file, fsps[i] >> 10, fsps[i] & 1023, path, psps[0] >> 10, psps[0] & 1023);
            // Cells after the break stay 0, so they carry no reachable bit into the inner loop.
            if (dp[i][0] != 4)
                break;
            dp[i][0] |= 8;
        }
        for (int j = 1; j < plen; j++) {
            dp[0][j] = match(file, fsps[0] >> 10, fsps[0] & 1023, path, psps[j] >> 10, psps[j] & 1023);
            if (dp[0][j] != 4 && (j > 1 || dp[0][j] == 1 || (dp[0][0] & 4) == 0))
                break;
            dp[0][j] |= 8;
        }
        for (int i = 1; i < flen; i++) {
            for (int j = 1; j < plen; j++) {
                dp[i][j] = match(file, fsps[i] >> 10, fsps[i] & 1023, path, psps[j] >> 10, psps[j] & 1023);
                // A cell becomes reachable from the diagonal when its segments match. When this
                // cell's own segment is **, reachability also flows from the left and from above,
                // so ** can stand for any number of file segments. Only the reachable bit flows.
                if (dp[i][j] != 1) {
                    dp[i][j] |= dp[i - 1][j - 1] & 8;
                    if ((dp[i][j] & 4) != 0) {
                        dp[i][j] |= dp[i][j - 1] & 8;
                        dp[i][j] |= dp[i - 1][j] & 8;
                    }
                }
            }
        }
        return (dp[flen - 1][plen - 1] & 8) != 0;
    }

    //check tail
    private static int checkTail(char[] file, final char[] path) {
        // Only the last segments are compared. A pattern shorter than two characters is rejected
        // outright, and with no '/' the whole pattern is its last segment.
        if (path.length < 2)
            return 1;
        int PL = lastSp(path);
        PL = PL == -1 ? 0 : PL + 1;
        // When lastSp returns -1, the file's tail starts at 0, just as the pattern side does
        // above.
        return match(file, lastSp(file) + 1, file.length, path, PL, path.length);
    }

    private static int lastSp(char[] array) {
        for (int i = array.length - 1; i >= 0; i--) {
            if (array[i] == '/')
                return i;
        }
        return -1;
    }

    //returns 1 for no match, 2 for match, 4 when the segment is "**"
    private static int match(char[] file, int FL, int FR, char[] path, int PL, int PR) {
        // Both ends of the file segment are checked before any table is built, and a '*' at that
        // end of the pattern accepts any character.
        // An index outside the file array, as with an empty segment or the root's empty path, is
        // reported as no match instead of being thrown.
        try {
            if (file[FR - 1] != path[PR - 1] && path[PR - 1] != '*')
                return 1;
            if (file[FL] != path[PL] && path[PL] != '*')
                return 1;
        } catch (Throwable t) {
            System.out.println(new String(file));
            return 1;
        }
        // One-character pattern: '*' accepts a segment of any length, so "*" matches "abc"; any
        // other character accepts only that same single character.
        if (PR - PL == 1)
            return path[PL] == '*' ? 2 : FR - FL <= 1 && file[FL] == path[PL] ? 2 : 1;
        // Two-character pattern: "**" gives 4 whatever the segment. Otherwise the segment must be
        // exactly two characters long, and a '*' on either side accepts any character in that
        // place.
        if (PR - PL == 2) {
            if (path[PL] == '*' && path[PL + 1] == '*')//match any
                return 4;
            if (FR - FL != 2)
                return 1;
            if (path[PL + 1] == '*')
                return file[FL] == path[PL] ? 2 : 1;
            if (path[PL] == '*')
                return file[FL + 1] == path[PL + 1] ? 2 : 1;
            return file[FL] == path[PL] && file[FL + 1] == path[PL + 1] ? 2 : 1;
        }
        // Longer patterns use a table of segment characters by pattern characters. Cell [0][0]
        // starts true because both first characters were checked above, and the rest of row 0
        // stays false, so the first characters always line up.
        boolean[][] dp = new boolean[FR - FL][PR - PL];
        dp[0][0] = true;
        for (int i = 1; i < FR - FL; i++) {
            for (int j = 1; j < PR - PL; j++) {
                if (file[i + FL] == path[j + PL] || path[j + PL] == '*') {
                    dp[i][j] |= dp[i - 1][j - 1];
                    // Reachability flows sideways and downward only around a "**" pair, so a lone
                    // '*' stands for exactly one character: "a*c" matches "abc" but not "abbc",
                    // while "a**c" also matches "abbc".
                    if (path[j - 1 + PL] == '*' && (path[j + PL] == '*' || (j >= 2 && path[j - 2 + PL] == '*'))) {
                        dp[i][j] |= dp[i][j - 1];
                        dp[i][j] |= dp[i - 1][j];
                    }
                }
            }
        }
        return dp[FR - FL - 1][PR - PL - 1] ? 2 : 1;
    }

    private static int spLen(char[] array) {
        // Counting starts at 1 and nextSp searches from idx + 1, so a leading '/' never adds a
        // segment: "/a/b" and "a/b" both give 2.
        int len = 1;
        int idx = 0;
        while ((idx = nextSp(array, idx)) != -1) {
            len++;
        }
        return len;
    }

    private static int nextSp(char[] array, int idx) {
        // Searches strictly after idx and returns -1 when no '/' follows.
        for (int i = idx + 1; i < array.length; i++) {
            if (array[i] == '/')
                return i;
        }
        return -1;
    }

    private static int checkHead(char[] file, char[] path) {
        // Only the first segment of each side is needed, so sps is asked for one entry.
        int[] fsps = sps(file, 1);
        int[] psps = sps(path, 1);
        return match(file, fsps[0] >> 10, fsps[0] & 1023, path, psps[0] >> 10, psps[0] & 1023);
    }

    //return {左（10位）+右（10位）}
    private static int[] sps(char[] array, int len) {
        // Packs each segment as start << 10 plus its exclusive end; decoding with >> 10 and & 1023
        // is exact only while ends stay below 1024. Example: "/ab/c" gives (1 << 10) + 3 = 1027
        // for "ab" and (4 << 10) + 5 = 4101 for "c".
        int[] sps = new int[len];
        // A leading '/' is skipped, so the first segment starts after it.
        int L = array[0] == '/' ? 1 : 0;
        int R = nextSp(array, L);
        R = R == -1 ? array.length : R;
        sps[0] = (L << 10) + R;
        // Each later segment starts just past the previous end, which is the '/' between them; the
        // last segment ends at the array length.
        for (int i = 1; i < len; i++) {
            sps[i] = (R + 1) << 10;
            R = nextSp(array, R + 1);
            R = R == -1 ? array.length : R;
            sps[i] += R;
        }
        return sps;
    }

    /**
     * With remove set, the first pattern matched is taken out of the set; findFiles uses this to
     * stop looking for a path once it is found. A null set matches nothing.
     */
    private static boolean contains(File file, Set<char[]> paths, boolean remove) {
        if (paths == null)
            return false;
        // The path is formatted once and reused for every pattern.
        final char[] array = format(file.getAbsolutePath());
        for (Iterator<char[]> it = paths.iterator(); it.hasNext(); ) {
            if (equals(array, it.next())) {
                if (remove)
                    it.remove();
                return true;
            }
        }
        return false;
    }

    public static File findFile(String path, long timeout) {
        // A positive timeout runs the search on the common ForkJoinPool; otherwise it runs on the
        // caller's thread.
        return findFile(path, true, null, null, timeout <= 0 ? null : ForkJoinPool.commonPool(), timeout);
    }

    public static File findFile(String path) {
        // Searches with no time limit, using the default roots and no excludes.
        return findFile(path, true, null, null, null, 0);
    }

    //==========================findFiles===========================
    public static Set<File> findFiles(Set<String> paths, boolean tryFind, boolean regex, List<String> includes, Set<String> excludes, Executor executor, long timeout) {
        // Entries that exist as given are collected first. The search runs only when tryFind is
        // set and, unless regex is set, only when some entry was not found.
        if (Validator.isBlank(paths))
            return Collections.emptySet();
        final Set<String> paths_ = ToSet.explicitCollect(paths.stream()
                .filter(Validator::nonBlank)
                .map(e -> Coder.urlDecode(e, StandardCharsets.UTF_8)), paths.size());
        // The result set is mutable and shared with the walk, which adds to it directly.
        final Set<File> result = paths_.stream().map(File::new).filter(File::exists).collect(Collectors.toSet());
        if (!tryFind || (!regex && result.size() == paths_.size()))
            return result;
        // Found entries are removed from the pattern set by their absolute path so they are not
        // searched for again.
        if (!result.isEmpty())
            paths_.removeAll(ToSet.explicitCollect(result.stream().map(File::getAbsolutePath), result.size()));
        final AtomicBoolean stop = new AtomicBoolean();
        // Executor, timeout and stop flag are handled as in findFile, and a timeout still leaves
        // the matches found so far in result.
        if (executor == null || timeout <= 0)
            tryFinds(paths_, regex, includes, excludes, result, stop);
        else {
            try {
                final CompletableFuture<Void> future = CompletableFuture.runAsync(
                        () -> tryFinds(paths_, regex, includes, excludes, result, stop),
                        executor
                );
                //see CompletableFuture#get(long timeout, TimeUnit unit)
                future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                throw PRException.of(e);
            } finally {
                stop.set(true);
            }
        }
        // The shared result set is returned when it is non-empty, otherwise an immutable empty
        // set.
        return result.isEmpty() ? Collections.emptySet() : result;
    }

    private static void tryFinds(Set<String> paths, boolean regex, List<String> includes, Set<String> excludes, Set<File> result, AtomicBoolean stop) {
        // Patterns are formatted once. Without regex, the walk removes each pattern from this set
        // as soon as it matches.
        Set<char[]> set = ToSet.explicitCollect(
                paths.stream().map(FileHelp::format),
                paths.size()
        );
        // Roots come from each pattern's absolute prefix. If any pattern gives none, the includes
        // or default roots are added as well, so relative patterns are still searched.
        List<File> includes_ = ToList.explicitCollect(
                set.stream()
                        .map(FileHelp::getInclude)
                        .filter(Objects::nonNull),
                set.size()
        );
        if (includes_.size() != set.size()) {
            if (includes_.isEmpty()) {
                includes_ = getIncludes(includes);
            } else {
                includes_.addAll(getIncludes(includes));
            }
        }
        if (includes_.isEmpty())
            return;
        Set<char[]> excludes_ = getExcludes(excludes);
        if (excludes_ != null) {
            // Roots that match an exclude pattern are dropped.
            includes_ = ToList.collect(
                    includes_.stream()
                            .filter(f -> !contains(f, excludes_, false))
            );
            if (includes_.isEmpty())
                return;
        }
        // Roots are walked in order; without regex the loop ends once every pattern has been
        // matched and removed.
        for (File file : includes_) {
            if (stop.get())
                break;
            tryFinds(file, set, regex, excludes_, result, stop);
            if (!regex && set.isEmpty())
                break;
        }
    }

    private static void tryFinds(File file, Set<char[]> paths, boolean regex, Set<char[]> excludes, Set<File> result, AtomicBoolean stop) {
        if (stop.get() || (!regex && paths.isEmpty()))
            return;
        // The folder passed in is never compared itself, only its entries. Matching files are
        // added to result, and without regex each match also consumes its pattern.
        File[] listFiles = file.listFiles(f -> f.isFile() && !contains(f, excludes, false));
        if (Validator.nonEmpty(listFiles)) {
            Arrays.stream(listFiles)
                    .filter(f -> contains(f, paths, !regex))
                    .forEach(result::add);
        }
        listFiles = file.listFiles(f -> f.isDirectory() && !contains(f, excludes, false));
        if (Validator.isEmpty(listFiles))
            return;
        // A matching folder is added and not entered; any other folder is walked in turn. With
        // regex set, patterns are kept, so every match in the tree is collected.
        Arrays.stream(listFiles)
                .forEach(f -> {
                    if (contains(f, paths, !regex)) {
                        result.add(f);
                    } else tryFinds(f, paths, regex, excludes, result, stop);
                });
    }

    public static Set<File> findFiles(Set<String> paths, long timeout) {
        // Searches with the default roots and no excludes, and each pattern is consumed on its
        // first match.
        return findFiles(paths, true, false, null, null, timeout <= 0 ? null : ForkJoinPool.commonPool(), timeout);
    }

    public static Set<File> findFiles(Set<String> paths) {
        return findFiles(paths, true, false, null, null, null, 0);
    }

    public static String getFileType(String hexStr) {
        // Keys are the upper-case hex of a file's first bytes, as getFileType(byte[]) builds them;
        // any key not listed gives "txt".
        switch (hexStr) {
            case "FFD8FF":
                return "jpg";
            case "89504E":
                return "png";
            case "474946":
                return "gif";
            case "49492A":
                return "tif";
            // This key has four digits; a longer key that starts with it is caught by default.
            case "424D":
                return "bmp";
            case "414331":
                return "dwg";
            case "384250":
                return "psd";
            case "7B5C72":
                return "rtf";
            case "3C3F78":
                return "xml";
            case "68746D":
                return "html";
            case "44656C":
                return "eml";
            case "CFAD12":
                return "dbx";
            case "214244":
                return "pst";
            case "D0CF11":
                return "xls doc";
            case "537461":
                return "mdb";
            case "FF5750":
                return "wpd";
            case "252150":
                return "eps ps";
            case "255044":
                return "pdf";
            case "AC9EBD":
                return "qdf";
            case "E38285":
                return "pwl";
            case "504B03":
                return "zip";
            case "526172":
                return "rar";
            case "574156":
                return "wav";
            case "415649":
                return "avi";
            case "2E7261":
                return "ram";
            case "2E524D":
                return "rm";
            case "000001":
                return "mpg";
            case "6D6F6F":
                return "mov";
            case "3026B2":
                return "asf";
            case "4D5468":
                return "mid";
            case "706163":
                return "java";
            case "CAFEBA":
                return "class";
            default:
                return hexStr.startsWith("424D") ? "bmp" : "txt";
        }
    }

    public static String getFileType(byte[] bytes) {
        // Empty input gives null rather than a type.
        if (Validator.isEmpty(bytes))
            return null;
        // At most three bytes are used, each as two zero-padded hex digits: bytes 0x0A and 0xFF
        // give "0AFF".
        int len = Math.min(bytes.length, 3);
        StringBuilder sb = new StringBuilder(6);
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2)
                sb.append(0);
            sb.append(hex);
        }
        return getFileType(sb.toString().toUpperCase());
    }

    public static String getFileType(InputStream is) {
        // The stream must support mark and reset, so the bytes read here are given back and the
        // caller still reads from the start.
        Validator.requireNon(!is.markSupported());
        final int N = 3;
        is.mark(N);
        byte[] bytes = new byte[N];
        try {
            // A single read may return fewer than three bytes, or -1 at end of stream. The array
            // is cut to what was read, so an empty stream gives null.
            int len = is.read(bytes, 0, N);
            if (len < N)
                bytes = Arrays.copyOf(bytes, Math.max(len, 0));
            is.reset();
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return getFileType(bytes);
    }

    public static Set<File> findFilesFromURL(URL url, boolean tryFind, boolean regex, Set<String> paths, long timeout) {
        // A null URL stands for the resource root that the context class loader resolves for "".
        url = url == null ? Thread.currentThread().getContextClassLoader().getResource("") : url;
        Objects.requireNonNull(url);
        final String protocol = url.getProtocol();
        try {
            URLConnection conn = url.openConnection();
            if ("jar".equals(protocol)) {
                JarFile jarFile = ((JarURLConnection) conn).getJarFile();
                return findFiles(
                        ToSet.collect(paths.stream().map(e -> "**/" + e)),
                        tryFind,
                        regex,
                        Collections.singletonList(ZipHelp.getFileFromJarFile(jarFile, 1024, paths)),
                        null,
                        timeout <= 0 ? null : ForkJoinPool.commonPool(),
                        timeout
                );
            }
            File file;
            // A file URL maps straight to a local File. For any other protocol, the connection's
            // content is read into the file named by the URL's path.
            if ("file".equals(protocol))
                file = fromUrl(conn.getURL());
            else {
                InputStream is = conn.getInputStream();
                file = fromUrl(url);
                IOHelp.read(is, IOHelp.getBos(file));
            }
            // A folder becomes the only root of a findFiles search for the given paths.
            if (file.isDirectory())
                return findFiles(
                        paths,
                        tryFind,
                        regex,
                        Collections.singletonList(file.getAbsolutePath()),
                        null,
                        timeout <= 0 ? null : ForkJoinPool.commonPool(),
                        timeout
                );
            // A single file can answer only a single path: more than one path gives null, and
            // otherwise the file is returned when it matches that one pattern.
            if (paths.size() > 1)
                return null;
            if (equals(file, paths.iterator().next()))
                return Collections.singleton(file);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        // Reached when the single file does not match its pattern.
        return Collections.emptySet();
    }

    public static Set<File> findFilesFromURL(Set<String> paths) {
        return findFilesFromURL(null, true, false, paths, 0);
    }

    //==============================文件操作===================================================
    public static boolean equals(File file, String path) {
        // Both sides go through format, so separator style, repeated '/' and drive-letter case do
        // not affect the result, and the string may use '*' and "**".
        return equals(format(file.getAbsolutePath()), format(path));
    }

    //==============================文件读取=======================================
    //==============================字节读取===================================
    public static void readBytes(File file, long offset, long size, int dataSize, Collection<byte[]> bytes) {
        // Offset, size and dataSize go unchanged to IOHelp.read, which fills the collection; the
        // short overloads pass 0, 0 and 1024.
        IOHelp.read(IOHelp.getBis(file), offset, size, dataSize, bytes, null);
    }

    public static void readBytes(File file, Collection<byte[]> bytes) {
        readBytes(file, 0, 0, 1024, bytes);
    }

    public static void readBytes(File file, long offset, long size, int dataSize, byte[] bytes, int dataOffset) {
        IOHelp.read(IOHelp.getBis(file), offset, size, dataSize, bytes, dataOffset, null);
    }

    public static void readBytes(File file, byte[] bytes) {
        readBytes(file, 0, 0, 1024, bytes, 0);
    }

    public static byte[] readBytes(File file, long offset, long size, int dataSize) {
        return IOHelp.read(IOHelp.getBis(file), offset, size, dataSize, null);
    }

    public static byte[] readBytes(File file) {
        return readBytes(file, 0, 0, 1024);
    }

    //==============================对象读取===================================
    public static <T> T readObject(File file, long offset, long size, int dataSize) {
        // The bytes read are handed to Serializer.deserialize. T is inferred at the call site and
        // is not checked here.
        return Serializer.deserialize(
                IOHelp.read(IOHelp.getBis(file), offset, size, dataSize, null)
        );
    }

    public static <T> T readObject(File file) {
        return readObject(file, 0, 0, 1024);
    }

    //==============================字符串读取==============================
    public static void readString(File file, Consumer<String> consumer) {
        IOHelp.read(IOHelp.getBr(file), consumer);
    }

    public static void readString(File file, Collection<String> strings) {
        IOHelp.read(IOHelp.getBr(file), strings::add);
    }

    public static String readString(File file) {
        StringWriter sw = new StringWriter();
        // The whole file is copied into a StringWriter, so it is held in memory as one string.
        IOHelp.read(IOHelp.getBr(file), sw);
        return sw.toString();
    }

    //==============================文件写出======================================
    //==============================字节写出===================================
    public static void writeBytes(File file, boolean append, Collection<byte[]> bytes) {
        // checkWriteFile runs before the stream opens, so a missing parent folder is created, and
        // an unwritable one is rejected, before anything is written.
        IOHelp.write(IOHelp.getBos(checkWriteFile(file), append, 8192), bytes);
    }

    public static File checkWriteFile(File file) {
        // Each failed check raises through ServerFailureMsg with its message.
        ServerFailureMsg.requireNon(file == null, "写出文件为空");
        File parentFile;
        // mkdirs returns false when the folder already exists, hence the exists test. A path with
        // no parent, such as a bare relative name, is rejected.
        ServerFailureMsg.requireNon((parentFile = file.getParentFile()) == null || (!parentFile.mkdirs() && !parentFile.exists()), "写出文件父文件不存在");
        ServerFailureMsg.requireNon(!parentFile.canWrite(), "写出文件父文件不可写");
        return file;
    }

    public static void writeBytes(File file, Collection<byte[]> bytes) {
        writeBytes(file, false, bytes);
    }

    public static void writeBytes(File file, boolean append, byte[] bytes) {
        IOHelp.write(IOHelp.getBos(checkWriteFile(file), append, 8192), bytes);
    }

    public static void writeBytes(File file, byte[] bytes) {
        writeBytes(file, false, bytes);
    }

    public static void writeChars(File file, boolean append, char[] chars) {
        IOHelp.write(IOHelp.getBw(checkWriteFile(file), append, 8192), chars);
    }

    public static void writeChars(File file, char[] chars) {
        writeChars(file, false, chars);
    }

    //==============================字符串写出===================================
    public static void writeString(File file, boolean append, Collection<String> strings) {
        IOHelp.write(IOHelp.getBw(checkWriteFile(file), append, 8192), strings);
    }

    public static void writeString(File file, Collection<String> strings) {
        writeString(file, false, strings);
    }

    //==============================对象写出===================================
    public static void writeObject(File file, boolean append, Object data) {
        // The object is serialized to bytes first, then written through a DataOutputStream over
        // the buffered file stream.
        IOHelp.write(
                new DataOutputStream(IOHelp.getBos(checkWriteFile(file), append, 8192)),
                Serializer.serialize(data)
        );
    }

    public static void writeObject(File file, Object data) {
        writeObject(file, false, data);
    }

    //==============================文件复制===================================
    //==============================复制文件===================================
    public static void copy(File src, File des, int dataSize) {
        // Unlike the write helpers, this does not call checkWriteFile, so the parent folder of des
        // is not created here.
        IOHelp.read(
                IOHelp.getBis(src, 8192),
                IOHelp.getBos(des, false, 8192),
                dataSize,
                null,
                null
        );
    }

    public static void copy(File src, File des) {
        copy(src, des, 1024);
    }

    public static void copyText(File src, File des) {
        // Copies through a reader and writer as text, not as raw bytes.
        IOHelp.read(IOHelp.getBr(src, 8192), IOHelp.getBw(des, false, 8192));
    }

    public static void copy(Set<File> srcs, File des, int dataSize) {
        // Each readable regular file goes into its own new folder, named by Help.uuid() under des,
        // and keeps its name, so equal names from different folders do not collide. A file whose
        // folder cannot be created is skipped.
        File desFile = checkCopyFile(des);
        // Files are copied in parallel, so order and timing vary between runs.
        srcs.parallelStream()
                .filter(Objects::nonNull)
                .filter(f -> f.exists() && f.isFile() && f.canRead())
                .forEach(f -> {
                    File new_folder = new File(desFile, Help.uuid());
                    if (new_folder.mkdirs())
                        IOHelp.read(
                                IOHelp.getBis(f, 8192),
                                IOHelp.getBos(new File(new_folder, f.getName()), false, 8192),
                                dataSize,
                                null,
                                null
                        );
                });
    }

    public static File checkCopyFile(File file) {
        ServerFailureMsg.requireNon(file == null, "拷贝输出文件为空");
        // mkdirs creates the target when it is missing; the later checks require a writable
        // folder.
        ServerFailureMsg.requireNon(!file.mkdirs() && !file.exists(), "拷贝输出文件不存在");
        ServerFailureMsg.requireNon(!file.canWrite(), "拷贝输出文件不可写");
        ServerFailureMsg.requireNon(!file.isDirectory(), "拷贝输出文件不是目录");
        return file;
    }

    public static void copy(Set<File> srcs, File des) {
        copy(srcs, des, 1024);
    }

    public static void copyText(Set<File> srcs, File des) {
        File desFile = checkCopyFile(des);
        // Copies land directly in des, named uuid + "-copy-" + the original name, and are written
        // in parallel.
        srcs.parallelStream()
                .filter(Objects::nonNull)
                .filter(f -> f.exists() && f.isFile() && f.canRead())
                .forEach(f -> IOHelp.read(
                        IOHelp.getBr(f, 8192),
                        IOHelp.getBw(new File(desFile, Help.uuid() + "-copy-" + f.getName()), false, 8192)
                ));
    }

    //==============================复制文件夹=================================
    public static void copyFolder(File src, File des, Set<String> excludes, int dataSize) {
        // Exclude patterns are formatted once here and reused at every level.
        copyFolder0(src, checkCopyFile(des), getExcludes(excludes), dataSize);
    }

    private static void copyFolder0(File oldFolder, File newFolder, Set<char[]> excludes, int dataSize) {
        // listFiles gives null for a non-folder or a read failure, and then nothing is created; an
        // empty folder is still recreated.
        Optional.ofNullable(oldFolder.listFiles(f -> !contains(f, excludes, false)))
                .ifPresent(fs -> {
                    if (newFolder.mkdirs() || newFolder.exists()) {
                        Arrays.stream(fs)
                                .parallel()
                                .forEach(f -> {
                                    // Entries are handled in parallel, and each subfolder recurses
                                    // into a same-named folder below newFolder.
                                    if (f.isFile())
                                        IOHelp.read(
                                                IOHelp.getBis(f, 8192),
                                                IOHelp.getBos(new File(newFolder, f.getName()), false, 8192),
                                                dataSize,
                                                null,
                                                null
                                        );
                                    else
                                        copyFolder0(f, new File(newFolder, f.getName()), excludes, dataSize);
                                });
                    }
                });
    }

    public static void copyFolder(File src, File des) {
        copyFolder(src, des, null, 1024);
    }

    public static void copyFolder(File file) {
        // Copies into a sibling folder named after the source; see getDcf.
        copyFolder0(file, getDcf(file), null, 1024);
    }

    /**
     * Names the target after the source name cut at its first '.', plus "-copy", in the same
     * parent: "app.v2.tar" gives "app-copy". An existing target is cleared with deleteFile first,
     * and null is returned when the folder cannot be made.
     */
    private static File getDcf(File file) {
        String name = file.getName();
        int idx;
        if ((idx = name.indexOf(".")) != -1)
            name = name.substring(0, idx);
        File des = new File(file.getParentFile(), name + "-copy");
        if (des.exists())
            deleteFile(des, null);
        return des.mkdirs() || des.exists() ? des : null;
    }

    public static void copyFolder(Set<File> srcs, File des, Set<String> excludes, int dataSize) {
        // Each readable folder is copied in parallel into des as uuid + "-copy-" + its name, and
        // all of them share one set of exclude patterns.
        File desFile = checkCopyFile(des);
        Set<char[]> excludes_ = getExcludes(excludes);
        srcs.parallelStream()
                .filter(Objects::nonNull)
                .filter(f -> f.exists() && f.isDirectory() && f.canRead())
                .forEach(f -> copyFolder0(
                        f,
                        new File(desFile, Help.uuid() + "-copy-" + f.getName()),
                        excludes_,
                        dataSize
                ));
    }

    public static void copyFolder(Set<File> srcs, File des) {
        copyFolder(srcs, des, null, 1024);
    }

    public static void copyFolder(Set<File> files) {
        copyFolder(files, getDcf(files), null, 1024);
    }

    /**
     * The target is a folder in the working directory, named by the md5 of the set's text form, so
     * the name depends on the set's iteration order.
     */
    private static File getDcf(Set<File> files) {
        return new File(
                System.getProperty("user.dir"),
                Coder.md5(Arrays.toString(files.toArray()).getBytes())
        );
    }

    //==============================删除文件=================================
    public static void deleteFile(File file, Set<String> excludes) {
        // A null file is ignored, and a file matching an exclude pattern is kept together with
        // everything it holds.
        if (file == null)
            return;
        Set<char[]> excludes_;
        if (contains(file, excludes_ = getExcludes(excludes), false))
            return;
        deleteFile0(file, excludes_);
    }

    /**
     * Only regular files are deleted; folders are walked in parallel and left in place, and
     * excluded entries are skipped with all below them. A file that cannot be deleted raises
     * through ServerFailureMsg, naming its path.
     */
    private static void deleteFile0(File file, Set<char[]> excludes) {
        if (file.isFile()) {
            ServerFailureMsg.requireNon(
                    !file.delete(),
                    "删除文件%s异常",
                    file.getAbsolutePath()
            );
        } else Optional.ofNullable(file.listFiles(f -> !contains(f, excludes, false)))
                .ifPresent(fs -> Arrays.stream(fs)
                        .parallel()
                        .forEach(f -> deleteFile0(f, excludes)));
    }

    public static void deleteFile(File file) {
        deleteFile(file, null);
    }

    public static void deleteFile(String path, Set<String> excludes) {
        // The path goes through findFile, so a path that does not exist as given is searched for
        // under the default roots and its first match is deleted.
        deleteFile(findFile(path), excludes);
    }

    public static void deleteFile(String path) {
        deleteFile(findFile(path), null);
    }

    //==============================批量删除文件=================================
    public static void deleteFile(Set<String> paths, Set<String> excludes) {
        // Paths are taken literally, without search, and only existing entries the process may read
        // are handled.
        Set<char[]> excludes_ = getExcludes(excludes);
        paths.parallelStream()
                .map(File::new)
                .filter(f -> f.exists() && f.canRead())
                .forEach(f -> deleteFile0(f, excludes_));
    }

    public static void deleteFile(Set<String> paths) {
        deleteFile(paths, null);
    }

    //==============================获取随机读取流=============================
    public static RandomAccessFile getRandomAccessFile(File file, String mode) {
        try {
            // A missing file in "r" mode, or one that cannot be opened or created, raises
            // FileNotFoundException, which is rethrown through PRException.of.
            return new RandomAccessFile(file, mode);
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Mode strings that RandomAccessFile accepts: "r" opens for reading only, and "rw" for reading
     * and writing.
     */
    public static final String F_R = "r";

    public static final String F_RW = "rw";

    /**
     * "rws" writes content and metadata through to the device on each update, while "rwd" does
     * this for content only.
     */
    public static final String F_RWS = "rws";

    public static final String F_RWD = "rwd";

    //==============================文件夹消费===================================
    public static void consumer(File file, Consumer<File> consumer) {
        // A plain file goes straight to consumer. A folder is walked in parallel, so consumer is
        // called from several threads and must cope with that.
        if (file.isFile()) {
            consumer.accept(file);
            return;
        }
        // A null listing, as for an unreadable folder, is skipped.
        Optional.ofNullable(file.listFiles())
                .ifPresent(fs -> Arrays.stream(fs)
                        .parallel()
                        .forEach(f -> {
                            if (f.isFile())
                                consumer.accept(f);
                            else
                                consumer(f, consumer);
                        }));
    }

    public static void consumer(File src, File des, BiConsumer<File, File> consumer) {
        // des must be, or become, a writable folder; consumer0 then pairs each file with its
        // target folder.
        consumer0(src, checkCopyFile(des), consumer);
    }

    /**
     * Each file is passed with the folder that mirrors its place under src: files directly in src
     * get des, and files in src/x get des/x. A src that is itself a file gets des. Target folders
     * are not created here.
     */
    private static void consumer0(File src, File des, BiConsumer<File, File> consumer) {
        if (src.isFile()) {
            consumer.accept(src, des);
            return;
        }
        Optional.ofNullable(src.listFiles())
                .ifPresent(fs -> Arrays.stream(fs)
                        .parallel()
                        .forEach(f -> {
                            if (f.isFile())
                                consumer.accept(f, des);
                            else
                                consumer0(f, new File(des, f.getName()), consumer);
                        }));
    }

    public static void consumer(File file, BiConsumer<File, File> consumer) {
        // The target is the sibling "-copy" folder that getDcf gives.
        consumer0(file, getDcf(file), consumer);
    }

    //==============================文件夹拷贝更新===================================
    public static void copyAndUpdate(File src, File des, Function<String, String> update) {
        copyAndUpdate0(src, checkCopyFile(des), update);
    }

    /**
     * Each file is rewritten line by line through update into a same-named file in its mirrored
     * folder. Files in a folder are handled in parallel, so update may run on several threads.
     */
    private static void copyAndUpdate0(File src, File des, Function<String, String> update) {
        consumer0(src, des, (s, d) -> {
            // mkdirs creates the mirrored folder on first use, and exists covers a folder already
            // made, possibly by another thread.
            if (d.mkdirs() || d.exists())
                IOHelp.read(
                        IOHelp.getBr(s),
                        IOHelp.getBw(new File(d, s.getName())),
                        update,
                        null
                );
        });
    }

    public static void copyAndUpdate(File file, Function<String, String> update) {
        copyAndUpdate0(file, getDcf(file), update);
    }

    public static void copyAndUpdate(File src, File des, String regex, String newStr) {
        // Only lines that RegexHelp.isMatch accepts go through replaceAll. regex and newStr follow
        // String.replaceAll rules, so '$' and '\' in newStr have special meaning.
        copyAndUpdate(src, des, l -> RegexHelp.isMatch(l, regex) ? l.replaceAll(regex, newStr) : l);
    }

    public static void copyAndUpdate(File src, String regex, String newStr) {
        copyAndUpdate(src, l -> RegexHelp.isMatch(l, regex) ? l.replaceAll(regex, newStr) : l);
    }

    public static void updateJavaFileImport(File src, File des, String oldStr, String newStr) {
        // Only package and import lines change, and only at the first match of oldStr, which is a
        // regular expression. With oldStr com\.a and newStr com.b, "import com.a.X;" becomes
        // "import com.b.X;".
        copyAndUpdate0(
                src,
                checkCopyFile(des),
                l -> RegexHelp.isMatch(l, "^(?:package|import) [a-z0-9]+(?:\\.[a-z0-9]+)*(?:.[a-zA-Z0-9]+)+;\\s*") ? l.replaceFirst(oldStr, newStr) : l
        );
    }

    public static void updateJavaFileImport(File src, String oldStr, String newStr) {
        updateJavaFileImport(src, getDcf(src), oldStr, newStr);
    }

    public static void replace(File src, File des, String regex, Function<Matcher, String> func) {
        // Each line is passed to RegexHelp.replace together with regex and func, which maps a
        // Matcher to text.
        copyAndUpdate0(src, checkCopyFile(des), l -> RegexHelp.replace(l, regex, func));
    }

    public static void replace(File src, String regex, Function<Matcher, String> func) {
        copyAndUpdate0(src, getDcf(src), l -> RegexHelp.replace(l, regex, func));
    }

    public static void copyAndUpdate(File src, File des, BiConsumer<String, BufferedWriter> update) {
        copyAndUpdate0(src, checkCopyFile(des), update);
    }

    /**
     * In this variant update receives each line together with the target writer and writes through
     * it itself.
     */
    private static void copyAndUpdate0(File src, File des, BiConsumer<String, BufferedWriter> update) {
        consumer0(src, des, (s, d) -> {
            if (d.mkdirs() || d.exists())
                IOHelp.read(
                        IOHelp.getBr(s),
                        IOHelp.getBw(new File(d, s.getName())),
                        update
                );
        });
    }

    public static void copyAndUpdate(File src, BiConsumer<String, BufferedWriter> update) {
        copyAndUpdate0(src, getDcf(src), update);
    }

    /**
     * Lines are trimmed and written without line breaks, so each file becomes a single line. Blank
     * lines and lines starting with '*' or '/' are dropped. A line not ending in {, } or ; gets a
     * trailing space so its last token does not join the next, or a line break if it holds "//".
     */
    public static void formatJavaFile(File src, File des) {
        copyAndUpdate0(src, checkCopyFile(des), (s, w) -> {
            try {
                String str = s.trim();
                if (str.length() == 0)
                    return;
                switch (str.charAt(0)) {
                    case '*':
                    case '/':
                        return;
                }
                switch (str.charAt(str.length() - 1)) {
                    case '{':
                    case '}':
                    case ';':
                        break;
                    default:
                        // A line comment ends its line, so it takes in no code joined after it.
                        str += str.contains("//") ? System.lineSeparator() : " ";
                }
                w.write(str);
            } catch (IOException e) {
                // An IOException from the writer is rethrown unchecked, because the callback
                // cannot declare it.
                throw PRException.of(e);
            }
        });
    }

    public static void formatJavaFile(File src) {
        formatJavaFile(src, getDcf(src));
    }

    /**
     * 字符串包含匹配结果
     */
    public static final class MatchColumnInfo {
        /**
         * Line number within the file, counted from 1.
         */
        private final int row;
        /**
         * Positions as the line matcher returns them; findByContains gives 1-based columns.
         */
        private final List<Integer> columns;

        public MatchColumnInfo(int row, List<Integer> columns) {
            this.row = row;
            this.columns = columns;
        }

        public int row() {
            return row;
        }

        public List<Integer> columns() {
            return columns;
        }

        @Override
        public String toString() {
            return "MatchColumnInfo{" +
                    "row=" + row +
                    ", columns=" + columns +
                    '}';
        }
    }

    /**
     * Matches for one file, keyed by its absolute path, with one entry per matching line in
     * reading order.
     */
    public static final class MatchFileInfo {
        private final String path;
        private final List<MatchColumnInfo> matchColumnInfo;

        public MatchFileInfo(String path) {
            this.path = path;
            this.matchColumnInfo = new LinkedList<>();
        }

        public String path() {
            return path;
        }

        public List<MatchColumnInfo> matchColumnInfo() {
            return matchColumnInfo;
        }

        @Override
        public String toString() {
            return "MatchFileInfo{" +
                    "path='" + path + '\'' +
                    ", matchColumnInfo=" + matchColumnInfo +
                    '}';
        }
    }

    /**
     * Totals over all files with matches. The setters take no lock, and matchColumns updates them
     * while holding this object's monitor.
     */
    public static final class MatchInfo {
        /**
         * Number of files with at least one match.
         */
        private int totalFiles;
        /**
         * Number of matching lines across those files.
         */
        private int totalRows;
        /**
         * Sum of the sizes of all column lists.
         */
        private int totalColumns;
        private final List<MatchFileInfo> matchFileInfo;

        public MatchInfo() {
            this.matchFileInfo = new LinkedList<>();
        }

        public int totalFiles() {
            return totalFiles;
        }

        public void totalFiles(int totalFiles) {
            this.totalFiles = totalFiles;
        }

        public int totalRows() {
            return totalRows;
        }

        public void totalRows(int totalRows) {
            this.totalRows = totalRows;
        }

        public int totalColumns() {
            return totalColumns;
        }

        public void totalColumns(int totalColumns) {
            this.totalColumns = totalColumns;
        }

        public List<MatchFileInfo> matchFileInfo() {
            return matchFileInfo;
        }

        @Override
        public String toString() {
            return "MatchInfo{" +
                    "totalFiles=" + totalFiles +
                    ", totalRows=" + totalRows +
                    ", totalColumns=" + totalColumns +
                    ", matchFileInfo=" + matchFileInfo +
                    '}';
        }
    }

    public static MatchInfo matchFiles(File file, Function<String, List<Integer>> func) {
        // func is applied to each line of every file under file, from several threads, and returns
        // null or an empty list for no match. Files appear in the result in completion order.
        MatchInfo matchInfo = new MatchInfo();
        consumer(file, f -> matchColumns(f, func, matchInfo));
        return matchInfo;
    }

    /**
     * Rows are counted from 1. A read error ends the file early but keeps the matches found so
     * far. Files are walked in parallel, so a file with matches is added to the shared result under
     * its lock, and totals count only files with matches.
     */
    private static void matchColumns(File file, Function<String, List<Integer>> func, MatchInfo matchInfo) {
        BufferedReader br = IOHelp.getBr(file);
        MatchFileInfo matchFileInfo = new MatchFileInfo(file.getAbsolutePath());
        String line;
        int row = 0;
        try {
            while ((line = br.readLine()) != null) {
                row++;
                List<Integer> columns = func.apply(line);
                if (Validator.nonEmpty(columns))
                    matchFileInfo.matchColumnInfo.add(new MatchColumnInfo(row, columns));
            }
        } catch (IOException e) {
            //ignore
        } finally {
            if (!matchFileInfo.matchColumnInfo.isEmpty()) synchronized (matchInfo) {
                matchInfo.matchFileInfo.add(matchFileInfo);
                matchInfo.totalFiles(matchInfo.totalFiles + 1);
                matchInfo.totalRows(matchInfo.totalRows + matchFileInfo.matchColumnInfo.size());
                // The column total adds each matching line's list size: rows with columns [1, 5]
                // and [3] add 3.
                matchInfo.totalColumns(
                        matchInfo.totalColumns +
                                matchFileInfo.matchColumnInfo.parallelStream()
                                        .map(ci -> ci.columns().size())
                                        .reduce(Integer::sum)
                                        .orElse(0)
                );
            }
            // The reader is closed whether reading ended normally or on an error.
            IOHelp.close(br);
        }
    }

    public static MatchInfo findByContains(File file, String target) {
        return matchFiles(file, line -> {
            // This first indexOf only skips lines without target; the columns are then gathered by
            // getLineColumnsOfStr.
            int index = line.indexOf(target);
            if (index == -1)
                return null;
            return getLineColumnsOfStr(
                    line,
                    target,
                    new LinkedList<>(),
                    0
            );
        });
    }

    /**
     * Collects non-overlapping occurrences from left to right as 1-based columns, recursing on the
     * rest of the line while offset counts the characters cut off. "abab" with "ab" gives [1, 3],
     * while "aaa" with "aa" gives only [1].
     */
    private static List<Integer> getLineColumnsOfStr(String line, String target, List<Integer> columns, int offset) {
        int index = line.indexOf(target);
        if (index == -1)
            return columns;
        columns.add(index + 1 + offset);
        offset += index + target.length();
        return getLineColumnsOfStr(line.substring(index + target.length()), target, columns, offset);
    }

    //==============================formatPath===========================
    public static String formatPath(String path) {
        // Blank input comes back unchanged. Otherwise backslashes become '/' and separator runs
        // collapse, while '*' and a trailing '/' are kept, unlike format: "a\b//c/" gives
        // "a/b/c/".
        if (Validator.isBlank(path))
            return path;
        final StringBuilder sb = new StringBuilder(path.length());
        append(sb, path);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String path) {
        // mark is true after a non-separator, so only the first separator of a run is written. It
        // restarts as true on each call, so a separator at the start of path is always written.
        boolean mark = true;
        char c;
        for (int i = 0; i < path.length(); i++) {
            if ((c = path.charAt(i)) == '/' || c == '\\') {
                if (!mark)
                    continue;
                mark = false;
                sb.append('/');
            } else {
                mark = true;
                sb.append(c);
            }
        }
    }

    //==============================jointPath===================================
    public static String jointPath(String prefix, String path) {
        // A blank side leaves just the other side, formatted.
        if (Validator.isBlank(prefix))
            return formatPath(path);
        if (Validator.isBlank(path))
            return formatPath(prefix);
        final StringBuilder sb = new StringBuilder(prefix.length() + path.length() + 1);
        append(sb, prefix);
        char c = path.charAt(0);
        // Exactly one '/' joins the parts. "a/" with "/b" drops the prefix's trailing '/', "a"
        // with "b" adds one, and "a" with "/b" uses the path's own, giving "a/b" each time.
        if (sb.charAt(sb.length() - 1) == '/') {
            if (c == '/' || c == '\\')
                sb.deleteCharAt(sb.length() - 1);
        } else {
            if (c != '/' && c != '\\')
                sb.append('/');
        }
        append(sb, path);
        return sb.toString();
    }
}
