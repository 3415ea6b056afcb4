package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

import app.form.ColorMapper;
import app.form.IconList;

/** Job: Other > Adjustments > Reduce colors (the octree quantizer). */
public class QuantizerTest extends MidletTest {

    /** Makes a new 60 by 45 picture through the New form. */
    /** 2700 colours: red across, green down, blue along the diagonal; alpha as given. */
    private static void gradient(int[] pixels, int alpha) {
        for (int y = 0; y < 45; y++) {
            for (int x = 0; x < 60; x++) {
                pixels[x + y * 60] = alpha << 24 | x * 255 / 59 << 16 | y * 255 / 44 << 8 | (x + y) * 255 / 103;
            }
        }
    }

    /** Other > Adjustments > Reduce colors with its default sliders (256 colours, mode 0), then Select. */
    private static void reduceColors() throws Exception {
        Menus.showOtherMenu();
        IconList other = (IconList) waitFor(IconList.class);
        choose(other, 3);
        while (current() == other) {
            Thread.sleep(25);
        }
        choose((IconList) waitFor(IconList.class), 0);
        waitFor(PreviewCanvas.class);
        press(-5);
        waitFor(MapEditorCanvas.class);
    }

    @Test
    public void reduceColorsKeepsAtMostTheChosenNumberAndLeavesFewColoursAlone() throws Exception {
        MapEditorCanvas canvas = newImage(60, 45);
        gradient(canvas.pixels, 0xff);
        int[] picture = canvas.pixels.clone();
        reduceColors();
        HashSet colours = new HashSet();
        long difference = 0;
        for (int i = 0; i < picture.length; i++) {
            colours.add(new Integer(canvas.pixels[i]));
            for (int shift = 0; shift < 32; shift += 8) {
                difference += Math.abs((canvas.pixels[i] >>> shift & 0xff) - (picture[i] >>> shift & 0xff));
            }
        }
        assertTrue(colours.size() + " colours", colours.size() <= 256 && colours.size() > 128);
        assertTrue("difference " + difference, difference < picture.length * 3 * 8);

        // Five colours, two pairs of them one step apart, come through as they are.
        int[] few = {0xff808080, 0xff7f7f7f, 0xff0000fe, 0xff0000ff, 0xffc01020};
        for (int i = 0; i < picture.length; i++) {
            canvas.pixels[i] = few[(i / 7 + i / 60) % 5];
        }
        picture = canvas.pixels.clone();
        reduceColors();
        assertArrayEquals(picture, canvas.pixels);
    }

    @Test
    public void paletteStopsAtColorCountAndModeOneKeepsAlpha() throws Exception {
        int[] pixels = new int[60 * 45];
        gradient(pixels, 0xff);
        for (int count = 8; count <= 64; count *= 8) {
            int size = new ColorMapper(pixels, 60, 45, count, false, true).getPalette().length;
            assertTrue(size + " colours for " + count, size <= count && size > count / 2);
        }

        // Mode 1: transparent, half and opaque thirds each keep their alpha.
        int[] alphas = {0, 0x80, 0xff};
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = alphas[i % 60 / 20] << 24 | (pixels[i] & 0xffffff);
        }
        ColorMapper mapper = new ColorMapper(pixels, 60, 45, 256, true, true);
        int[] palette = mapper.getPalette();
        for (int i = 0; i < pixels.length; i++) {
            assertEquals(pixels[i] >>> 24, palette[mapper.mapColor(pixels[i])] >>> 24);
        }
    }
}
