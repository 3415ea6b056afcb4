/*
 * Checks the program's bitmap files both ways: a picture saved by ImageExporter must load back
 * through ImageLoader with the same size and pixels, alpha included. A 24-bit BMP written by
 * ImageIO must open through the main menu's file browser. Both tests work on the first root
 * FileSystemRegistry lists, placed under the host directory CARD.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.file.FileSystemRegistry;

import org.junit.Test;

import app.form.IconList;

/** Job: the program's own bitmap format ("wav"), saved and opened again. */
public class BitmapTest extends MidletTest {

    /** Makes a new w by h picture through the New form. */
    /** The first root the card lists, with its trailing '/'. */
    private static String root() {
        return (String) FileSystemRegistry.listRoots().nextElement();
    }

    @Test
    public void savedBitmapOpensAsTheSamePictureAlphaIncluded() throws Exception {
        MapEditorCanvas canvas = newImage(37, 5);
        for (int i = 0; i < canvas.pixels.length; i++) {
            canvas.pixels[i] = 0xff000000 | i * 0x010305;
        }
        // A fully transparent and a half-transparent pixel check that alpha survives the round
        // trip.
        canvas.pixels[3] = 0x00123456;
        canvas.pixels[40] = 0x80ff8000;
        int[] picture = canvas.pixels.clone();
        String path = root() + "bitmaptest.wav";

        ImageExporter.export(path, 0);
        File file = new File(CARD, path);
        // 122 + 37 * 5 * 4 = 862: a 122-byte header, then 4 bytes a pixel with no row padding,
        // since a 37-pixel row of 148 bytes is already a multiple of 4.
        assertEquals(122 + 37 * 5 * 4, file.length());

        // Loading over a fresh 3 by 3 picture means the asserted size and pixels can only come
        // from the file.
        ImageEditor.create(3, 3);
        assertTrue(ImageLoader.load(new FileInputStream(file), 0));
        assertEquals(37, canvas.mapWidth);
        assertEquals(5, canvas.mapHeight);
        assertArrayEquals(picture, canvas.pixels);
    }

    @Test
    public void openShowsA24BitBitmapMadeElsewhere() throws Exception {
        // 13 pixels of 3 bytes: each row is padded from 39 to 40 bytes.
        BufferedImage image = new BufferedImage(13, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 13; x++) {
                image.setRGB(x, y, x * 19 << 16 | y * 40 << 8 | (x + y) * 9);
            }
        }
        String name = "bitmaptest24.wav";
        Settings.basePath = root();
        File file = new File(CARD, Settings.basePath + name);
        assertTrue(ImageIO.write(image, "bmp", file));
        byte[] header = new byte[30];
        FileInputStream in = new FileInputStream(file);
        in.read(header);
        in.close();
        // Byte 28 of a BMP header holds the bits per pixel.
        assertEquals(24, header[28]);
        MapEditorCanvas canvas = newImage(3, 3);

        Menus.showMenu();
        IconList menu = (IconList) waitFor(IconList.class);
        choose(menu, 1);
        // Both screens are IconLists, so waiting for the menu to leave keeps waitFor from
        // returning the menu again.
        while (current() == menu) {
            Thread.sleep(25);
        }
        IconList browser = (IconList) waitFor(IconList.class);
        int index = 0;
        while (!browser.getItemText(index).equals(name)) {
            index++;
        }
        choose(browser, index);
        waitFor(MapEditorCanvas.class);

        assertEquals(13, canvas.mapWidth);
        assertEquals(6, canvas.mapHeight);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 13; x++) {
                // A 24-bit file has no alpha, so every opened pixel is expected fully opaque.
                assertEquals(0xff000000 | image.getRGB(x, y), canvas.pixels[x + y * 13]);
            }
        }
    }
}
