/*
 * Tests ImageHelp on small solid-colour images built in memory or saved as PNG in a temporary
 * folder. The helpers fill an image with one colour, read a pixel without its alpha byte, count
 * dark pixels in a rectangle and compare sizes as one "WxH" string. Checks cover reading, writing,
 * grayscale and BGR conversion, byte and string forms, resizing, and images made from text, tiles,
 * folders and text files.
 */
package shz;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageHelpTest {
    static {
        // Runs when the class is first initialised, before any test, so fonts and Graphics work
        // without a display.
        System.setProperty("java.awt.headless", "true");
    }

    private static final int RED = 0xFF0000, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    @TempDir
    Path tmp;

    private static BufferedImage image(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private File png(String path, int w, int h, int rgb) throws IOException {
        File f = tmp.resolve(path).toFile();
        f.getParentFile().mkdirs();
        ImageIO.write(image(w, h, rgb), "png", f);
        return f;
    }

    private static int rgb(BufferedImage img, int x, int y) {
        // Masks off the alpha byte so results equal the 24-bit constants.
        return img.getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * Counts pixels in [x0,x1)×[y0,y1) whose blue byte is below 128: white and blue backgrounds
     * have blue 255, so only dark ink counts.
     */
    private static int dark(BufferedImage img, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((img.getRGB(x, y) & 0xFF) < 128) n++;
        return n;
    }

    private static void assertSize(int w, int h, BufferedImage img) {
        // One string, so a failure shows both dimensions at once.
        assertEquals(w + "x" + h, img.getWidth() + "x" + img.getHeight());
    }

    @Test
    void readWriteConvertAndResize() throws IOException {
        File a = png("imgs/a.png", 20, 10, RED);
        File b = png("imgs/b.png", 20, 10, BLUE);
        BufferedImage img = ImageHelp.read(a);
        assertSize(20, 10, img);
        assertEquals(RED, rgb(img, 3, 3));
        assertEquals(BLUE, rgb(ImageHelp.read(IOHelp.getBis(b)), 3, 3));

        File out = tmp.resolve("out/c.png").toFile();
        ImageHelp.write(img, out);
        // Pixel (19,9) is the far corner of the 20×10 image.
        assertEquals(RED, rgb(ImageHelp.read(Files.readAllBytes(out.toPath())), 19, 9));
        // mended: write left its file open
        assertEquals(0, OpenFiles.count(out));

        // mended: a file that is not an image stopped convert with a NullPointerException
        Files.write(tmp.resolve("imgs/note.txt"), "text".getBytes(StandardCharsets.UTF_8));
        // Gray copies go to the sibling folder imgs-copy, keeping names and sizes.
        ImageHelp.convert(tmp.resolve("imgs").toFile(), ImageHelp::toGray);
        BufferedImage gray = ImageHelp.read(tmp.resolve("imgs-copy/b.png").toFile());
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, gray.getType());
        assertSize(20, 10, gray);

        BufferedImage bgr = ImageHelp.toRgb(img);
        assertEquals(BufferedImage.TYPE_3BYTE_BGR, bgr.getType());
        byte[] bytes = ImageHelp.toBytes(bgr);
        // 20×10 pixels at 3 bytes each make 600; Java bytes are signed, so 255 appears as -1.
        assertEquals(600, bytes.length);
        assertArrayEquals(new byte[]{-1, 0, 0}, Arrays.copyOf(bytes, 3));
        // toStr and strToBytes round-trip the bytes.
        assertArrayEquals(bytes, ImageHelp.strToBytes(ImageHelp.toStr(bgr)));
        // A 2×2 gray image holds one byte per pixel, white as 255.
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, ImageHelp.toBytes(ImageHelp.toGray(image(2, 2, WHITE))));

        BufferedImage resized = ImageHelp.resize(img, 40, 30);
        assertSize(40, 30, resized);
        assertEquals(RED, rgb(resized, 20, 15));
        // One factor scales both sides (20×10 to 40×20); two scale width and height separately.
        assertSize(40, 20, ImageHelp.scale(img, 2.0));
        assertSize(10, 30, ImageHelp.scale(img, 0.5, 3.0));
        // Fixed 30×5 target; the corner pixel shows the edge is filled.
        BufferedImage scaled = ImageHelp.scale(img, 30, 5);
        assertSize(30, 5, scaled);
        assertEquals(RED, rgb(scaled, 29, 4));
    }

    @Test
    void imagesFromTextAndTiles() throws IOException {
        BufferedImage str = ImageHelp.fromStr("A", 40, 30, Color.white, Color.blue, Color.black, "Dialog", Font.BOLD, 20, 5, 24, 0, 0, 0);
        assertSize(40, 30, str);
        assertEquals(BLUE, rgb(str, 39, 29));
        assertEquals(WHITE, rgb(str, 1, 1));
        assertTrue(dark(str, 0, 0, 40, 30) > 0);
        // mended: the 5-argument fromStr drew its text above the image
        assertTrue(dark(ImageHelp.fromStr("Hello", 100, 40, "Dialog", Font.PLAIN), 0, 0, 100, 40) > 0);
        BufferedImage grid = ImageHelp.fromStr("ABCD", 40, 40, Color.white, null, Color.black, "Dialog", Font.PLAIN, 16, 0, 16, 16, 16, 16);
        // mended: a character wrapped only after its slot had already passed w - rightlimit
        assertTrue(dark(grid, 0, 0, 32, 20) > 0 && dark(grid, 16, 20, 32, 40) > 0);
        // At 16 px per character only two fit in the 40 px width (32 px), so C and D wrap to row
        // two and x 32 to 40 of row one stays empty.
        assertEquals(0, dark(grid, 32, 0, 40, 20));

        File red = png("tiles/a.png", 8, 8, RED);
        File blue = png("tiles/b.png", 8, 8, BLUE);
        png("tiles/c.png", 8, 8, RED);
        Iterator<BufferedImage> it = Arrays.asList(ImageHelp.read(red), ImageHelp.read(blue)).iterator();
        // The supplier signals the end with null; two images take two cells, the cell around x 25
        // stays black, and the height is 20 though 30 was asked.
        BufferedImage tiles = ImageHelp.fromImages(() -> it.hasNext() ? it.next() : null, 40, 30, 6, true, false);
        assertSize(40, 20, tiles);
        assertEquals(RED, rgb(tiles, 5, 5));
        assertEquals(BLUE, rgb(tiles, 15, 5));
        assertEquals(0, rgb(tiles, 25, 5));
        // A supplier that never returns null yields the full requested 40×30.
        assertSize(40, 30, ImageHelp.fromImages(() -> image(8, 8, RED), 40, 30, 6));

        File folder = tmp.resolve("tiles").toFile();
        // mended: files drawn in parallel could take the same cell
        for (int i = 0; i < 100; i++) {
            // File order is not fixed, so any non-black colour passes; three files must take three
            // separate cells in one 10 px row, leaving x 35 empty.
            BufferedImage fromFolder = ImageHelp.fromImages(folder, 40, 30, true, false);
            assertSize(40, 10, fromFolder);
            assertTrue(rgb(fromFolder, 5, 5) != 0 && rgb(fromFolder, 15, 5) != 0 && rgb(fromFolder, 25, 5) != 0);
            assertEquals(0, rgb(fromFolder, 35, 5));
        }
        assertSize(40, 30, ImageHelp.fromImages(folder, 40, 30));
        // mended: a file that is not an image stopped the tiles with a NullPointerException
        png("mixed/a.png", 8, 8, RED);
        Files.write(tmp.resolve("mixed/b.txt"), "text".getBytes(StandardCharsets.UTF_8));
        assertEquals(RED, rgb(ImageHelp.fromImages(tmp.resolve("mixed").toFile(), 40, 30, true, false), 5, 5));

        File text = tmp.resolve("text/t.txt").toFile();
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), "a b".getBytes(StandardCharsets.UTF_8));
        BufferedImage chars = ImageHelp.fromText(text.getParentFile(), 40, 40, 10, true, false, true, Color.white, Color.blue, Color.black, "Dialog", Font.PLAIN);
        assertSize(40, 20, chars);
        // Expected: a 40×20 image whose two 20 px halves both hold ink from "a b".
        assertEquals(BLUE, rgb(chars, 20, 0));
        assertTrue(dark(chars, 0, 0, 20, 20) > 0 && dark(chars, 20, 0, 40, 20) > 0);
        assertSize(40, 40, ImageHelp.fromText(text.getParentFile(), 40, 40, "Dialog"));

        Files.write(text.toPath(), "one\n\ttwo".getBytes(StandardCharsets.UTF_8));
        BufferedImage page = ImageHelp.fromFile(text, 100, 50, "Dialog", Font.PLAIN, 12, 2, 14, 20);
        assertSize(100, 50, page);
        // Line one draws from x 0; line two starts with a tab, so its first 12 px stay blank while
        // later text does not.
        assertTrue(dark(page, 0, 0, 12, 20) > 0);
        assertEquals(0, dark(page, 0, 20, 12, 40));
        assertTrue(dark(page, 12, 20, 100, 40) > 0);
    }

    @Test
    void readMissingFileThrows() {
        // A missing file raises PRException.
        assertThrows(PRException.class, () -> ImageHelp.read(tmp.resolve("missing.png").toFile()));
    }
}
