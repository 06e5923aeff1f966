/*
 * Opens buffered file streams, UTF-8 readers and writers, and zip and jar streams, and runs byte,
 * line and character copy loops over them. Output openers create missing parent folders, and IO
 * failures are rethrown through PRException.of. Byte reads go through read0 and line reads through
 * lines. In their finally step the stream is closed quietly when after is null; otherwise it is
 * handed to after, which then decides when to close it. The write methods close their target in
 * every case, even when writing fails.
 */
package shz;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 流工具
 * <p>
 * 读取方法的after为null时读取结束即关闭流，否则交由after处理
 */
public final class IOHelp {
    private IOHelp() {
        throw new IllegalStateException();
    }

    //==============================获取流===================================
    private static FileInputStream fis(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 父文件夹不存在时创建
     */
    private static FileOutputStream fos(File file, boolean append) {
        // getAbsoluteFile is needed because a bare name like a.txt has no parent of its own; its
        // absolute form has the working directory as parent.
        File parent = file.getAbsoluteFile().getParentFile();
        // The result of mkdirs is not checked. If the folder still cannot be made, the
        // FileOutputStream constructor fails and that failure is rethrown.
        if (parent != null)
            parent.mkdirs();
        try {
            return new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedInputStream getBis(File file, int bufferSize) {
        return new BufferedInputStream(fis(file), bufferSize);
    }

    public static BufferedInputStream getBis(File file) {
        return getBis(file, 8192);
    }

    public static BufferedInputStream getBis(String path) {
        return getBis(new File(path));
    }

    public static BufferedOutputStream getBos(File file, boolean append, int bufferSize) {
        return new BufferedOutputStream(fos(file, append), bufferSize);
    }

    public static BufferedOutputStream getBos(File file) {
        return getBos(file, false, 8192);
    }

    public static BufferedReader getBr(File file, int bufferSize) {
        // Text is always decoded as UTF-8, whatever the platform's default charset is.
        return new BufferedReader(new InputStreamReader(fis(file), StandardCharsets.UTF_8), bufferSize);
    }

    public static BufferedReader getBr(File file) {
        return getBr(file, 8192);
    }

    public static BufferedWriter getBw(File file, boolean append, int bufferSize) {
        // Text is always encoded as UTF-8, matching getBr.
        return new BufferedWriter(new OutputStreamWriter(fos(file, append), StandardCharsets.UTF_8), bufferSize);
    }

    public static BufferedWriter getBw(File file) {
        return getBw(file, false, 8192);
    }

    /**
     * The zip and jar openers wrap the buffered file streams, so closing the returned stream also
     * closes the file.
     */
    public static ZipInputStream getZis(File file) {
        return new ZipInputStream(getBis(file));
    }

    public static ZipOutputStream getZos(File file) {
        return new ZipOutputStream(getBos(file));
    }

    public static JarInputStream getJis(File file) {
        try {
            // JarInputStream reads the manifest in its constructor, which is why this constructor
            // can throw IOException.
            return new JarInputStream(getBis(file));
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static JarOutputStream getJos(File file, boolean append, Manifest manifest) {
        try {
            OutputStream os = getBos(file, append, 8192);
            // Without a manifest no manifest entry is written; with one, the manifest is written
            // as the first entry.
            return manifest == null ? new JarOutputStream(os) : new JarOutputStream(os, manifest);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static JarOutputStream getJos(File file) {
        return getJos(file, false, null);
    }

    /**
     * 静默关闭非null的流
     */
    public static void close(Closeable... closeables) {
        // An IOException from one closeable is dropped so the rest still get closed. Runtime
        // exceptions are not caught.
        for (Closeable c : closeables) {
            if (c != null)
                try {
                    c.close();
                } catch (IOException ignored) {
                }
        }
    }

    //==============================字节读取===================================
    /**
     * 跳过offset字节后按dataSize分块读取size字节（size<=0时读到末尾）
     */
    private static void read0(InputStream in, long offset, long size, int dataSize, Consumer<byte[]> consumer, Consumer<InputStream> after) {
        try {
            // One byte is read before each skip so that end of stream is noticed, since skip alone
            // can keep returning 0. For offset 10, read takes 1 byte and skip(9) returns 9,
            // leaving 0. A short skip just repeats the loop with what remains.
            while (offset > 0 && in.read() != -1)
                offset -= 1 + in.skip(offset - 1);
            // dataSize must be positive. Each chunk reaches the consumer as a fresh copy cut to
            // the bytes actually read, so the consumer may keep it.
            byte[] buf = new byte[dataSize];
            // A size of zero or less means no limit, so the stream is read to its end.
            long left = size <= 0 ? Long.MAX_VALUE : size;
            int len;
            // Each request asks for no more than what is still wanted, so the total never passes
            // size. With size 2500 and dataSize 1024, the reads return up to 1024, 1024 and then
            // 452 bytes.
            while (left > 0 && (len = in.read(buf, 0, (int) Math.min(dataSize, left))) != -1) {
                consumer.accept(Arrays.copyOf(buf, len));
                left -= len;
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            // This step also runs when reading fails, so the stream is closed or handed over
            // either way.
            if (after == null)
                close(in);
            else
                after.accept(in);
        }
    }

    /**
     * Joins all chunks into one array. An empty stream, or an offset past the end, gives an empty
     * array.
     */
    public static byte[] read(InputStream in, long offset, long size, int dataSize, Consumer<InputStream> after) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        read0(in, offset, size, dataSize, b -> bos.write(b, 0, b.length), after);
        return bos.toByteArray();
    }

    public static void read(InputStream in, long offset, long size, int dataSize, Collection<byte[]> bytes, Consumer<InputStream> after) {
        // Each chunk is added as its own array, so the elements are at most dataSize long and
        // follow the actual read sizes.
        read0(in, offset, size, dataSize, bytes::add, after);
    }

    /**
     * 读入bytes中自dataOffset起的位置，至多读满数组
     */
    public static void read(InputStream in, long offset, long size, int dataSize, byte[] bytes, int dataOffset, Consumer<InputStream> after) {
        // The position lives in a one-element array so the lambda can move it forward.
        int[] position = {dataOffset};
        // space limits the request so copying never runs past the end of bytes. For length 10 and
        // dataOffset 4 with size 0, at most 6 bytes are read.
        long space = bytes.length - dataOffset;
        read0(in, offset, size <= 0 ? space : Math.min(size, space), dataSize, b -> {
            System.arraycopy(b, 0, bytes, position[0], b.length);
            position[0] += b.length;
        }, after);
    }

    public static byte[] read(InputStream in, int dataSize, Consumer<InputStream> after) {
        // Offset 0 and size 0 read the whole stream.
        return read(in, 0, 0, dataSize, after);
    }

    public static byte[] read(InputStream in) {
        return read(in, 1024, null);
    }

    /**
     * 由in拷贝到out，update不为null时每块先经其转换
     */
    public static <I extends InputStream, O extends OutputStream> void read(I in, O out, int dataSize, Function<byte[], byte[]> update, BiConsumer<I, O> after) {
        // Unlike read0 there is no offset or limit; everything up to end of stream is copied.
        try {
            byte[] buf = new byte[dataSize];
            int len;
            while ((len = in.read(buf)) != -1) {
                if (update == null)
                    out.write(buf, 0, len);
                else
                    out.write(update.apply(Arrays.copyOf(buf, len)));
            }
            // Flushing before the finally step pushes buffered bytes out even when after keeps out
            // open.
            out.flush();
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            if (after == null)
                close(in, out);
            else
                after.accept(in, out);
        }
    }

    public static void read(InputStream in, OutputStream out) {
        read(in, out, 1024, null, null);
    }

    //==============================字符读取===================================
    private static void lines(BufferedReader br, BufferedWriter bw, BiConsumer<String, BufferedWriter> consumer, BiConsumer<BufferedReader, BufferedWriter> after) {
        // readLine strips line endings, so consumers see only the text of each line.
        try {
            String line;
            while ((line = br.readLine()) != null)
                consumer.accept(line, bw);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            if (after == null)
                close(br, bw);
            else
                after.accept(br, bw);
        }
    }

    public static void read(BufferedReader br, Consumer<String> consumer) {
        // bw is null here, and close skips nulls, so only br gets closed.
        lines(br, null, (line, bw) -> consumer.accept(line), null);
    }

    /**
     * 每行经update转换后写出，保留换行
     */
    public static void read(BufferedReader br, BufferedWriter bw, Function<String, String> update, BiConsumer<BufferedReader, BufferedWriter> after) {
        lines(br, bw, (line, w) -> {
            try {
                w.write(update.apply(line));
                // newLine writes the platform separator, so output line endings can differ from
                // the input's, and the last line always ends with one.
                w.newLine();
            } catch (IOException e) {
                // Wrapped because the lambda cannot throw the checked IOException.
                throw PRException.of(e);
            }
        }, after);
    }

    /**
     * 每行交由consumer写出
     */
    public static void read(BufferedReader br, BufferedWriter bw, BiConsumer<String, BufferedWriter> consumer) {
        lines(br, bw, consumer, null);
    }

    /**
     * 原样拷贝全部字符
     */
    public static void read(BufferedReader br, Writer writer) {
        // Unlike the line methods, every character passes through unchanged, line breaks included,
        // and both ends are always closed.
        try {
            char[] buf = new char[1024];
            int len;
            while ((len = br.read(buf)) != -1)
                writer.write(buf, 0, len);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            close(br, writer);
        }
    }

    //==============================写出===================================
    public static void write(OutputStream os, byte[] bytes) {
        write(os, Collections.singletonList(bytes));
    }

    public static void write(OutputStream os, Collection<byte[]> bytes) {
        try {
            // Arrays are written in order. On failure the stream is still closed, so it cannot be
            // used again.
            for (byte[] b : bytes)
                os.write(b);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            close(os);
        }
    }

    public static void write(Writer writer, char[] chars) {
        try {
            writer.write(chars);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            close(writer);
        }
    }

    /**
     * 每个字符串占一行
     */
    public static void write(Writer writer, Collection<String> strings) {
        try {
            for (String s : strings) {
                writer.write(s);
                // System.lineSeparator follows the running platform. An empty collection writes
                // nothing but still closes writer.
                writer.write(System.lineSeparator());
            }
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            close(writer);
        }
    }
}
