package app.form;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.GameCanvas;

public abstract class BaseCanvas extends GameCanvas {
    public Graphics gfx;
    public int height;
    private int bgColor;
    public int lineHeight;
    public ItemListener listener;
    private String title;
    private String leftLabel;
    public String rightLabel;
    public int width;
    public static final Font plainFont = Font.getFont(32, 0, 8);
    public static final Font boldFont = Font.getFont(32, 1, 8);

    public BaseCanvas(String title) {
        super(false);
        this.title = title;
        setFullScreenMode(true);
        this.gfx = getGraphics();
        this.lineHeight = plainFont.getHeight();
        this.width = getWidth();
        this.height = getHeight();
        this.bgColor = 4239168;
    }

    public final void paintChrome() {
        this.gfx.setClip(0, 0, this.width, this.height);
        this.gfx.setColor(16777215);
        this.gfx.fillRect(0, 0, this.width, this.height);
        int r = (this.bgColor >> 16) & 255;
        int g = (this.bgColor >> 8) & 255;
        int b = this.bgColor & 255;
        for (int i = 0; i < this.lineHeight + 4; i++) {
            this.gfx.setColor(r, g, b);
            this.gfx.drawLine(0, (this.height - this.lineHeight) + i - 4, this.width, (this.height - this.lineHeight) + i - 4);
            this.gfx.drawLine(0, (this.lineHeight - i) + 3, this.width, (this.lineHeight - i) + 3);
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
        this.gfx.setColor(r - 13 > 0 ? r - 13 : 0, g - 13 > 0 ? g - 13 : 0, b - 13 > 0 ? b - 13 : 0);
        this.gfx.drawLine(0, this.height - (this.lineHeight + 5), this.width, this.height - (this.lineHeight + 5));
        this.gfx.drawLine(0, this.lineHeight + 4, this.width, this.lineHeight + 4);
        this.gfx.setColor(0);
        this.gfx.setFont(boldFont);
        this.gfx.drawString(this.title, this.width / 2, 2, 17);
        if (this.leftLabel != null) {
            this.gfx.drawString(this.leftLabel, 5, this.height - 2, 36);
        }
        if (this.rightLabel != null) {
            this.gfx.drawString(this.rightLabel, this.width - 5, this.height - 2, 40);
        }
        this.gfx.clipRect(0, this.lineHeight + 5, this.width, (this.height - (this.lineHeight * 2)) - 10);
    }

    public final void drawBorder(int x, int y, int w, int h) {
        this.gfx.fillRect(x, y - 1, w, 2);
        this.gfx.fillRect(x, (y - 1) + h, w, 2);
        this.gfx.fillRect(x - 1, y, 2, h);
        this.gfx.fillRect((x - 1) + w, y, 2, h);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public final void setRightLabel(String label) {
        this.rightLabel = label;
    }

    public final void setLeftLabel(String label) {
        this.leftLabel = label;
    }

    public final void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public final void fireRightSoftKey() {
        if (this.rightLabel != null) {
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
