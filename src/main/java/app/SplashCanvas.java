/*
 * Shows a splash screen with a centred logo and two outlined captions, then animates the caption
 * colours until a key is pressed. showNotify draws once and starts a thread running run. That
 * thread steps the colours, redraws and flushes the off-screen buffer every 30 ms. keyPressed sets
 * the static stopped flag and opens the menu, and the loop sees the flag on its next pass before
 * dropping the logo. Because stopped is static and only ever set to true, a later SplashCanvas
 * thread exits without animating.
 */
package app;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable
{
    /**
     * Stays null if the resource cannot be loaded, since the exception is swallowed.
     */
    private javax.microedition.lcdui.Image logo;
    private Graphics graphics;
    private Font font;
    private static byte[] encodedText = {
            'w', 'w', 'w', '.', 's', 't', 'u', 'd', 'i', 'o', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e'
    };
    private static final String text = new String(encodedText);
    private static boolean stopped;
    private static boolean rising;
    private static int screenWidth;
    private static int screenHeight;
    private static int accentColor;
    private static int textColor;

    public SplashCanvas()
    {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        // Menus is constructed before any key press can reach Menus.showMenu.
        new Menus();
        textColor = 0xFFFFFF;
        accentColor = 0xFFFFFF;
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_MONOSPACE,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        try
        {
            logo = javax.microedition.lcdui.Image.createImage("/res/logo.png");
        }
        catch (Exception e)
        {
        }

    }

    public final void showNotify()
    {
        drawSplash();
        new Thread(this).start();
    }

    private void drawSplash()
    {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Anchor 3 combines HCENTER and VCENTER, which centres the logo on the screen.
        graphics.drawImage(logo, screenWidth / 2, screenHeight / 2, 3);
        graphics.setColor(0x000000);
        // The first caption sits two pixels above the bottom edge, while the prompt sits three
        // font heights plus five pixels up.
        drawOutlinedText(text, 0x88FFFF, 0x000000, (screenWidth - font.stringWidth(text)) / 2, screenHeight - font.getHeight() - 2);
        drawOutlinedText("Press any key", accentColor, textColor, (screenWidth - font.stringWidth("Press any key")) / 2, screenHeight - 3 * font.getHeight() - 5);
    }

    public final void run()
    {
        while (!stopped)
        {
            if (!rising)
            {
                // Each step moves every channel of textColor, and the red and blue of accentColor, by 0x10.
                // The direction flips once textColor drops below 0 or goes above white.
                accentColor -= 0x100010;
                textColor -= 0x101010;
            }
            else
            {
                accentColor += 0x100010;
                textColor += 0x101010;
            }
            // Starting from white, fifteen steps reach 0x0F0F0F and the sixteenth goes negative.
            // textColor is then pinned to 0 and accentColor restarts at green. Rising then takes
            // sixteen steps to pass 0xFFFFFF.
            if (textColor < 0)
            {
                textColor = 0;
                accentColor = 0x00FF00;
                rising = true;
            }
            if (textColor > 0xFFFFFF)
            {
                textColor = 0xFFFFFF;
                accentColor = 0xFFFFFF;
                rising = false;
            }
            try
            {
                Thread.sleep(30L);
            }
            catch (Exception e)
            {
            }
            drawSplash();
            flushGraphics();
        }
        // This runs once the loop ends and releases the logo image.
        logo = null;
        Runtime.getRuntime().gc();
    }


    private void drawOutlinedText(String text, int outlineColor, int fillColor, int x, int y)
    {
        graphics.setColor(outlineColor);
        // Four copies offset by one pixel in each direction form the outline before the fill
        // colour is drawn on top. Anchor 20 is TOP | LEFT.
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, 20);
    }

    public final void keyPressed(int key)
    {
        // The drawing thread checks this flag once per frame, so it may draw one more frame before
        // it exits.
        stopped = true;
        Menus.showMenu();
    }
}
