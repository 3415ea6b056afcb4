package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.form.IconList;

/**
 * Adjustments, effects, warps and rotate: each previews on the selection, steps with 4 / 6, redoes
 * the preview when a slider changes, and select applies it undoably.
 */
public class FiltersTest extends MidletTest {

    @Test
    public void effectsPreviewStepRedoOnSliderApplyUndoAndBack() throws Exception {
        MapEditorCanvas canvas = newPicture();
        int[] before = canvas.pixels.clone();
        press(-2);
        choose((IconList) waitFor(IconList.class), 0);
        PreviewCanvas preview = (PreviewCanvas) waitFor(PreviewCanvas.class);
        // 19 effects: 6 past the last wraps to 0, and 4 from 0 wraps to 18.
        for (int i = 0; i < 19; i++) {
            assertEquals(i, Menus.effectIndex);
            assertTrue("effect " + i + " left the preview as the picture", changedPixels(canvas) > 0);
            press('6');
            settle();
        }
        assertEquals(0, Menus.effectIndex);
        press('4');
        settle();
        assertEquals(18, Menus.effectIndex);
        // Back to effect 0.
        press('6');
        settle();
        // Oil painting: '*' opens brush size and smoothness, 8 picks smoothness, 6 raises it.
        int brush = preview.getSliderValue(0);
        int smoothness = preview.getSliderValue(1);
        // ScreenRegion.pixels holds the preview being shown.
        int[] shown = ScreenRegion.pixels.clone();
        press('*');
        // 8 moves from the first slider to the second.
        hold('8');
        hold('6');
        assertEquals(brush, preview.getSliderValue(0));
        assertEquals(smoothness + 1, preview.getSliderValue(1));
        press('*');
        settle();
        assertFalse(Arrays.equals(shown, ScreenRegion.pixels));
        applyAndUndo(canvas, before);

        // Back drops the preview and leaves the picture as it was.
        press(-2);
        choose((IconList) waitFor(IconList.class), 1);
        waitFor(PreviewCanvas.class);
        idle();
        // The right soft key leaves the preview without applying it.
        press(-7);
        waitFor(IconList.class);
        assertArrayEquals(before, canvas.pixels);
        press(-7);
        waitFor(MapEditorCanvas.class);
    }

    @Test
    public void smearCrossesAreAtLeastOneCellLong() throws Exception {
        MapEditorCanvas canvas = newPicture();
        press(-2);
        choose((IconList) waitFor(IconList.class), 0);
        waitFor(PreviewCanvas.class);
        // Seven steps right give effect 7.
        for (int i = 0; i < 7; i++) {
            press('6');
            settle();
        }
        // Shape 3 (squares) down to 0 (crosses); a cross of length 0 would leave its cell as it was.
        press('*');
        hold('4');
        hold('4');
        hold('4');
        press('*');
        idle();
        // The strokes are seeded, so the count is the same every run: 2057, where half the
        // crosses of length 0 would leave only 1755.
        assertTrue(Integer.toString(changedPixels(canvas)), changedPixels(canvas) > 1900);
        press(-7);
        waitFor(IconList.class);
    }

    @Test
    public void adjustmentsPreviewStepRedoOnSliderApplyAndUndo() throws Exception {
        MapEditorCanvas canvas = newPicture();
        int[] before = canvas.pixels.clone();
        press('*');
        choose((IconList) waitFor(IconList.class), 3);
        choose((IconList) waitFor(IconList.class), 0);
        PreviewCanvas preview = (PreviewCanvas) waitFor(PreviewCanvas.class);
        for (int i = 0; i < 9; i++) {
            assertEquals(i, Menus.adjustmentIndex);
            // Colour balance (6) and opacity (8) start at 0, which changes nothing.
            if (i != 6 && i != 8) {
                assertTrue("adjustment " + i + " left the preview as the picture", changedPixels(canvas) > 0);
            }
            press('6');
            settle();
        }
        assertEquals(0, Menus.adjustmentIndex);
        press('4');
        settle();
        assertEquals(8, Menus.adjustmentIndex);
        // Opacity at 0 leaves every pixel as it was.
        assertEquals(0, changedPixels(canvas));
        press('*');
        hold('4');
        // 4 takes opacity from 0 to -1.
        assertEquals(-1, preview.getSliderValue(0));
        press('*');
        settle();
        assertEquals(canvas.pixels.length, changedPixels(canvas));
        // Opacity -1 lowers the opaque alpha 0xff by one.
        assertEquals(0xfe, ScreenRegion.pixels[0] >>> 24);
        applyAndUndo(canvas, before);
    }

    @Test
    public void warpsPreviewStepMoveCentreApplyAndUndo() throws Exception {
        MapEditorCanvas canvas = newPicture();
        int[] before = canvas.pixels.clone();
        // Warps work on the whole picture whatever the selection, and so does their undo.
        canvas.selection.select(20, 10, 39, 29);
        press('*');
        choose((IconList) waitFor(IconList.class), 4);
        choose((IconList) waitFor(IconList.class), 0);
        PreviewCanvas preview = (PreviewCanvas) waitFor(PreviewCanvas.class);
        for (int i = 0; i < 5; i++) {
            assertEquals(i, Menus.warpIndex);
            assertTrue("warp " + i + " left the preview as the picture", changedPixels(canvas) > 0);
            press('6');
            settle();
        }
        assertEquals(0, Menus.warpIndex);
        press('4');
        settle();
        assertEquals(4, Menus.warpIndex);
        // Pinch: 0 starts moving the centre, 4 moves it left, 0 again redoes the warp there.
        float centreX = preview.getCenterX();
        int[] shown = ScreenRegion.pixels.clone();
        // 0 switches moving the centre on, and the second 0 switches it off.
        press('0');
        hold('4');
        press('0');
        settle();
        assertTrue(preview.getCenterX() < centreX);
        assertFalse(Arrays.equals(shown, ScreenRegion.pixels));
        applyAndUndo(canvas, before);
    }

    @Test
    public void rotatePreviewRedoOnAngleApplyAndUndo() throws Exception {
        MapEditorCanvas canvas = newPicture();
        int[] before = canvas.pixels.clone();
        canvas.selection.select(20, 10, 39, 29);
        press('*');
        choose((IconList) waitFor(IconList.class), 5);
        PreviewCanvas preview = (PreviewCanvas) waitFor(PreviewCanvas.class);
        int[] shown = ScreenRegion.pixels.clone();
        press('*');
        // Held 1.5 s so the repeat raises the angle well past 10.
        hold('6', 1500);
        assertTrue(preview.getSliderValue(0) > 10);
        press('*');
        settle();
        assertFalse(Arrays.equals(shown, ScreenRegion.pixels));
        // The rotated corners reach past the selection; the undo covers them too.
        assertTrue(ScreenRegion.width > 20 && ScreenRegion.height > 20);
        applyAndUndo(canvas, before);

        // The cut option is kept for the next rotate, even one left with back.
        press('*');
        choose((IconList) waitFor(IconList.class), 5);
        preview = (PreviewCanvas) waitFor(PreviewCanvas.class);
        int cut = preview.getSliderValue(1);
        press('*');
        hold('8');
        hold('6');
        press('*');
        idle();
        press(-7);
        waitFor(IconList.class);
        choose((IconList) waitFor(IconList.class), 5);
        preview = (PreviewCanvas) waitFor(PreviewCanvas.class);
        // The cut option took one step from 0 or 1 to the other, and was kept after back.
        assertEquals(1 - cut, preview.getSliderValue(1));
    }

    @Test
    public void pinchPullsThePictureInAndMarbleKeepsItsScaleInRange() throws Exception {
        // Blue is four times the distance from the centre, 30:20; the pinch's twist keeps that distance.
        MapEditorCanvas canvas = newImage(60, 40);
        for (int i = 0; i < canvas.pixels.length; i++) {
            int dx = i % 60 - 30, dy = i / 60 - 20;
            // The blue value is the distance times 4, capped at 255. For example, 6 cells away
            // gives 24.
            canvas.pixels[i] = 0xff000000 | (int) Math.min(255, 4 * Math.sqrt(dx * dx + dy * dy));
        }
        // Contour's scale goes up to 20, marble's only to 15.
        press(-2);
        choose((IconList) waitFor(IconList.class), 0);
        PreviewCanvas preview = (PreviewCanvas) waitFor(PreviewCanvas.class);
        // Three steps left from 0 wrap round: 18, 17, 16.
        press('4', '4', '4');
        settle();
        assertEquals(16, Menus.effectIndex);
        // Scale (the second slider) down from 6 past its least, 3, wraps to 20.
        press('*');
        hold('8');
        // Four steps from 6: 5, 4, 3, then a wrap to 20.
        for (int i = 0; i < 4; i++) {
            hold('4');
        }
        assertEquals(20, preview.getSliderValue(1));
        press('*');
        idle();
        press(-7);
        waitFor(IconList.class);
        press(-7);
        waitFor(MapEditorCanvas.class);

        press('*');
        choose((IconList) waitFor(IconList.class), 4);
        choose((IconList) waitFor(IconList.class), 0);
        preview = (PreviewCanvas) waitFor(PreviewCanvas.class);
        press('4');
        settle();
        assertEquals(4, Menus.warpIndex);
        // With the default, positive amount, a cell 6 from the centre shows what lay further out.
        assertTrue(preview.getSliderValue(2) > 0);
        // Cell 36:20 lies 6 right of the centre, where the picture holds 24. More than that was
        // taken from further out.
        assertTrue(Integer.toString(ScreenRegion.pixels[36 + 20 * 60] & 0xff), (ScreenRegion.pixels[36 + 20 * 60] & 0xff) > 24);
        press('4');
        settle();
        // One step left gives warp 3, marble.
        assertEquals(3, Menus.warpIndex);
        assertTrue(preview.getSliderValue(0) <= 15);
    }

    /** Main menu > New, a 60 x 40 picture, filled with colour gradients and a checker pattern. */
    private static MapEditorCanvas newPicture() throws Exception {
        MapEditorCanvas canvas = newImage(60, 40);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 60; x++) {
                // x * 4 reaches 236 and y * 6 reaches 234, both within a byte. Blue is 0 or 200 in
                // 5 x 5 squares.
                canvas.pixels[x + y * 60] = 0xff000000 | (x * 4) << 16 | (y * 6) << 8 | ((x / 5 + y / 5) % 2) * 200;
            }
        }
        return canvas;
    }

    /** Select copies the preview into the picture; left in the editor undoes it. */
    private static void applyAndUndo(MapEditorCanvas canvas, int[] before) throws Exception {
        // Taken before applying, as the editor may reuse the region.
        int[] shown = ScreenRegion.pixels.clone();
        int[] board = new int[shown.length];
        idle();
        press(-5);
        waitFor(MapEditorCanvas.class);
        for (int i = 0; i < board.length; i++) {
            // Maps each region cell to the picture cell under it.
            board[i] = canvas.pixels[ScreenRegion.indexOf(i % ScreenRegion.width, i / ScreenRegion.width)];
        }
        assertArrayEquals(shown, board);
        // Left in the editor undoes the apply.
        press(-3);
        settle();
        assertArrayEquals(before, canvas.pixels);
    }


    /** Region pixels that differ from the picture under them. */
    private static int changedPixels(MapEditorCanvas canvas) {
        int n = 0;
        for (int y = 0; y < ScreenRegion.height; y++) {
            for (int x = 0; x < ScreenRegion.width; x++) {
                if (ScreenRegion.pixels[x + y * ScreenRegion.width] != canvas.pixels[ScreenRegion.indexOf(x, y)]) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The preview acts on slider and cursor keys in its repeat thread while the key is held: one
     * pass at once, the next after 150 ms.
     */
    private static void hold(int key) throws Exception {
        // 60 ms allows the first pass only, as the next comes after 150 ms.
        hold(key, 60);
    }

    private static void hold(int key, long millis) throws Exception {
        // Waits for any earlier repeat thread to end, so it cannot take this key.
        idle();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        settle();
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        idle();
    }

    /** Waits until the host has handled the keys sent so far. */
    private static void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Main.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Fails after 5 s instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Waits for the preview's key-repeat thread to end. */
    private static void idle() throws Exception {
        settle();
        Field field = PreviewCanvas.class.getDeclaredField("repaintThread");
        field.setAccessible(true);
        // A static field, null when no repeat thread has started.
        Thread thread = (Thread) field.get(null);
        if (thread != null) {
            thread.join(2000);
            // The thread must have ended within 2 s.
            assertFalse(thread.isAlive());
        }
    }
}
