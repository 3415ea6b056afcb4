package app;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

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
}
