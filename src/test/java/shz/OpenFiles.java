/*
 * Tests call count after an operation and expect 0 once the file has been closed.
 */
package shz;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Counts this process's open handles on a file, read from /proc/self/fd; 0 where that folder is
 * missing.
 */
final class OpenFiles {
    private OpenFiles() {
        throw new IllegalStateException();
    }

    static long count(File file) throws IOException {
        Path fds = Paths.get("/proc/self/fd");
        if (!Files.isDirectory(fds))
            return 0;
        // Links in /proc/self/fd name real paths, so the file is resolved the same way to compare.
        Path target = file.toPath().toRealPath();
        try (Stream<Path> links = Files.list(fds)) {
            return links.filter(p -> {
                try {
                    // Entries that cannot be read, such as descriptors closed mid-listing, count
                    // as no match.
                    return Files.readSymbolicLink(p).equals(target);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }
}
