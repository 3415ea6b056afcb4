package app;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

import app.form.GroupList;
import app.form.IconList;
import app.form.ItemForm;

/**
 * Starts the MIDlet once per JVM as the host starts it (MicroEmulator's Headless, the test's own
 * classes, record stores in memory), with the memory card in target/test-home.
 */
public abstract class MidletTest {

    static final File CARD = new File("target/test-home/.microemulator/filesystem");

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (Main.midlet != null) {
            return;
        }
        new File(CARD, "c:").mkdirs();
        new File(CARD, "e:/other").mkdirs();
        System.setProperty("user.home", new File("target/test-home").getAbsolutePath());
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
                "--impl", "org.microemu.cldc.file.FileSystem", "app.Main"});
        waitFor(SplashCanvas.class);
    }

    static Displayable current() {
        return Main.display.getCurrent();
    }

    /** Waits until the host shows a screen of the given class, and returns it. */
    static Displayable waitFor(Class screen) throws InterruptedException {
        for (int i = 0; i < 200 && (Main.display == null || !screen.isInstance(current())); i++) {
            Thread.sleep(25);
        }
        if (!screen.isInstance(current())) {
            throw new AssertionError("expected " + screen.getName() + " but the screen is " + current());
        }
        return current();
    }

    /** Sends the keys to the current screen as the host does. */
    static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keys[i]);
            Thread.sleep(30);
        }
    }

    /** Waits for the icon list whose first item is the given text. */
    static IconList list(String first) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (current() instanceof IconList && ((IconList) current()).getItemText(0).equals(first)) {
                return (IconList) current();
            }
            Thread.sleep(25);
        }
        throw new AssertionError("expected the list of " + first + " but the screen is " + current());
    }

    /** Moves the list's cursor to the item and fires it. */
    static void choose(IconList list, int index) throws Exception {
        while (list.getSelectedIndex() != index) {
            press(list.getSelectedIndex() < index ? -2 : -1);
        }
        press(-5);
    }

    static void type(int number) throws Exception {
        String s = Integer.toString(number);
        for (int i = 0; i < s.length(); i++) {
            press(s.charAt(i));
        }
    }

    /** Makes a white w x h image through Main menu > New, as a user does. */
    static MapEditorCanvas newImage(int w, int h) throws Exception {
        Menus.showMenu();
        choose(list("New"), 0);
        waitFor(ItemForm.class);
        press(-8, -8, -8, -8);
        type(w);
        press(-2, -8, -8, -8, -8);
        type(h);
        press(-6);
        MapEditorCanvas canvas = (MapEditorCanvas) waitFor(MapEditorCanvas.class);
        if (canvas.mapWidth != w || canvas.mapHeight != h) {
            throw new AssertionError("New made " + canvas.mapWidth + "x" + canvas.mapHeight);
        }
        return canvas;
    }

    /** Picks an instrument through the right soft key's list, opening its group if needed. */
    static void tool(int group, int item) throws Exception {
        press(-7);
        GroupList list = (GroupList) waitFor(GroupList.class);
        for (int i = 0; i < 40 && (list.getSelectedGroup() != group || list.getSelectedItem() != item); i++) {
            boolean onHeader = list.getSelectedGroup() == group && list.getSelectedItem() == -1;
            press(-2);
            if (onHeader && list.getSelectedGroup() != group) {
                press(-1, -5);
            }
        }
        press(-5);
        waitFor(MapEditorCanvas.class);
    }
}
