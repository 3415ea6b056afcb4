package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.form.ItemForm;

/** The editor canvas: the drawing tools and their options, selections, fills, undo and the colour keys. */
public class EditorTest extends MidletTest {

    private static final int WHITE = 0xffffffff;
    private static final int BLACK = 0xff000000;

    /** The editor's cursor keys. */
    private static final char UP_LEFT = '1', UP = '2', UP_RIGHT = '3', LEFT = '4', RIGHT = '6', DOWN_LEFT = '7', DOWN = '8',
            DOWN_RIGHT = '9';

    @Test
    public void eachDrawingToolPaintsItsShapeFromTheKeypad() throws Exception {
        // Pen: one cell under the cursor.
        MapEditorCanvas c = blackOnWhite(5, 5);
        tool(0, 0);
        press('5');
        // A new picture puts the cursor at 0:0.
        assertShape(c, "#...." + "....." + "....." + "....." + ".....");
        // Line from 0:0 to 4:2.
        c = blackOnWhite(5, 5);
        tool(0, 1);
        // Diameter 1 without antialiasing or fill. The shapes after it keep these options.
        shapeOptions(c, false, false, 1);
        press('5');
        move(DOWN_RIGHT, 2);
        move(RIGHT, 2);
        press('5');
        // Two diagonal and two straight steps take the cursor to 4:2.
        assertShape(c, "#...." + ".##.." + "...##" + "....." + ".....");
        // Ellipse in the box 0:0 - 4:4.
        c = blackOnWhite(5, 5);
        tool(0, 2);
        press('5');
        move(DOWN_RIGHT, 4);
        press('5');
        assertShape(c, ".###." + "#...#" + "#...#" + "#...#" + ".###.");
        // Quadratic curve from 0:0 through 2:2 to 4:0, and cubic curve 0:0, 0:4, 4:4, 4:0.
        c = blackOnWhite(5, 5);
        tool(0, 3);
        press('5');
        move(DOWN_RIGHT, 2);
        press('5');
        move(UP_RIGHT, 2);
        press('5');
        assertShape(c, "#...#" + ".#.#." + ".###." + "....." + ".....");
        c = blackOnWhite(5, 5);
        tool(0, 4);
        press('5');
        move(DOWN, 4);
        press('5');
        move(RIGHT, 4);
        press('5');
        move(UP, 4);
        press('5');
        assertShape(c, "#...." + "#...#" + "#...#" + ".###." + "..#..");
        // Rectangle outline 0:0 - 3:3.
        c = blackOnWhite(5, 5);
        tool(0, 5);
        press('5');
        move(DOWN_RIGHT, 3);
        press('5');
        assertShape(c, "####." + "#..#." + "#..#." + "####." + ".....");
    }

    @Test
    public void shapeOptionsSetTheDiameterAntialiasingAndFill() throws Exception {
        MapEditorCanvas c = blackOnWhite(5, 5);
        tool(0, 5);
        // Fill stays on for the ellipse that follows.
        shapeOptions(c, false, true, 1);
        press('5');
        move(DOWN_RIGHT, 2);
        press('5');
        assertShape(c, "###.." + "###.." + "###.." + "....." + ".....");
        c = blackOnWhite(5, 5);
        tool(0, 2);
        press('5');
        move(DOWN_RIGHT, 4);
        press('5');
        assertShape(c, ".###." + "#####" + "#####" + "#####" + ".###.");
        // An outline as wide as the ellipse leaves no hole inside it.
        c = blackOnWhite(5, 5);
        // Diameter 6 is wider than the 5-cell ellipse. Cell 12 is its centre, 2:2.
        shapeOptions(c, false, false, 6);
        press('5');
        move(DOWN_RIGHT, 4);
        press('5');
        assertEquals(BLACK, c.pixels[12]);
        // A line 3 wide is a band of three rows; antialiased, a slanted line leaves part-covered cells.
        c = blackOnWhite(5, 5);
        tool(0, 1);
        shapeOptions(c, false, false, 3);
        move(DOWN, 2);
        press('5');
        move(RIGHT, 4);
        press('5');
        // Any number of white rows may lie above and below the black band of three rows (15
        // cells).
        assertTrue(picture(c), picture(c).matches("(\\.{5})*#{15}(\\.{5})*"));
        c = blackOnWhite(5, 5);
        shapeOptions(c, true, false, 1);
        press('5');
        move(DOWN_RIGHT, 2);
        move(RIGHT, 2);
        press('5');
        // Cell 7 is 2:1, on the line; cell 6 is 1:1, next to it.
        assertEquals(BLACK, c.pixels[7]);
        int grey = c.pixels[1 + 5];
        assertTrue(Integer.toHexString(grey), grey != WHITE && grey != BLACK && grey >>> 24 == 0xff);
    }

    @Test
    public void replacePaintModeWritesTheColourWhereNormalBlendsIt() throws Exception {
        MapEditorCanvas c = blackOnWhite(2, 1);
        // The current colour is fully transparent. Normal mode blends it over white and keeps the
        // cell opaque. Replace writes alpha 0.
        c.palette[c.colorIndex] = 0x00000000;
        tool(0, 0);
        try {
            paintMode(0);
            press('5');
            assertEquals(0xff, c.pixels[0] >>> 24);
            paintMode(1);
            move(RIGHT, 1);
            press('5');
            assertEquals(0x00000000, c.pixels[1]);
        } finally {
            // Paint mode outlives the picture, so it is reset for the other tests.
            paintMode(0);
        }
    }

    @Test
    public void aRectangularSelectionLimitsAFilter() throws Exception {
        MapEditorCanvas c = blackOnWhite(5, 5);
        tool(1, 0);
        dropSelection(c);
        move(DOWN_RIGHT, 1);
        press('5');
        move(DOWN_RIGHT, 2);
        press('5');
        // The corners are 1:1 and 3:3.
        assertEquals(1, c.selection.left);
        assertEquals(3, c.selection.bottom);
        // Other menu > Adjustments > Invert, applied with select.
        press('*');
        choose(list("Scale"), 3);
        choose(list("Reduce colors"), 1);
        waitFor(PreviewCanvas.class);
        // The left soft key applies the preview.
        press(-6);
        waitFor(MapEditorCanvas.class);
        assertShape(c, "....." + ".###." + ".###." + ".###." + ".....");
    }

    @Test
    public void ellipticalAndFreeSelectionsLimitTheFloodFill() throws Exception {
        MapEditorCanvas c = blackOnWhite(5, 5);
        tool(1, 1);
        dropSelection(c);
        press('5');
        move(DOWN_RIGHT, 4);
        press('5');
        tool(2, 0);
        // The cursor goes back from 4:4 to the ellipse's centre, 2:2.
        move(UP_LEFT, 2);
        press('5');
        assertShape(c, ".###." + "#####" + "#####" + "#####" + ".###.");
        // A triangle 0:0, 4:0, 0:4, closed by pressing 5 again on its last point.
        c = blackOnWhite(5, 5);
        tool(1, 0);
        dropSelection(c);
        tool(1, 2);
        press('5');
        move(RIGHT, 4);
        press('5');
        move(DOWN_LEFT, 4);
        press('5');
        press('5');
        tool(2, 0);
        // From the last corner, 0:4, up to 0:3 inside the triangle.
        move(UP, 1);
        press('5');
        assertShape(c, "#####" + "####." + "###.." + "##..." + ".....");
    }

    @Test
    public void floodFillSpreadsOnlyWithinTheTolerance() throws Exception {
        MapEditorCanvas c = blackOnWhite(2, 1);
        // 0:0 white, 1:0 one step of red away from white.
        c.palette[c.colorIndex] = 0xfffeffff;
        tool(0, 0);
        move(RIGHT, 1);
        press('5');
        c.palette[c.colorIndex] = BLACK;
        move(LEFT, 1);
        tool(2, 0);
        // Tolerance 0 must stop at a difference of one step.
        tolerance(c, 0);
        press('5');
        assertEquals(BLACK, c.pixels[0]);
        assertEquals(0xfffeffff, c.pixels[1]);
        // Left undoes the fill.
        press(-3);
        assertEquals(WHITE, c.pixels[0]);
        tolerance(c, 1);
        press('5');
        assertEquals(BLACK, c.pixels[0]);
        assertEquals(BLACK, c.pixels[1]);
    }

    @Test
    public void gradientsRunFromTheCurrentColourToTheOther() throws Exception {
        MapEditorCanvas c = blackOnWhite(5, 1);
        tool(2, 1);
        press('#');
        choose(list("Linear"), 0);
        waitFor(MapEditorCanvas.class);
        press('5');
        move(RIGHT, 4);
        press('5');
        // 255 * x / 4, truncated: 63.75 gives 63, 127.5 gives 127, and 191.25 gives 191.
        int[] linear = {0, 63, 127, 191, 255};
        for (int x = 0; x < 5; x++) {
            assertEquals(0xff000000 | linear[x] * 0x010101, c.pixels[x]);
        }
        // Bilinear eases the ramp: darker than linear near the start, lighter near the end.
        press('#');
        choose(list("Linear"), 1);
        waitFor(MapEditorCanvas.class);
        move(LEFT, 4);
        press('5');
        move(RIGHT, 4);
        press('5');
        assertEquals(BLACK, c.pixels[0]);
        assertTrue((c.pixels[1] & 0xff) < 63);
        assertEquals(127, c.pixels[2] & 0xff);
        assertTrue((c.pixels[3] & 0xff) > 191);
        // Past the end of a shorter line the row takes the end colour.
        move(LEFT, 4);
        press('5');
        // A line from 0:0 to 2:0 only, within a row 5 cells long.
        move(RIGHT, 2);
        press('5');
        assertEquals(BLACK, c.pixels[0]);
        assertEquals(WHITE, c.pixels[4]);
    }

    @Test
    public void undoAndRedoGoBackAsManyStepsAsTheSettingsAllow() throws Exception {
        MapEditorCanvas c = blackOnWhite(4, 1);
        tool(0, 0);
        int steps = Settings.undoSteps;
        try {
            undoSteps(2);
            press('5');
            move(RIGHT, 1);
            press('5');
            move(RIGHT, 1);
            press('5');
            // Three lefts undo only the last two dots, as two steps are kept. Three rights then
            // redo both.
            press(-3, -3, -3);
            assertShape(c, "#...");
            press(-4, -4, -4);
            assertShape(c, "###.");
            // 0 steps: nothing is kept, left changes nothing.
            undoSteps(0);
            move(RIGHT, 1);
            press('5');
            press(-3);
            assertShape(c, "####");
        } finally {
            // The setting is shared, so the old value is put back.
            undoSteps(steps);
        }
    }

    @Test
    public void fireUpAndClearPickSwapAndCycleTheBackground() throws Exception {
        MapEditorCanvas c = blackOnWhite(2, 1);
        int first = c.colorIndex;
        // The other colour starts red so that picking into it is seen.
        c.palette[1 - first] = 0xffff0000;
        tool(0, 0);
        press('5');
        move(RIGHT, 1);
        // Fire takes the colour under the cursor, white, as the current colour.
        press(-5);
        assertEquals(WHITE, c.palette[first]);
        // Up swaps which colour is current.
        press(-1);
        assertEquals(1 - first, c.colorIndex);
        move(LEFT, 1);
        press(-5);
        assertEquals(BLACK, c.palette[1 - first]);
        assertEquals(WHITE, c.palette[first]);
        int scheme = MapEditorCanvas.colorScheme;
        for (int i = 1; i <= 3; i++) {
            press(-8);
            // Clear cycles through three schemes, so three presses end on the first.
            assertEquals((scheme + i) % 3, MapEditorCanvas.colorScheme);
        }
    }

    /** A new white image through Main menu > New, with black as the current colour and white as the other. */
    private static MapEditorCanvas blackOnWhite(int w, int h) throws Exception {
        MapEditorCanvas c = newImage(w, h);
        c.palette[c.colorIndex] = BLACK;
        c.palette[1 - c.colorIndex] = WHITE;
        return c;
    }

    /** Compares the image with a picture of '#' for black and '.' for white, row after row. */
    private static void assertShape(MapEditorCanvas c, String picture) {
        assertEquals(picture, picture(c));
    }

    /** The image as '#' for black, '.' for white and '+' for any other colour, row after row. */
    private static String picture(MapEditorCanvas c) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < c.pixels.length; i++) {
            s.append(c.pixels[i] == BLACK ? '#' : c.pixels[i] == WHITE ? '.' : '+');
        }
        return s.toString();
    }

    /** '#' in a drawing mode: the diameter slider, then the antialiasing and fill boxes. */
    private static void shapeOptions(MapEditorCanvas c, boolean antialias, boolean fill, int diameter) throws Exception {
        press('#');
        waitFor(ItemForm.class);
        for (int i = c.brushWidth; i != diameter; i += diameter > i ? 1 : -1) {
            // A 50 ms hold is shorter than the slider's first repeat, so each hold moves one step.
            hold(diameter > i ? -4 : -3, 50);
        }
        // Down moves to the next item, fire toggles a box, and the left soft key confirms.
        press(-2);
        if (c.antiAlias != antialias) {
            press(-5);
        }
        press(-2);
        if (c.filled != fill) {
            press(-5);
        }
        press(-6);
        waitFor(MapEditorCanvas.class);
        assertEquals(diameter, c.brushWidth);
    }

    /** '#' in flood fill mode: the tolerance slider, held left down to 0, then stepped right. */
    private static void tolerance(MapEditorCanvas c, int value) throws Exception {
        press('#');
        waitFor(ItemForm.class);
        // The slider steps once per 160 ms at first and speeds up to once per 60 ms.
        hold(-3, 800 + 60 * c.fillTolerance);
        for (int i = 0; i < value; i++) {
            hold(-4, 50);
        }
        press(-6);
        waitFor(MapEditorCanvas.class);
        assertEquals(value, c.fillTolerance);
    }

    /** Other menu > Paint mode: 0 normal, 1 replace. */
    private static void paintMode(int mode) throws Exception {
        press('*');
        choose(list("Scale"), 7);
        choose(list("Normal"), mode);
        waitFor(MapEditorCanvas.class);
    }

    /** Main menu > Settings: the undo steps field, saved with the left soft key, then back to the editor. */
    private static void undoSteps(int steps) throws Exception {
        Menus.showMenu();
        choose(list("New"), 3);
        waitFor(ItemForm.class);
        // Two backspaces clear the field, which holds at most two digits.
        press(-8, -8);
        type(steps);
        press(-6);
        // Saving returns to the main menu; the right soft key leaves it.
        list("New");
        press(-7);
        waitFor(MapEditorCanvas.class);
        assertEquals(steps, Settings.undoSteps);
    }

    /**
     * In a rectangular or elliptical selection mode, presses 5 in place until a one-cell selection
     * shows and once more to drop it, so the next 5 sets an anchor even when a selection shown
     * before (the canvas keeps showing it across New) would take that press to drop.
     */
    private static void dropSelection(MapEditorCanvas c) throws Exception {
        // At most three presses are needed to reach a one-cell selection.
        for (int i = 0; i < 3 && (c.selection.left != c.selection.right || c.selection.top != c.selection.bottom); i++) {
            press('5');
        }
        press('5');
        // With no selection, the selection spans the whole picture width.
        assertEquals(c.mapWidth - 1, c.selection.right - c.selection.left);
    }

    /**
     * Moves the cursor one cell per press of the key: the key is held until the canvas' scroll
     * thread has taken its first step, which the cursor fields (private, read here only for that)
     * show, and released before its second.
     */
    private static void move(char key, int cells) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < cells; i++) {
            String before = cursor();
            display.keyPressed(key);
            // Waits up to 200 * 5 ms for the first step.
            for (int t = 0; t < 200 && cursor().equals(before); t++) {
                Thread.sleep(5);
            }
            display.keyReleased(key);
            handled();
        }
    }

    private static String cursor() throws Exception {
        String[] names = {"viewX", "cursorDx", "viewY", "cursorDy"};
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            java.lang.reflect.Field f = MapEditorCanvas.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            // The cursor fields are static, hence no instance.
            s.append(f.getInt(null)).append(' ');
        }
        return s.toString();
    }




    /**
     * Holds a key down for the given time from when the screen has handled the press, then waits
     * until a stepping thread it started has ended.
     */
    private static void hold(int key, int millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        handled();
        Thread.sleep(millis);
        display.keyReleased(key);
        handled();
        // Gives the stepping thread time to see the release and end.
        Thread.sleep(200);
    }

    /** Waits until the host has handled the key events sent so far. */
    private static void handled() throws Exception {
        final Object done = new Object();
        // The lock is held until wait releases it, so the runnable cannot notify before the wait
        // begins. After 5 s the wait returns without failing.
        synchronized (done) {
            Main.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
    }
}
