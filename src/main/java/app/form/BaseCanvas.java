/*
 * Gives full-screen canvases a shared frame: a gradient title bar, a bottom soft-key bar, and
 * routing of soft keys to an ItemListener. The constructor caches graphics, screen size and font
 * height for subclasses to draw with. Subclasses call paintChrome before drawing content; it
 * leaves the clip on the band between the bars.
 */
package app.form;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas {
    public Graphics graphics;
    public int height;
    private int barColor;
    public int fontHeight;
    public ItemListener listener;
    private String title;
    private String leftLabel;
    public String backCommand;
    public int width;
    public static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public BaseCanvas(String title) {
        super(false);
        this.title = title;
        setFullScreenMode(true);
        this.graphics = getGraphics();
        this.fontHeight = font.getHeight();
        this.width = getWidth();
        this.height = getHeight();
        this.barColor = 4239168;
    }

    /**
     * Each bar is fontHeight + 4 one-pixel lines drawn from the content edge outward, every
     * channel rising by 6 per line while it stays below 255, so both bars lighten toward the
     * screen edges.
     */
    public final void paintChrome() {
        this.graphics.setClip(0, 0, this.width, this.height);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, this.width, this.height);
        int r = (this.barColor >> 16) & 255;
        int g = (this.barColor >> 8) & 255;
        int b = this.barColor & 255;
        for (int i = 0; i < this.fontHeight + 4; i++) {
            this.graphics.setColor(r, g, b);
            this.graphics.drawLine(0, (this.height - this.fontHeight) + i - 4, this.width, (this.height - this.fontHeight) + i - 4);
            this.graphics.drawLine(0, (this.fontHeight - i) + 3, this.width, (this.fontHeight - i) + 3);
            if (r + 6 < 255) {
                r += 6;
            }
            if (g + 6 < 255) {
                g += 6;
            }
            if (b + 6 < 255) {
                b += 6;
            }
        }
        this.graphics.setColor(r - 13 > 0 ? r - 13 : 0, g - 13 > 0 ? g - 13 : 0, b - 13 > 0 ? b - 13 : 0);
        this.graphics.drawLine(0, this.height - (this.fontHeight + 5), this.width, this.height - (this.fontHeight + 5));
        this.graphics.drawLine(0, this.fontHeight + 4, this.width, this.fontHeight + 4);
        this.graphics.setColor(0);
        this.graphics.setFont(titleFont);
        // Anchor 17 is TOP|HCENTER; the labels below use 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT).
        this.graphics.drawString(this.title, this.width / 2, 2, 17);
        if (this.leftLabel != null) {
            this.graphics.drawString(this.leftLabel, 5, this.height - 2, 36);
        }
        if (this.backCommand != null) {
            this.graphics.drawString(this.backCommand, this.width - 5, this.height - 2, 40);
        }
        // For height 320 and fontHeight 12 the clip covers y 17 through 302, just inside the
        // separator lines at 16 and 303.
        this.graphics.clipRect(0, this.fontHeight + 5, this.width, (this.height - (this.fontHeight * 2)) - 10);
    }

    /**
     * Draws a 2-pixel outline in the current color whose strokes straddle the rectangle edges, one
     * pixel outside and one inside.
     */
    public final void drawFrame(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y - 1, w, 2);
        this.graphics.fillRect(x, (y - 1) + h, w, 2);
        this.graphics.fillRect(x - 1, y, 2, h);
        this.graphics.fillRect((x - 1) + w, y, 2, h);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the single right-hand label; a later call replaces it, and null turns the right soft
     * key off.
     */
    public final void addCommand(String label) {
        this.backCommand = label;
    }

    public final void setSelectCommand(String label) {
        this.leftLabel = label;
    }

    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * Listener codes are -1 right, 1 left and 2 middle; a listener must be set first.
     */
    public final void fireRightSoftKey() {
        if (this.backCommand != null) {
            this.listener.onCommand(this, -1);
        }
    }

    public final void fireLeftSoftKey() {
        if (this.leftLabel != null) {
            this.listener.onCommand(this, 1);
        }
    }

    public final void fireMiddleKey() {
        this.listener.onCommand(this, 2);
    }
}
