/*
 * Paints a paged, highlighted list on the canvas graphics, one row of fontHeight * 3 / 2 pixels
 * per entry below a header row, and moves the selection with fire, soft, up and down keys.
 * selected is an absolute index and topIndex is the first entry drawn, so the highlight row is
 * selected - topIndex. Icons come either from each entry's own image or, once any suffix icon is
 * registered, from the first registered suffix the lowercased label ends with.
 */
package app.form;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Scrollable list of labels with optional icons; labels, images and enabled stay parallel, one
 * entry per index. Disabled entries are drawn grey and ignore fire and left soft key.
 */
public final class IconList extends BaseCanvas {
    private Vector images;
    private Vector labels;
    private Vector enabled;
    private int selected;
    private int topIndex;
    private int pageSize;
    private boolean useSuffixIcons;
    private byte iconCount;
    /**
     * Ten suffix slots; an eleventh registerIcon call indexes past these arrays and throws.
     */
    private final Image[] iconImages = new Image[10];
    private final String[] iconSuffixes = new String[10];

    public IconList(String title) {
        super(title);
        images = new Vector();
        enabled = new Vector();
        labels = new Vector();
        useSuffixIcons = false;
        iconCount = 0;
        // Rows that fit between the two bars of fontHeight + 4, e.g. height 320 and fontHeight 16
        // give (320 - 40) / 24 = 11.
        pageSize = (this.height - (fontHeight + 4) * 2) / (fontHeight * 3 / 2);
        selected = 0;
        topIndex = 0;
    }

    public final void showNotify() {
        paintChrome();
        paintList();
    }

    public final void paintList() {
        graphics.setColor(0xffffff); // 白色背景
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x40af40); // 深绿色
        // The frame sits one row below the top, offset by the selected row; with fontHeight 16,
        // selected 3 and topIndex 1 it starts at y = 2 * 24 + 1 + 24 = 73.
        drawFrame(6, (selected - topIndex) * (fontHeight * 3 / 2) + 1 + (fontHeight * 3 / 2), width - 12, fontHeight + 4);
        graphics.setColor(0x93ea93); // 浅绿色
        graphics.fillRect(7, (selected - topIndex) * (fontHeight * 3 / 2) + 2 + (fontHeight * 3 / 2), width - 14, fontHeight + 2);
        graphics.setFont(font);
        for (int i = 0; i < pageSize && i < labels.size(); i++) {
            if (isEnabled(i + topIndex)) {
                graphics.setColor(0); // 黑色文本
            } else {
                graphics.setColor(0x888888); // 灰色文本
            }
            int textX = 2;
            // 根据后缀选择对应的图像，并绘制图像
            if (useSuffixIcons) {
                int iconIndex = -1;
                String itemText = (String) labels.elementAt(i + topIndex);
                for (int j = 0; j < iconCount; j++) {
                    // The label is lowercased but the suffix is not, so only lowercase suffixes
                    // can match; the first match wins.
                    if (itemText.toLowerCase().endsWith(iconSuffixes[j])) {
                        iconIndex = j;
                        break;
                    }
                }
                if (iconIndex != -1) {
                    Image icon = iconImages[iconIndex];
                    textX = icon.getWidth() + 4;
                    // Anchor 20 is TOP | LEFT; the icon is centred vertically on the text line and
                    // the text shifts right by its width plus 4.
                    graphics.drawImage(icon, 10, (i + 1) * (fontHeight * 3 / 2) + 3 + (fontHeight - icon.getHeight()) / 2, 20);
                }
            } else {
                Image icon = (Image) images.elementAt(i + topIndex);
                if (icon != null) {
                    textX = icon.getWidth() + 4;
                    graphics.drawImage(icon, 10, (i + 1) * (fontHeight * 3 / 2) + 3 + (fontHeight - icon.getHeight()) / 2, 20);
                }
            }
            // 绘制文本
            graphics.drawString((String) labels.elementAt(i + topIndex), textX + 9, (i + 1) * (fontHeight * 3 / 2) + 3, 20);
        }
        flushGraphics();
    }

    public final void keyPressed(int keyCode) {
        // With fewer entries than pageSize the scrolling math uses the real entry count.
        int rowsShown = Math.min(pageSize, labels.size());
        switch (keyCode) {
            case -5: // Keycode_FIRE
            case 53: // '5'
                if (isEnabled(selected)) {
                    fireMiddleKey();
                }
                return;
            case -6: // left soft key
                if (isEnabled(selected)) {
                    fireLeftSoftKey();
                }
                return;
            case -7: // right soft key
                fireRightSoftKey();
                return;
            case -1: // Keycode_UP
            case 50: // '2'
                selected--;
                if (selected < 0) {
                    // Up from the first item wraps to the last and shows the final page; an empty
                    // list stays at 0.
                    selected = Math.max(labels.size() - 1, 0);
                    // Puts the last entry on the last visible row, e.g. 20 entries and pageSize 11
                    // give topIndex 9.
                    topIndex = labels.size() - rowsShown;
                } else if (selected == topIndex && topIndex != 0) {
                    topIndex--;
                }
                break;
            case -2: // Keycode_DOWN
            case 56: // '8'
                selected++;
                // Past the last entry wraps to the top; otherwise the list scrolls when the
                // selection reaches the last visible row, unless it is the final entry, keeping
                // the next entry in view.
                if (selected >= labels.size()) {
                    selected = 0;
                    topIndex = 0;
                } else if (selected == topIndex + rowsShown - 1 && selected != labels.size() - 1) {
                    topIndex++;
                }
                break;
            default:
                return;
        }
        paintList();
    }

    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    private boolean isEnabled(int index) {
        // An empty list has no entry to fire.
        return index < enabled.size() && (Boolean) enabled.elementAt(index);
    }

    public final void setEnabled(boolean isEnabled, int index) {
        // Replaces the flag in place, so index must already exist.
        enabled.removeElementAt(index);
        enabled.insertElementAt(new Boolean(isEnabled), index);
    }

    public final int getSelectedIndex() {
        return selected;
    }

    public final String getItemText(int index) {
        return (String) labels.elementAt(index);
    }

    /**
     * All three vectors grow together so an index names the same entry in each; new entries start
     * enabled.
     */
    public final void appendItem(String text, Image icon) {
        labels.addElement(text);
        images.addElement(icon);
        enabled.addElement(new Boolean(true));
    }

    public final void insertItem(String text, Image icon, int index) {
        labels.insertElementAt(text, index);
        images.insertElementAt(icon, index);
        enabled.insertElementAt(new Boolean(true), index);
    }

    public final void clearItems() {
        selected = 0;
        topIndex = 0;
        images.removeAllElements();
        labels.removeAllElements();
        enabled.removeAllElements();
    }

    /**
     * Registering even one suffix icon switches every row to suffix lookup, and per-entry images
     * stop being drawn.
     */
    public final void registerIcon(String suffix, Image icon) {
        iconSuffixes[iconCount] = suffix;
        iconImages[iconCount] = icon;
        iconCount++;
        useSuffixIcons = true;
    }
}
