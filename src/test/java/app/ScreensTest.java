/*
 * Checks the main menu's New, Open, Save and Settings, the file browser, the instruments group
 * list and the colour picker by sending keys to the running MIDlet and polling its state. Test
 * files are written straight onto the emulated card under CARD; the browser is then driven by item
 * text through choose, and await polls until a listing or a screen appears. await, next and menu
 * give up after about 5 seconds and fail with a message instead of hanging. Settings.basePath is
 * set before each Open or Save to choose the folder the browser or form starts in.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.form.GroupList;
import app.form.IconList;
import app.form.ItemForm;

/** The main menu's New, Open and Settings, the instruments list and the colour picker. */
public class ScreensTest extends MidletTest {

    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    @Test
    public void newMakesAWhiteImageOfTheFormSizeAndAnEmptyFieldGivesOne() throws Exception {
        // An empty height field must give a height of 1, so the 5x1 image has five pixels, all
        // opaque white.
        MapEditorCanvas editor = newImage("5", "");
        assertEquals(5, editor.mapWidth);
        assertEquals(1, editor.mapHeight);
        assertEquals(5, editor.pixels.length);
        for (int i = 0; i < 5; i++) {
            assertEquals(0xffffffff, editor.pixels[i]);
        }
    }

    @Test
    public void openBrowsesTheCardAndShowsThePictureWholeFromItsCorner() throws Exception {
        BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 6; i++) {
            picture.setRGB(i % 3, i / 3, i == 0 ? RED : BLUE);
        }
        // A 3x2 picture with red at (0,0) and blue elsewhere, next to a folder and a .txt file,
        // which the browser must hide.
        ImageIO.write(picture, "png", new File(CARD, "e:/screens.png"));
        new File(CARD, "e:/screensdir").mkdirs();
        new FileOutputStream(new File(CARD, "e:/screens.txt")).close();

        // The cursor is moved off the corner of a larger image first.
        newImage("20", "20");
        // Holding 9 moves the cursor off (0,0), so the corner check at the end proves the cursor
        // is reset on open.
        hold('9');
        // With basePath set to "/", the browser starts at the list of card roots.
        Settings.basePath = "/";
        IconList menu = menu();
        choose(menu, "Open");
        final IconList browser = (IconList) next(IconList.class, menu);

        List<String> roots = new ArrayList<String>();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.add((String) e.nextElement());
        }
        // The browser's items must match the registry's roots exactly and in the same order.
        assertEquals(roots, items(browser));

        choose(browser, "e:/");
        await("e:/ listed", () -> items(browser).contains("screens.png"));
        List<String> e = items(browser);
        assertEquals("..", e.get(0));
        assertTrue(e.contains("screensdir/"));
        assertFalse(e.contains("screens.txt"));
        // The scan starts at 1 to skip "..": for [.., a/, b/, x.png] lastFolder is 2 and firstFile
        // is 3; with no files, firstFile stays at size and the check passes.
        int lastFolder = 0;
        int firstFile = e.size();
        for (int i = 1; i < e.size(); i++) {
            if (e.get(i).endsWith("/")) {
                lastFolder = i;
            } else if (firstFile == e.size()) {
                firstFile = i;
            }
        }
        assertTrue("folders above files: " + e, lastFolder < firstFile);

        choose(browser, "..");
        await("back at the roots", () -> items(browser).equals(roots));
        choose(browser, "e:/");
        await("e:/ listed", () -> items(browser).contains("screens.png"));
        choose(browser, "screensdir/");
        // An empty folder lists only "..".
        await("screensdir/ listed", () -> items(browser).equals(Arrays.asList("..")));
        choose(browser, "..");
        await("back in e:/", () -> items(browser).contains("screens.png"));
        choose(browser, "screens.png");
        MapEditorCanvas editor = (MapEditorCanvas) waitFor(MapEditorCanvas.class);
        assertEquals(3, editor.mapWidth);
        assertEquals(2, editor.mapHeight);
        assertEquals(RED, editor.pixels[0]);
        // Index 5 is (2,1), the last pixel, which is blue.
        assertEquals(BLUE, editor.pixels[5]);
        // Fire picks the colour under the cursor: the cursor is back on the picture's corner.
        press(-5);
        await("corner picked", () -> editor.palette[editor.colorIndex] == RED);
    }

    @Test
    public void aFileThatFailsToLoadLeavesTheBrowserAsItWas() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(CARD, "e:/screensbad.png"));
        out.write("not a picture".getBytes());
        out.close();
        newImage("4", "4");
        // The editor is taken before the load, so the test can see its pixels dropped once the
        // load starts.
        final MapEditorCanvas editor = MapEditorCanvas.getInstance();
        Settings.basePath = "e:/";
        IconList menu = menu();
        choose(menu, "Open");
        final IconList browser = (IconList) next(IconList.class, menu);
        await("e:/ listed", () -> items(browser).contains("screensbad.png"));
        List<String> before = items(browser);

        choose(browser, "screensbad.png");
        // The loader drops the old pixels before it decodes.
        await("load tried", () -> editor.pixels == null);
        // Gives the failed load time to finish its handling before the browser's state is checked.
        Thread.sleep(100);
        assertSame(browser, current());
        assertEquals(before, items(browser));
        // The cursor stays on the file that failed and basePath is unchanged.
        assertEquals("screensbad.png", browser.getItemText(browser.getSelectedIndex()));
        assertEquals("e:/", Settings.basePath);
    }

    @Test
    public void aPictureNamedWithoutADotOpens() throws Exception {
        // PNG content under a name with no extension must still open as a 3-pixel-wide picture.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", new File(CARD, "e:/screensnodotpng"));
        newImage("4", "4");
        Settings.basePath = "e:/";
        IconList menu = menu();
        choose(menu, "Open");
        final IconList browser = (IconList) next(IconList.class, menu);
        await("e:/ listed", () -> items(browser).contains("screensnodotpng"));
        choose(browser, "screensnodotpng");
        assertEquals(3, ((MapEditorCanvas) waitFor(MapEditorCanvas.class)).mapWidth);
    }

    @Test
    public void aSaveThatCannotBeWrittenLeavesTheFormOpen() throws Exception {
        newImage("4", "4");
        // A folder that does not exist on the card makes the save fail.
        Settings.basePath = "e:/screensmissing/";
        choose(menu(), "Save");
        Displayable form = waitFor(ItemForm.class);
        press(-6);
        Thread.sleep(200);
        // The form is still current 200 ms after -6, so the failed save did not close it; -7 then
        // leaves, and menu() checks the main menu comes back.
        assertSame(form, current());
        press(-7);
        menu();
    }

    @Test
    public void anEmptyListStaysAtItsTopAndFiresNothing() throws Exception {
        IconList list = new IconList("empty");
        // Keys are sent straight to an IconList with no items; the test passes if none of them
        // throws and the index stays 0.
        list.keyPressed(-1);
        assertEquals(0, list.getSelectedIndex());
        list.keyPressed(-5);
        list.keyPressed(-6);
    }

    @Test
    public void settingsKeepUndoStepsAndHeapIntervalAcrossARestart() throws Exception {
        // The current values are kept and restored in the finally block, so other tests that share
        // this JVM see them unchanged.
        int steps = Settings.undoSteps;
        long heap = Settings.timeoutMillis;
        try {
            IconList menu = menu();
            choose(menu, "Settings");
            waitFor(ItemForm.class);
            // Types 7 into the undo-steps field, moves down, types 2500 into the next field and
            // confirms with -6.
            press(-8, -8, '7', -2, -8, -8, -8, -8, '2', '5', '0', '0', -6);
            // A null old screen lets next accept any IconList, including the menu shown before.
            next(IconList.class, null);
            assertEquals(7, Settings.undoSteps);
            assertEquals(2500, Settings.timeoutMillis);

            // Exit saves the settings and the next start loads them.
            Settings.save();
            // Overwriting the fields before load() proves the values come from the store and not
            // from memory.
            Settings.undoSteps = 3;
            Settings.timeoutMillis = 5000;
            Settings.load();
            assertEquals(7, Settings.undoSteps);
            assertEquals(2500, Settings.timeoutMillis);
        } finally {
            Settings.undoSteps = steps;
            Settings.timeoutMillis = heap;
            MapEditorCanvas.clearUndo();
            // Saves the restored values so the store no longer holds 7 and 2500.
            Settings.save();
        }
    }

    @Test
    public void instrumentsSetTheEditorModeAcrossTheGroupsAndBackKeepsIt() throws Exception {
        MapEditorCanvas editor = newImage("8", "8");
        // {group, item, mode}: rect, free selection, gradient.
        int[][] cases = {{0, 5, 5}, {1, 2, 8}, {2, 1, 10}};
        for (int i = 0; i < cases.length; i++) {
            press(-7);
            GroupList list = (GroupList) waitFor(GroupList.class);
            pick(list, cases[i][0], cases[i][1]);
            waitFor(MapEditorCanvas.class);
            assertEquals(cases[i][2], editor.mode);
        }
        // Opening the list and backing out with -7 must leave the mode of the last pick, 10.
        press(-7);
        waitFor(GroupList.class);
        press(-7);
        waitFor(MapEditorCanvas.class);
        assertEquals(10, editor.mode);
    }

    @Test
    public void colorPickerStepsTheChannelsAndSelectSetsTheColourWhileBackKeepsIt() throws Exception {
        final MapEditorCanvas editor = newImage("4", "4");
        // The 0 key opens the colour picker from the editor.
        press('0');
        ColorPicker picker = (ColorPicker) waitFor(ColorPicker.class);
        // The cursor starts on the grey strip's black corner: down to a grey, up to black again.
        assertNotEquals(0xff000000, step(picker, -2));
        assertEquals(0xff000000, step(picker, -1));
        // 1-3 red, 4-6 green, 7-9 blue, '*' '#' 0 alpha: down, reset, up, each wrapping.
        int[] keys = {'1', '2', '3', '4', '5', '6', '7', '9', '9', '8', '#', '*', '0', '#'};
        for (int i = 0; i < keys.length; i++) {
            step(picker, keys[i]);
        }
        // The net result of all the channel steps above is alpha 0x01 and red, green and blue
        // 0x01, 0x01, 0x00.
        assertEquals(0x01010100, picker.getArgb());
        press(-6);
        waitFor(MapEditorCanvas.class);
        // -6 selects: the edited colour becomes the editor's current palette entry.
        assertEquals(0x01010100, editor.palette[editor.colorIndex]);

        press('0');
        picker = (ColorPicker) waitFor(ColorPicker.class);
        assertEquals(0x01010100, picker.getArgb());
        // A grey cell keeps the alpha.
        assertEquals(0x01, step(picker, -2) >>> 24);
        step(picker, '*');
        press(-7);
        waitFor(MapEditorCanvas.class);
        // -7 backs out, so the palette keeps 0x01010100 despite the grey and the '*' step.
        assertEquals(0x01010100, editor.palette[editor.colorIndex]);
    }

    @Test
    public void aNewPressInThePickerStopsTheWorkerBeforeIt() throws Exception {
        newImage("4", "4");
        press('0');
        waitFor(ColorPicker.class);
        // The second press of 3 comes straight after the first release, while the first press's
        // worker may still run.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('3');
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('3');
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('3');
        Thread.sleep(400);
        int workers = 0;
        // Counts the threads with a ColorPicker.run frame while 3 is still held; the new press
        // must leave exactly one.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(ColorPicker.class.getName()) && frame.getMethodName().equals("run")) {
                    workers++;
                }
            }
        }
        // The key is released only after the count, so the worker being checked is still running
        // while the threads are counted.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('3');
        press(-7);
        waitFor(MapEditorCanvas.class);
        assertEquals(1, workers);
    }

    /** Makes a new image through the main menu's size form; an empty string leaves a field empty. */
    private static MapEditorCanvas newImage(String width, String height) throws Exception {
        choose(menu(), "New");
        waitFor(ItemForm.class);
        press(-8, -8, -8, -8);
        type(width);
        press(-2, -8, -8, -8, -8);
        type(height);
        press(-6);
        return (MapEditorCanvas) waitFor(MapEditorCanvas.class);
    }

    private static IconList menu() throws Exception {
        Menus.showMenu();
        await("main menu", () -> current() instanceof IconList
                && "New".equals(((IconList) current()).getItemText(0)));
        return (IconList) current();
    }

    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** Moves the list's highlight down to the entry with the text and presses fire. */
    private static void choose(final IconList list, final String text) throws Exception {
        int n = items(list).size();
        // Presses only down, at most once per item, so text that is never reached fails at the
        // assertion instead of looping.
        for (int i = 0; i < n && !text.equals(list.getItemText(list.getSelectedIndex())); i++) {
            press(-2);
        }
        assertEquals(text, list.getItemText(list.getSelectedIndex()));
        press(-5);
    }

    /** Moves to the group's item, opening the group when it is closed, and presses fire. */
    private static void pick(GroupList list, int group, int item) throws Exception {
        for (int i = 0; i < 30; i++) {
            if (list.getSelectedGroup() == group && list.getSelectedItem() == item) {
                press(-5);
                return;
            }
            // Notes whether the cursor is on the wanted group's header before stepping down.
            boolean onHeader = list.getSelectedGroup() == group && list.getSelectedItem() == -1;
            press(-2);
            // If down from that header lands on another header, the group was closed: up returns
            // to its header and fire opens it.
            if (onHeader && list.getSelectedItem() == -1) {
                press(-1, -5);
            }
        }
        throw new AssertionError("no item " + item + " in group " + group);
    }

    private static List<String> items(IconList list) {
        List<String> items = new ArrayList<String>();
        try {
            // Reads until getItemText throws past the last index; an empty list gives an empty
            // result.
            for (int i = 0;; i++) {
                items.add(list.getItemText(i));
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return items;
        }
    }

    /** Holds a key down briefly, as a thumb does, for screens that act on a key held down. */
    private static void hold(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // 50 ms down is long enough for one step; the 200 ms after release lets the screen settle.
        Thread.sleep(50);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(200);
    }

    /**
     * Holds a key on the picker until its colour changes (one step; a held key repeats after
     * 150 ms), then lets the picker's worker end, and returns the colour.
     */
    private static int step(ColorPicker picker, int key) throws InterruptedException {
        int before = picker.getArgb();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Polls for at most 60 * 2 = 120 ms, under the 150 ms repeat, so the key makes one step at
        // most.
        for (int i = 0; i < 60 && picker.getArgb() == before; i++) {
            Thread.sleep(2);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // Waits for the picker's worker to end before the colour is read.
        Thread.sleep(200);
        return picker.getArgb();
    }

    /** Waits for a screen of the class other than the given one. */
    private static Displayable next(final Class screen, final Displayable old) throws Exception {
        await(screen.getName(), () -> screen.isInstance(current()) && current() != old);
        return current();
    }

    private static void await(String what, BooleanSupplier check) throws InterruptedException {
        // At most 200 polls of 25 ms, about 5 seconds; the check is run once more for the
        // assertion, so a late success still passes.
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(what, check.getAsBoolean());
    }
}
