/*
 * Checks startup: after the splash screen, pressing '1' brings up an icon-list menu with six
 * entries in a fixed order, and firing on Save leaves that menu showing.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.form.IconList;

public class StartTest extends MidletTest {

    @Test
    public void splashOpensTheMainMenuWithSaveDisabled() throws Exception {
        waitFor(SplashCanvas.class);
        press('1');
        IconList menu = (IconList) waitFor(IconList.class);
        String[] items = {"New", "Open", "Save", "Settings", "About", "Exit"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getItemText(i));
        }
        // Fire on the greyed Save does nothing while no image is loaded.
        press(-2, -2, -5);
        // Index 2 is Save in the list checked above, so the selection stayed on it and no new
        // screen replaced the menu.
        assertEquals(2, menu.getSelectedIndex());
        assertSame(menu, current());
    }
}
