package app;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;


/** Main menu > Save as png: ImageExporter.export(path, 1) through PngWriter, read back by javax.imageio. */
public class PngTest extends MidletTest {

    private static final int[] COLOURS = {0xffffffff, 0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff808040};

    /** Makes a w x h picture through Main menu > New by keys and returns the canvas. */
    private static MapEditorCanvas newPicture(int w, int h) throws Exception {
        ImageExporter.image = newImage(w, h);
        return ImageExporter.image;
    }

    /** Exports the picture as png in the given save-form colour type and returns the file. */
    private static File export(String name, int pngColorType) throws Exception {
        ImageExporter.pngColorType = pngColorType;
        File file = new File(CARD, "e:/" + name);
        file.delete();
        ImageExporter.export("e:/" + name, 1);
        return file;
    }

    /** The IHDR colour type byte of the file. */
    private static int colourType(File file) throws Exception {
        byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
        return b[25];
    }

    /** Fills the picture with COLOURS; with alpha, pixel 1 is made transparent and pixel 2 half. */
    private static void paint(MapEditorCanvas c, boolean alpha) {
        for (int i = 0; i < c.pixels.length; i++) {
            c.pixels[i] = COLOURS[i % COLOURS.length];
        }
        if (alpha) {
            c.pixels[1] = 0x00000000;
            c.pixels[2] = 0x80ff0000;
        }
    }

    @Test
    public void greyscaleKeepsTheGreyOfEachPixelAndAlpha() throws Exception {
        MapEditorCanvas c = newPicture(6, 2);
        for (int a = 0; a < 2; a++) {
            paint(c, a == 1);
            File file = export("pngtest-grey" + a + ".png", 0);
            assertEquals(a == 1 ? 4 : 0, colourType(file));
            BufferedImage img = ImageIO.read(file);
            for (int i = 0; i < c.pixels.length; i++) {
                int p = c.pixels[i];
                int grey = (int) Math.round(0.299 * (p >> 16 & 0xff) + 0.587 * (p >> 8 & 0xff) + 0.114 * (p & 0xff));
                // The raster holds the stored grey (getRGB would convert it from linear grey).
                assertEquals("grey of pixel " + i, grey, img.getRaster().getSample(i % 6, i / 6, 0), 1);
                if (a == 1) {
                    assertEquals("alpha of pixel " + i, p >>> 24, img.getRaster().getSample(i % 6, i / 6, 1));
                }
            }
        }
    }

    @Test
    public void truecolorKeepsThePixelsWithAlpha() throws Exception {
        MapEditorCanvas c = newPicture(6, 2);
        for (int a = 0; a < 2; a++) {
            paint(c, a == 1);
            File file = export("pngtest-rgb" + a + ".png", 2);
            assertEquals(a == 1 ? 6 : 2, colourType(file));
            assertPixels(c, ImageIO.read(file));
        }
    }

    @Test
    public void indexedKeepsThePaletteColoursWithAlpha() throws Exception {
        MapEditorCanvas c = newPicture(6, 2);
        for (int a = 0; a < 2; a++) {
            paint(c, a == 1);
            File file = export("pngtest-indexed" + a + ".png", 3);
            // Indexed with alpha is held as colour type 3 with a tRNS chunk.
            assertEquals(3, colourType(file));
            assertPixels(c, ImageIO.read(file));
        }
    }

    /**
     * A picture big enough to fill DeflateEncoder's blocks of 16384 literals, skewed enough that
     * the first block takes dynamic Huffman codes (BTYPE 2).
     */
    @Test
    public void largePictureFillsBlocksWithDynamicCodes() throws Exception {
        MapEditorCanvas c = newPicture(200, 120);
        for (int i = 0; i < c.pixels.length; i++) {
            int x = i % 200, y = i / 200;
            c.pixels[i] = 0xff000000 | (x * y % 40) << 16 | (x / 4) << 8 | (x ^ y) & 0x1f;
        }
        c.pixels[5] = 0x40ffffff;
        File file = export("pngtest-large.png", 2);
        assertPixels(c, ImageIO.read(file));
        byte[] b = java.nio.file.Files.readAllBytes(file.toPath());
        int idat = new String(b, "ISO-8859-1").indexOf("IDAT") + 4;
        assertEquals("BTYPE of the first block", 2, (b[idat + 2] >> 1) & 3);
    }

    private static void assertPixels(MapEditorCanvas c, BufferedImage img) {
        assertEquals(c.mapWidth, img.getWidth());
        assertEquals(c.mapHeight, img.getHeight());
        for (int i = 0; i < c.pixels.length; i++) {
            int p = img.getRGB(i % c.mapWidth, i / c.mapWidth);
            // A fully transparent pixel keeps only its alpha.
            int expected = c.pixels[i] >>> 24 == 0 ? 0 : c.pixels[i];
            assertEquals("pixel " + i, Integer.toHexString(expected), Integer.toHexString(p >>> 24 == 0 ? 0 : p));
        }
    }
}
