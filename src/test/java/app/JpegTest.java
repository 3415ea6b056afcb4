package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.io.file.FileSystemRegistry;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.form.IconList;
import app.form.ItemForm;

/** Job: Save as JPEG, read back by javax.imageio's JPEG reader. */
public class JpegTest extends MidletTest {

    /** Makes a new 21 by 13 picture through the New form: a gradient with a checkerboard on it. */
    private static MapEditorCanvas newPicture() throws Exception {
        MapEditorCanvas canvas = newImage(21, 13);
        for (int y = 0; y < 13; y++) {
            for (int x = 0; x < 21; x++) {
                canvas.pixels[x + y * 21] = 0xff000000 | x * 12 << 16 | y * 19 << 8 | ((x / 2 + y / 2) % 2) * 160;
            }
        }
        return canvas;
    }


    private static String root() {
        return (String) FileSystemRegistry.listRoots().nextElement();
    }

    /** Decodes the file with javax.imageio and returns the mean difference per channel from the picture. */
    private static double difference(File file, int[] picture) throws Exception {
        BufferedImage image = ImageIO.read(file);
        assertEquals(21, image.getWidth());
        assertEquals(13, image.getHeight());
        long sum = 0;
        for (int y = 0; y < 13; y++) {
            for (int x = 0; x < 21; x++) {
                int a = image.getRGB(x, y);
                int b = picture[x + y * 21];
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs((a >> shift & 0xff) - (b >> shift & 0xff));
                }
            }
        }
        return sum / (21 * 13 * 3.0);
    }

    /** Save form: name typed on the keypad, format jpg, the quality slider held left or right to its end. */
    private static File saveThroughForm(String digits, int arrow) throws Exception {
        Settings.basePath = root();
        Menus.showMenu();
        choose((IconList) waitFor(IconList.class), 2);
        waitFor(ItemForm.class);
        press(-2);
        for (int i = 0; i < 40; i++) {
            press(-8);
        }
        // j p e g t e s t on the multi-tap keys, then '#' for digits.
        press('5', '7', '3', '3', '4', '8', '3', '3', '7', '7', '7', '7', '8', '#');
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
        press(-2, -2, -2, -5, -2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(arrow);
        Thread.sleep(1500);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(arrow);
        press(-6);
        waitFor(MapEditorCanvas.class);
        return new File(CARD, root() + "jpegtest" + digits + ".jpg");
    }

    @Test
    public void savedJpegDecodesCloseToThePicture() throws Exception {
        int[] picture = newPicture().pixels.clone();
        String path = root() + "jpegtest.jpg";
        ImageExporter.jpegQuality = 8;
        ImageExporter.export(path, 2);
        double difference = difference(new File(CARD, path), picture);
        assertTrue("mean difference " + difference, difference < 10);
    }

    @Test
    public void higherQualityGivesACloserPictureAndALargerFile() throws Exception {
        int[] picture = newPicture().pixels.clone();
        File low = saveThroughForm("0", -3);
        File high = saveThroughForm("10", -4);
        assertTrue(high.length() > low.length());
        assertTrue(difference(high, picture) < difference(low, picture));
    }
}
