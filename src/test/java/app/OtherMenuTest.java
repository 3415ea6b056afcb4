/*
 * Drives the editor's other menu ('*') and select menu ('#') with emulated key presses, then
 * checks the canvas's size, zoom, palette and pixels by reading its fields directly. Each test
 * builds a fresh image with newImage from MidletTest, opens a menu, picks an entry by index and
 * waits for MapEditorCanvas to be current again before it asserts. imageWithSelection and
 * selectSquare set up the 2x2 rectangular selection that the cut, copy, paste and clear tests
 * share. hold keeps a key down long enough for sliders and the paste screen to step while it is
 * down.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.form.IconList;
import app.form.ItemForm;

/** The other menu ('*' in the editor) and the select menu ('#' in a selection mode). */
public class OtherMenuTest extends MidletTest {

    /**
     * Opaque white is the colour that newImage fills every pixel with.
     */
    private static final int WHITE = 0xffffffff;
    private static final int GREEN = 0xff00ff00;

    @Test
    public void scaleSetsTheZoomFromOneToSix() throws Exception {
        MapEditorCanvas c = newImage(20, 10);
        otherMenu(0);
        waitFor(ItemForm.class);
        // Holding -4 for a second runs the zoom slider to its top end, 6; holding -3 below runs it
        // back to 1.
        hold(-4, 1000);
        press(-6);
        waitFor(MapEditorCanvas.class);
        assertEquals(6, c.getZoom());
        otherMenu(0);
        waitFor(ItemForm.class);
        hold(-3, 1000);
        press(-6);
        waitFor(MapEditorCanvas.class);
        assertEquals(1, c.getZoom());
    }

    @Test
    public void canvasSizeOfTheWholeImageKeepsItAndFillsTheNewArea() throws Exception {
        MapEditorCanvas c = newImage(20, 10);
        // Pixel (19,9) is the bottom-right corner of the 20x10 image; once the image is 30 wide it
        // sits at 19 + 9 * 30 = 289.
        c.pixels[19 + 9 * 20] = GREEN;
        // The palette entry that is not the current colour is set to blue, and the test expects
        // the added columns to take this colour.
        c.palette[1 - c.colorIndex] = 0xff0000ff;
        otherMenu(1);
        waitFor(ItemForm.class);
        // The keys empty the width field and type 30; the height stays 10.
        press(-8, -8, '3', '0', -6);
        waitFor(MapEditorCanvas.class);
        assertEquals(30, c.mapWidth);
        assertEquals(10, c.mapHeight);
        assertEquals(WHITE, c.pixels[0]);
        assertEquals(GREEN, c.pixels[19 + 9 * 30]);
        // Index 20 + 9 * 30 is column 20 of the last row, the first new column, so it must hold
        // the blue fill.
        assertEquals(0xff0000ff, c.pixels[20 + 9 * 30]);
    }

    @Test
    public void canvasSizeCropsToASmallerSelection() throws Exception {
        MapEditorCanvas c = newImage(20, 10);
        tool(1, 0);
        selectSquare(c);
        // Marks the selection's bottom-right pixel, which becomes index 1 + 1 * 2 = 3 of the
        // cropped 2x2 image.
        c.pixels[c.selection.left + 1 + (c.selection.top + 1) * 20] = GREEN;
        otherMenu(1);
        // With a selection present, Canvas size crops at once and shows no form.
        waitFor(MapEditorCanvas.class);
        assertEquals(2, c.mapWidth);
        assertEquals(2, c.mapHeight);
        assertArrayEquals(new int[] {WHITE, WHITE, WHITE, GREEN}, c.pixels);
    }

    /** A 4x2 image, dark left half and light right half, scaled to 8x4: row 1 by each method. */
    @Test
    public void imageSizeKeepsProportionAndScalesWithEachInterpolation() throws Exception {
        int[][] rows = new int[4][8];
        for (int m = 0; m < 4; m++) {
            MapEditorCanvas c = newImage(4, 2);
            for (int i = 0; i < 8; i++) {
                // Indexes 0 to 7 cover both rows of the 4x2 image: columns 0 and 1 are 0x40 (64),
                // columns 2 and 3 are 0xc0 (192).
                c.pixels[i] = i % 4 < 2 ? 0xff404040 : 0xffc0c0c0;
            }
            otherMenu(2);
            waitFor(ItemForm.class);
            // Width 8; the kept proportion turns the height into 4.
            press(-8, '8', -2, -2, -2);
            // Each extra -2 moves the interpolation choice one step further: m = 0 nearest, 1
            // bilinear, 2 bicubic, 3 lanczos, going by the assertions below.
            for (int i = 0; i < m; i++) {
                press(-2);
            }
            press(-5, -6);
            waitFor(MapEditorCanvas.class);
            assertEquals(8, c.mapWidth);
            assertEquals(4, c.mapHeight);
            for (int x = 0; x < 8; x++) {
                // Indexes 8 to 15 are row 1 of the 8x4 result; only the blue byte is kept, which
                // equals the grey level.
                rows[m][x] = c.pixels[x + 8] & 0xff;
            }
        }
        assertArrayEquals("nearest", new int[] {64, 64, 64, 64, 192, 192, 192, 192}, rows[0]);
        // Column 3 lies on the boundary between the halves, so bilinear gives the midpoint of 64
        // and 192, which is 128.
        assertEquals("bilinear between the halves", 128, rows[1][3]);
        assertEquals("bicubic blurs a source pixel", 85, rows[2][2]);
        assertTrue("lanczos overshoots past the edge", rows[3][5] > 192);
        assertEquals("lanczos keeps a source pixel", 64, rows[3][2]);
    }

    @Test
    public void backgroundSetsTheSchemeBehindTransparentPixels() throws Exception {
        newImage(4, 2);
        // Adding one modulo 3 always picks a scheme other than the current one, wrapping from 2
        // back to 0.
        int scheme = (MapEditorCanvas.colorScheme + 1) % 3;
        otherMenu(6);
        choose(list("Black"), scheme);
        waitFor(MapEditorCanvas.class);
        assertEquals(scheme, MapEditorCanvas.colorScheme);
    }

    @Test
    public void paintModeReplaceWritesTheColourWithItsAlpha() throws Exception {
        MapEditorCanvas c = newImage(4, 2);
        tool(0, 0);
        // Half-transparent red is used so that the replace and normal modes give different
        // results.
        c.palette[c.colorIndex] = 0x80ff0000;
        otherMenu(7);
        choose(list("Normal"), 1);
        waitFor(MapEditorCanvas.class);
        press('5');
        // Replace mode stores the colour with its 0x80 alpha unchanged at the cursor, pixel 0.
        assertEquals(0x80ff0000, c.pixels[0]);
        otherMenu(7);
        choose(list("Normal"), 0);
        waitFor(MapEditorCanvas.class);
        // Moves the cursor one pixel right so that the normal-mode paint lands on pixel 1.
        hold('6', 50);
        press('5');
        // Normal mode blends the half-alpha red over white: the result is opaque, with red at
        // 0xfe.
        assertEquals(0xff, c.pixels[1] >>> 24);
        assertEquals(0xfe, c.pixels[1] >> 16 & 0xff);
    }

    @Test
    public void imageReflectionsMirrorRowsThenColumns() throws Exception {
        MapEditorCanvas c = newImage(3, 2);
        c.pixels[0] = GREEN;
        otherMenu(8);
        choose(list("Horizontal reflection"), 0);
        waitFor(MapEditorCanvas.class);
        // Horizontal reflection moved green from (0,0) to (0,1), index 3, so rows were swapped.
        assertArrayEquals(new int[] {WHITE, WHITE, WHITE, GREEN, WHITE, WHITE}, c.pixels);
        otherMenu(8);
        choose(list("Horizontal reflection"), 1);
        waitFor(MapEditorCanvas.class);
        // The second entry mirrors columns, moving green from (0,1) to (2,1), index 5.
        assertArrayEquals(new int[] {WHITE, WHITE, WHITE, WHITE, WHITE, GREEN}, c.pixels);
    }

    @Test
    public void cutErasesTheSelectionAndPasteInPlaceBringsItBack() throws Exception {
        MapEditorCanvas c = imageWithSelection();
        int[] before = (int[]) c.pixels.clone();
        choose(list("Cut"), 0);
        waitFor(MapEditorCanvas.class);
        for (int i = 0; i < before.length; i++) {
            // Cut leaves 0, fully transparent, inside the selection and keeps every other pixel.
            assertEquals(inSelection(c, i) ? 0 : before[i], c.pixels[i]);
        }
        press('#');
        // Entry 2 of the select menu opens the InsertScreen; -6 places the block where it was cut
        // from.
        choose(list("Cut"), 2);
        waitFor(InsertScreen.class);
        press(-6);
        waitFor(MapEditorCanvas.class);
        assertArrayEquals(before, c.pixels);
    }

    @Test
    public void copyKeepsTheImageAndHoldsTheSelectionForPaste() throws Exception {
        MapEditorCanvas c = imageWithSelection();
        int[] before = (int[]) c.pixels.clone();
        choose(list("Cut"), 1);
        waitFor(MapEditorCanvas.class);
        assertArrayEquals(before, c.pixels);
        for (int i = 0; i < before.length; i++) {
            // Whitening the whole image shows that the paste below restores only the copied block.
            c.pixels[i] = WHITE;
        }
        press('#');
        choose(list("Cut"), 2);
        waitFor(InsertScreen.class);
        press(-6);
        waitFor(MapEditorCanvas.class);
        for (int i = 0; i < before.length; i++) {
            assertEquals(inSelection(c, i) ? before[i] : WHITE, c.pixels[i]);
        }
    }

    @Test
    public void pasteMovesTheBlockWithTheDigitsAndPlacesItWithFive() throws Exception {
        MapEditorCanvas c = imageWithSelection();
        int[] before = (int[]) c.pixels.clone();
        int l = c.selection.left, t = c.selection.top, w = c.mapWidth;
        choose(list("Cut"), 1);
        waitFor(MapEditorCanvas.class);
        press('#');
        choose(list("Cut"), 2);
        waitFor(InsertScreen.class);
        // Right, right, down, down, left, up: one step right and one down.
        int[] keys = {'6', '6', '8', '8', '4', '2'};
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i], 40);
        }
        press('5');
        waitFor(MapEditorCanvas.class);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                // Each of the four source pixels must appear one column right and one row down of
                // its old place.
                assertEquals(before[l + x + (t + y) * w], c.pixels[l + 1 + x + (t + 1 + y) * w]);
            }
        }
        // Copy left the source in place and (l,t) is outside the moved block, so it keeps its old
        // value.
        assertEquals(before[l + t * w], c.pixels[l + t * w]);
        // After placement the editor has resumed drawing.
        assertFalse(c.suspendDraw);
    }

    @Test
    public void clearErasesOnlyTheSelection() throws Exception {
        MapEditorCanvas c = imageWithSelection();
        int[] before = (int[]) c.pixels.clone();
        choose(list("Cut"), 3);
        waitFor(MapEditorCanvas.class);
        for (int i = 0; i < before.length; i++) {
            assertEquals(inSelection(c, i) ? 0 : before[i], c.pixels[i]);
        }
    }

    @Test
    public void clearBufferDisablesPaste() throws Exception {
        imageWithSelection();
        choose(list("Cut"), 1);
        waitFor(MapEditorCanvas.class);
        press('#');
        choose(list("Cut"), 4);
        waitFor(MapEditorCanvas.class);
        press('#');
        IconList menu = list("Cut");
        // With the buffer cleared, Paste does nothing and the select menu stays current; -7 then
        // leaves it.
        choose(menu, 2);
        assertSame(menu, current());
        press(-7);
        waitFor(MapEditorCanvas.class);
    }

    /** Makes a w by h white image through Main menu > New; the cursor is then at 0,0. */
    /** A 6x4 image of distinct opaque pixels with a 2x2 rectangular selection, and the select menu. */
    private static MapEditorCanvas imageWithSelection() throws Exception {
        MapEditorCanvas c = newImage(6, 4);
        tool(1, 0);
        selectSquare(c);
        for (int i = 0; i < c.pixels.length; i++) {
            // For i up to 23 the value tops out at 23 * 0x0a0b0c = 0xe6fe14, so it stays below the
            // alpha byte and every pixel is distinct.
            c.pixels[i] = 0xff000000 | i * 0x0a0b0c;
        }
        // Opens the select menu, whose first entry is Cut, ready for the caller's choose.
        press('#');
        return c;
    }

    private static boolean inSelection(MapEditorCanvas c, int i) {
        // Bounds are inclusive: with mapWidth 6, index 14 is x 2, y 2, inside a selection from
        // (2,2) to (3,3).
        int x = i % c.mapWidth, y = i / c.mapWidth;
        return x >= c.selection.left && x <= c.selection.right && y >= c.selection.top && y <= c.selection.bottom;
    }

    /** With the rectangular selection tool: 5, one step down-right (9), 5 selects a 2x2 square. */
    private static void selectSquare(MapEditorCanvas c) throws Exception {
        press('5');
        hold('9', 50);
        press('5');
        if (c.selection.right - c.selection.left == c.mapWidth - 1) {
            // The first 5 only dropped a selection shown before; the second one set the anchor.
            hold('9', 50);
            press('5');
        }
        // Inclusive bounds one apart give a 2x2 square.
        assertEquals(1, c.selection.right - c.selection.left);
        assertEquals(1, c.selection.bottom - c.selection.top);
    }

    private static void otherMenu(int index) throws Exception {
        press('*');
        // The other menu's first entry is Scale, which the list waits for.
        choose(list("Scale"), index);
    }




    /** Holds a key down for the given time; the screens that move or slide step while it is down. */
    private static void hold(int key, int millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        // The pause after release lets the screen finish its last step before the test reads
        // state.
        Thread.sleep(250);
    }
}
