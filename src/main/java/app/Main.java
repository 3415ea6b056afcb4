/*
 * Starts the MIDlet. It loads settings, starts a background thread that repeatedly runs garbage
 * collection and sleeps, loads the language strings from a bundled resource, and shows the splash
 * screen. destroyApp saves the settings and clears the shared display and midlet references.
 */
package app;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    public static Display display;
    public static Main midlet;
    private static Thread heapThread;

    public Main() {
        display = Display.getDisplay(this);
    }

    public void startApp() {
        Settings.load();
        startHeapCleaner();
        InputStream stream = this.getClass().getResourceAsStream("/res/lang.txt");
        Strings.loadStrings(stream);
        SplashCanvas splash = new SplashCanvas();
        midlet = this;
        display.setCurrent(splash);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Settings.save();
        display = null;
        midlet = null;
        notifyDestroyed();
    }

    public void startHeapCleaner() {
        if ((heapThread == null) || (!heapThread.isAlive())) {
            heapThread = new Thread(this);
            heapThread.start();
        }
    }

    public void run() {
        // startApp calls Settings.load before starting this thread, so this loop reads the loaded
        // interval. A zero interval ends the thread at once, and setting it to zero later stops
        // the loop after the current sleep.
        while (Settings.timeoutMillis != 0) {
            clearHeap();
        }
    }

    public void clearHeap() {
        System.gc();
        try {
            Thread.sleep(Settings.timeoutMillis);
        } catch (InterruptedException ex) {
        }
    }
}
