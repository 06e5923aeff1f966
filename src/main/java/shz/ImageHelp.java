/*
 * Static image utilities built on java.awt BufferedImage: reading and writing through ImageIO with
 * IOExceptions rethrown as PRException, colour-space conversion, raw byte and Base64 export,
 * resizing and affine scaling, and drawing text or other images onto new RGB canvases. The mosaic
 * builders fromImages and fromText first size a grid with Help.whAndGcd, whose result they use as
 * canvas width, canvas height and square cell size. They then fill cells left to right and top to
 * bottom through shared x and y cursors. Finally they may resample the canvas back to the
 * requested size. Shorter overloads fill in white background and border and black text.
 */
package shz;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import shz.constant.ArrayConstant;

public final class ImageHelp {
    /**
     * Not instantiable: the private constructor throws even when reached by reflection.
     */
    private ImageHelp() {
        throw new IllegalStateException();
    }

    /**
     * The stream is closed in every case, also after a read failure; ImageIO.read returns null
     * when no registered reader recognises the data, so callers must check for null.
     */
    public static BufferedImage read(InputStream is) {
        try {
            return ImageIO.read(is);
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(is);
        }
    }

    /**
     * Same null result as the stream overload for data no reader recognises.
     */
    public static BufferedImage read(File file) {
        try {
            return ImageIO.read(file);
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedImage read(byte[] bytes) {
        return read(new ByteArrayInputStream(bytes));
    }

    public static void write(BufferedImage image, File file) {
        OutputStream os = null;
        try {
            // 以文件扩展名作为formatName
            String filename = file.getName();
            // The text after the last dot is used, so "photo.png" gives "png"; a name without a
            // dot makes lastIndexOf return -1, so the whole name becomes the format name.
            ImageIO.write(image, filename.substring(filename.lastIndexOf(".") + 1), os = IOHelp.getBos(file));
        } catch (IOException e) {
            throw PRException.of(e);
        } finally {
            IOHelp.close(os);
        }
    }

    public static void convert(File folder, Function<BufferedImage, BufferedImage> convert) {
        // For each pair FileHelp.consumer supplies, the first file is read as the source and the
        // converted image is written into the second, used as a directory, under the source's file
        // name.
        FileHelp.consumer(folder, (s, d) -> {
            // A file that is not a readable image reads as null and is skipped.
            BufferedImage image = read(IOHelp.getBis(s));
            // mkdirs returns false when the directory already exists, hence the exists check; the
            // image is written only if the target directory is present.
            if (image != null && (d.mkdirs() || d.exists()))
                write(convert.apply(image), new File(d, s.getName()));
        });
    }

    public static BufferedImage convert(BufferedImage image, int colorSpace, int type) {
        // When the type already matches, the same instance is returned rather than a copy, so the
        // result shares pixels with the input.
        if (image.getType() == type)
            return image;
        // The destination's image type fixes the output pixel layout, while the colour space only
        // drives the conversion step.
        return new ColorConvertOp(ColorSpace.getInstance(colorSpace), null).filter(image, new BufferedImage(image.getWidth(), image.getHeight(), type));
    }

    /**
     * type={@linkplain BufferedImage#TYPE_3BYTE_BGR}
     */
    public static BufferedImage toRgb(BufferedImage image) {
        return convert(image, ColorSpace.CS_sRGB, BufferedImage.TYPE_3BYTE_BGR);
    }

    /**
     * type={@linkplain BufferedImage#TYPE_BYTE_GRAY}
     */
    public static BufferedImage toGray(BufferedImage image) {
        return convert(image, ColorSpace.CS_GRAY, BufferedImage.TYPE_BYTE_GRAY);
    }

    public static byte[] toBytes(BufferedImage image) {
        // getDataElements returns an Object whose array type follows the raster's transfer type,
        // so the cast holds only for byte-based rasters such as those from toRgb or toGray; a
        // 10×10 TYPE_3BYTE_BGR image gives 300 bytes (width × height × bands).
        return (byte[]) image.getData().getDataElements(0, 0, image.getWidth(), image.getHeight(), null);
    }

    public static String toStr(BufferedImage image) {
        return Base64.getEncoder().encodeToString(toBytes(image));
    }

    public static byte[] strToBytes(String str) {
        // Blank input yields the shared empty array instead of reaching the decoder.
        if (Validator.isBlank(str)) return ArrayConstant.EMPTY_BYTE_ARRAY;

        byte[] decode = Base64.getDecoder().decode(str);
        for (int i = 0; i < decode.length; i++)
            if (decode[i] < 0) decode[i] += 256;
        return decode;
    }

    public static BufferedImage resize(BufferedImage image, int w, int h) {
        ColorModel cm = image.getColorModel();
        // The new image reuses the source colour model and a raster compatible with the source's,
        // so pixel layout and alpha handling match the input.
        BufferedImage resizeImage = new BufferedImage(cm, image.getRaster().createCompatibleWritableRaster(w, h), cm.isAlphaPremultiplied(), null);
        Graphics g = resizeImage.createGraphics();
        try {
            // The whole image is stretched to exactly w×h, so the aspect ratio is not preserved.
            g.drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            return resizeImage;
        } finally {
            if (g != null) g.dispose();
        }
    }

    /**
     * 实现对图片宽高以不同比率进行缩放
     *
     * @param sx 缩放比率参数：X方向的坐标缩放系数(比率)
     * @param sy 缩放比率参数：Y方向的坐标缩放系数(比率)
     */
    public static BufferedImage scale(BufferedImage image, double sx, double sy) {
        // With a null destination the op creates one sized to the transformed bounds, so a 200×100
        // image with sx 0.5 and sy 2 comes out at about 100×200.
        return new AffineTransformOp(AffineTransform.getScaleInstance(sx, sy), null).filter(image, null);
    }

    /**
     * 实现对图片宽高以统一比率进行缩放
     */
    public static BufferedImage scale(BufferedImage image, double ratio) {
        return scale(image, ratio, ratio);
    }

    /**
     * 实现对图片宽高进行缩放
     */
    public static BufferedImage scale(BufferedImage image, int w, int h) {
        // Multiplying by 1.0 forces floating-point division: a target width of 100 for a 200-wide
        // image gives 0.5, where int division would give 0.
        return scale(image, w * 1.0 / image.getWidth(), h * 1.0 / image.getHeight());
    }

    /**
     * Renders str onto a new w×h RGB canvas; with gapx or gapy zero the string is drawn once with
     * its baseline at (strx, stry), otherwise each char gets its own grid position.
     */
    public static BufferedImage fromStr(String str, int w, int h, Color backc, Color bordc, Color fontc, String fontname, int fontstyle, int fontsize, int strx, int stry, int gapx, int gapy, int rightlimit) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        try {
            g.setColor(backc);
            g.fillRect(0, 0, w, h);
            if (bordc != null) {
                g.setColor(bordc);
                // w - 1 and h - 1 keep the one-pixel outline inside the canvas.
                g.drawRect(0, 0, w - 1, h - 1);
            }
            g.setColor(fontc);
            g.setFont(new Font(fontname, fontstyle, fontsize));
            if (gapx == 0 || gapy == 0)
                g.drawString(str, bordc != null ? strx + 1 : strx, bordc != null ? stry - 1 : stry);
            else {
                // nx starts at -1 so that the first character lands in column 0.
                int nx = -1, ny = 0;
                for (char c : str.toCharArray()) {
                    // A column is used while its x still fits in w - rightlimit: with strx 0, gapx
                    // 20, w 100 and rightlimit 0, x = 0, 20, …, 100 all fit (six per row), and the
                    // seventh char wraps to the next row at nx 0; rows are not limited by h, so
                    // overflow is clipped.
                    if (strx + (nx + 1) * gapx <= w - rightlimit) nx++;
                    else {
                        ny++;
                        nx = 0;
                    }
                    g.drawString(c + "", strx + nx * gapx, stry + ny * gapy);
                }
            }
        } finally {
            if (g != null) g.dispose();
        }
        return image;
    }

    public static BufferedImage fromStr(String str, int w, int h, String fontname, int fontstyle, int fontsize, int strx, int stry, int gapx, int gapy, int rightlimit) {
        // The border is white like the background, so it cannot be seen but still shifts the text
        // by one pixel.
        return fromStr(str, w, h, Color.white, Color.white, Color.black, fontname, fontstyle, fontsize, strx, stry, gapx, gapy, rightlimit);
    }

    public static BufferedImage fromStr(String str, int w, int h, String fontname, int fontstyle, int fontsize, int strx, int stry) {
        return fromStr(str, w, h, Color.white, Color.white, Color.black, fontname, fontstyle, fontsize, strx, stry, 0, 0, 0);
    }

    public static BufferedImage fromStr(String str, int w, int h, String fontname, int fontstyle) {
        // Font size 20 with baseline y 20 places the text just below the top edge, and gap 0 draws
        // it as one run.
        return fromStr(str, w, h, fontname, fontstyle, 20, 0, 20, 0, 0, 0);
    }

    public static BufferedImage fromImages(Supplier<BufferedImage> supplier, int w, int h, int count, boolean cut, boolean compress) {
        // whg[0] and whg[1] serve as canvas width and height and whg[2] as the side of each square
        // cell.
        int[] whg = Help.whAndGcd(w, h, count, 1, cut);
        BufferedImage image = new BufferedImage(whg[0], whg[1], BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        try {
            BufferedImage img;
            for (int y = 0, x; y < whg[1]; y += whg[2])
                for (x = 0; x < whg[0]; x += whg[2]) {
                    // Drawing stops on a null from the supplier or once count is used up; the
                    // supplier is called before count is tested, so after count images one more is
                    // requested and then dropped. Setting y to the height also ends the outer
                    // loop.
                    if (((img = supplier.get()) == null) || count == 0) {
                        y = whg[1];
                        break;
                    }
                    // Each image is stretched to a square cell whatever its aspect ratio.
                    g.drawImage(img.getScaledInstance(whg[2], whg[2], Image.SCALE_SMOOTH), x, y, null);
                    count--;
                }
        } finally {
            if (g != null) g.dispose();
        }
        // Only the height is compared: when the grid height differs from h and compress is set,
        // the canvas is resampled to exactly w×h.
        if (whg[1] != h && compress) return resize(image, w, h);
        return image;
    }

    public static BufferedImage fromImages(Supplier<BufferedImage> supplier, int w, int h, int count) {
        return fromImages(supplier, w, h, count, true, true);
    }

    public static BufferedImage fromImages(File folder, int w, int h, boolean cut, boolean compress) {
        AtomicInteger count = new AtomicInteger();
        // The first pass counts every file FileHelp.consumer hands over, including ones that later
        // do not read as images, so trailing cells can stay empty.
        FileHelp.consumer(folder, f -> count.incrementAndGet());
        int[] whg = Help.whAndGcd(w, h, count.get(), 1, cut);

        BufferedImage image = new BufferedImage(whg[0], whg[1], BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        try {
            AtomicInteger x = new AtomicInteger(), y = new AtomicInteger();
            Consumer<File> draw = f -> {
                // Once the cursor has passed the last row, the remaining files are not read at
                // all.
                if (y.get() >= whg[1]) return;
                // A file that is not a readable image reads as null and is skipped.
                BufferedImage tile = read(f);
                if (tile == null) return;
                g.drawImage(tile.getScaledInstance(whg[2], whg[2], Image.SCALE_SMOOTH), x.get(), y.get(), null);
                // Each drawn tile advances one cell, and reaching the canvas width wraps to column
                // 0 of the next row, so with width 300 and cell 100 the row wraps after the third
                // tile.
                if (x.addAndGet(whg[2]) >= whg[0]) {
                    x.set(0);
                    y.addAndGet(whg[2]);
                }
            };
            // Files are walked in parallel, so each takes its cells and draws under the image's lock.
            FileHelp.consumer(folder, f -> {
                synchronized (image) {
                    draw.accept(f);
                }
            });
        } finally {
            if (g != null) g.dispose();
        }
        if (whg[1] != h && compress) return resize(image, w, h);
        return image;
    }

    public static BufferedImage fromImages(File folder, int w, int h) {
        return fromImages(folder, w, h, true, true);
    }

    public static BufferedImage fromText(File folder, int w, int h, int fontsize, boolean cut, boolean compress, boolean trim, Color backc, Color bordc, Color fontc, String fontname, int fontstyle) {
        AtomicInteger count = new AtomicInteger();
        // The first pass counts characters in each string IOHelp.read delivers, skipping
        // whitespace when trim is set, so that the grid gets one cell per drawn character.
        FileHelp.consumer(folder, f -> IOHelp.read(IOHelp.getBr(f), s -> {
            if (trim) {
                for (char c : s.toCharArray()) if (!Character.isWhitespace(c)) count.incrementAndGet();
            } else count.addAndGet(s.length());
        }));
        // fontsize goes to the grid sizing as the cell unit; glyphs are then drawn at the
        // resulting cell size, not at fontsize.
        int[] whg = Help.whAndGcd(w, h, count.get(), fontsize, cut);
        BufferedImage image = new BufferedImage(whg[0], whg[1], BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        try {
            AtomicInteger x = new AtomicInteger(), y = new AtomicInteger();
            Consumer<File> draw = f -> {
                if (y.get() >= whg[1]) return;
                IOHelp.read(IOHelp.getBr(f), s -> {
                    for (char c : s.toCharArray()) {
                        // The row check runs for every character, so drawing can stop partway
                        // through a line once the canvas is full.
                        if (y.get() >= whg[1]) break;

                        if (trim && Character.isWhitespace(c)) continue;
                        // Each char becomes its own cell-sized image with the font size equal to
                        // the cell and the baseline on the cell's bottom edge; gapx 0 draws it as
                        // a single string.
                        g.drawImage(fromStr(c + "",
                                whg[2], whg[2],
                                backc, bordc,
                                fontc, fontname,
                                fontstyle, whg[2],
                                0, whg[2], 0, 0, 0), x.get(), y.get(), null);
                        if (x.addAndGet(whg[2]) >= whg[0]) {
                            x.set(0);
                            y.addAndGet(whg[2]);
                        }
                    }
                });
            };
            // Files are walked in parallel, so each takes its cells and draws under the image's lock.
            FileHelp.consumer(folder, f -> {
                synchronized (image) {
                    draw.accept(f);
                }
            });
        } finally {
            if (g != null) g.dispose();
        }
        if (whg[1] != h && compress) return resize(image, w, h);
        return image;
    }

    public static BufferedImage fromText(File folder, int w, int h, int fontsize, String fontname) {
        // fontstyle 0 is Font.PLAIN, and cut, compress and trim are all switched on.
        return fromText(folder, w, h, fontsize, true, true, true, Color.white, Color.white, Color.black, fontname, 0);
    }

    public static BufferedImage fromText(File folder, int w, int h, String fontname) {
        return fromText(folder, w, h, 16, fontname);
    }

    public static BufferedImage fromFile(File file, int w, int h, Color backc, Color bordc, Color fontc, String fontname, int fontstyle, int fontsize, int strx, int stry, int gapy) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.createGraphics();
        try {
            g.setColor(backc);
            g.fillRect(0, 0, w, h);
            if (bordc != null) {
                g.setColor(bordc);
                g.drawRect(0, 0, w - 1, h - 1);
            }
            g.setColor(fontc);
            g.setFont(new Font(fontname, fontstyle, fontsize));
            int y = stry;
            List<String> strings = new LinkedList<>();
            // The file's text is collected into strings before any drawing starts.
            FileHelp.readString(file, strings);
            // Tabs become four spaces; each entry is drawn at strx and the baseline then moves
            // down by gapy, with no wrapping or bound check, so entries below h are clipped.
            for (String s : ToList.explicitCollect(strings.stream().map(s -> s.replaceAll("\t", "    ")), strings.size())) {
                g.drawString(s, strx, y);
                y += gapy;
            }
        } finally {
            if (g != null) g.dispose();
        }
        return image;
    }

    public static BufferedImage fromFile(File file, int w, int h, String fontname, int fontstyle, int fontsize, int strx, int stry, int gapy) {
        return fromFile(file, w, h, Color.white, Color.white, Color.black, fontname, fontstyle, fontsize, strx, stry, gapy);
    }
}
