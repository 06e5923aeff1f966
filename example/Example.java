/*
 * Exercises several library helpers in turn. It draws two ids from an SFIdProducer and splits the
 * first back into its parts. It adds two words to a BloomFilter and asks about one added word and
 * one absent word. It then writes two text files under a temporary folder, zips that folder,
 * unzips it into a sibling folder and prints each regular file found there with its trimmed text.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shz.FileHelp;
import shz.ZipHelp;
import shz.id.IdInfo;
import shz.id.SFIdProducer;
import shz.model.BloomFilter;

/**
 * Run after the build: java -cp target/classes example/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // In IdInfo's constructor order the arguments are datacenter id 1 and worker id 2, then
        // bit widths 5, 5, 41 and 12 for datacenter, worker, timestamp and sequence, which add up
        // to 63 bits.
        SFIdProducer ids = new SFIdProducer(new IdInfo(1, 2, 5, 5, 41, 12));
        long first = ids.next();
        System.out.println("ids: " + first + ", " + ids.next());
        // analyze is given the id drawn first, so the printed parts belong to that id and not to
        // the second one.
        IdInfo info = ids.analyze(first);
        System.out.println("analyze: datacenter " + info.getDatacenterId() + ", worker " + info.getWorkerId()
                + ", sequence " + info.getSequence() + ", timestamp " + info.getTimestamp());

        BloomFilter filter = BloomFilter.of(0.01, 100);
        filter.add("apple", "pear");
        System.out.println("bloom: apple " + filter.exists("apple") + ", plum " + filter.exists("plum"));

        File tmp = Files.createTempDirectory("example").toFile();
        File folder = new File(tmp, "docs");
        FileHelp.writeString(new File(folder, "a.txt"), Collections.singletonList("first"));
        // Writing under sub gives the folder a nested level, so the round trip covers more than a
        // flat list of files.
        FileHelp.writeString(new File(folder, "sub/b.txt"), Collections.singletonList("second"));
        File zip = new File(tmp, "docs.zip");
        ZipHelp.compress(Collections.singleton(folder), zip);
        File out = new File(tmp, "out");
        ZipHelp.decompress(zip, out);
        // Files.walk keeps directory handles open, so try-with-resources closes the stream. The
        // paths are sorted so the printed order does not depend on the order the file system lists
        // them.
        try (Stream<java.nio.file.Path> paths = Files.walk(out.toPath())) {
            for (java.nio.file.Path p : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                System.out.println("unzipped " + out.toPath().relativize(p) + ": " + FileHelp.readString(p.toFile()).trim());
        }
    }
}
