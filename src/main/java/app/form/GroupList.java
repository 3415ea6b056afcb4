/*
 * Shows a scrollable list of collapsible groups, each array holding a header followed by its
 * items. Headers plus the items of expanded groups form one flat row sequence that cursor and
 * scrollTop index into, and every method walks it from the start. setGroups must come first; keys
 * move the cursor or toggle a header, and the getters map the cursor back to a group and item.
 */
package app.form;

public final class GroupList extends BaseCanvas {
    /**
     * Field initializers run after the BaseCanvas constructor, so height and fontHeight are set;
     * rows are 1.5 font heights, so height 320 and fontHeight 12 give (320 - 32) / 18 = 16.
     */
    private int visibleRows = (this.height - 2 * (this.fontHeight + 4)) / ((this.fontHeight * 3) / 2);
    private String[][] items; // First item in array is group header.
    private boolean[] expanded; // Whether corresponding group from items is expanded.
    private int cursor; // Index of the selected row.
    private int scrollTop; // Index of the visible item on top.

    public GroupList(String title) {
        super(title);
    }

    public final void showNotify() {
        paintChrome();
        render();
    }

    /**
     * Row r is drawn at y = (r - scrollTop + 1) * rowHeight, the +1 skipping the title bar; rows
     * above scrollTop get negative positions.
     */
    private final void render() {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, this.width, this.height);
        // Draw cursor.
        this.graphics.setColor(4239168);
        // The highlight is drawn before the text so labels appear on top of it.
        drawFrame(6, 1 + (((this.cursor - this.scrollTop) + 1) * ((this.fontHeight * 3) / 2)), this.width - 12, this.fontHeight + 4);
        this.graphics.setColor(9693843);
        this.graphics.fillRect(7, 2 + (((this.cursor - this.scrollTop) + 1) * ((this.fontHeight * 3) / 2)), this.width - 14, this.fontHeight + 2);

        int pos = -this.scrollTop;
        this.graphics.setColor(0);
        for (int g = 0; g < this.items.length; g++) {
            this.graphics.setFont(titleFont);
            this.graphics.drawString(this.items[g][0], 26, ((pos + 1) * ((this.fontHeight * 3) / 2)) + 3, 20);
            // A 10-pixel box centered on the text line, with a horizontal bar forming a minus
            // sign.
            drawFrame(12, ((pos + 1) * ((this.fontHeight * 3) / 2)) + 3 + ((this.fontHeight - 10) / 2), 10, 10);
            this.graphics.setColor(16777215);
            this.graphics.fillRect(13, ((pos + 1) * ((this.fontHeight * 3) / 2)) + 4 + ((this.fontHeight - 10) / 2), 8, 8);
            this.graphics.setColor(0);
            this.graphics.fillRect(14, ((pos + 1) * ((this.fontHeight * 3) / 2)) + 7 + ((this.fontHeight - 10) / 2), 6, 2);
            // Advancing before the items means the collapsed branch finds this header's line at
            // pos * rowHeight.
            pos++;
            if (this.expanded[g]) {
                this.graphics.setFont(font);
                for (int i = 1; i < this.items[g].length; i++) {
                    this.graphics.drawString(this.items[g][i], 26, ((pos + 1) * ((this.fontHeight * 3) / 2)) + 3, 20);
                    pos++;
                }
            } else {
                // Vertical bar turns the minus sign into a plus.
                this.graphics.fillRect(16, (pos * ((this.fontHeight * 3) / 2)) + 5 + ((this.fontHeight - 10) / 2), 2, 6);
            }
        }
        flushGraphics();
    }

    /**
     * Starts with every group collapsed and the cursor on the first header; it does not repaint.
     */
    public final void setGroups(String[][] items) {
        this.items = items;
        this.expanded = new boolean[items.length];
        this.cursor = 0;
        this.scrollTop = 0;
    }

    public final void keyPressed(int key) {
        // Determine total scroller size.
        int total = 0;
        for (int g = 0; g < this.items.length; g++) {
            if (this.expanded[g]) {
                // Groups {H,a,b} expanded and {K,c} collapsed give 3 + 1 = 4 rows.
                total += this.items[g].length - 1;
            }
            total++;
        }
        int rowsShown = Math.min(this.visibleRows, total);
        switch (key) {
            case -7: // Right soft key
                fireRightSoftKey();
                return;
            case -6: { // Left soft key
                // On a header the left soft key toggles it; on an item it goes to the listener.
                int group = headerIndexAtCursor();
                if (group == -1) {
                    fireLeftSoftKey();
                    return;
                }
                this.expanded[group] = !this.expanded[group];
                break;
            }
            case -5: // FIRE
            case 53: { // '5'
                int group = headerIndexAtCursor();
                if (group == -1) {
                    fireMiddleKey();
                    return;
                }
                this.expanded[group] = !this.expanded[group];
                break;
            }
            case -2: // DOWN
            case 56: // '8'
                this.cursor++;
                if (this.cursor >= total) {
                    this.cursor = 0;
                    this.scrollTop = 0;
                    break;
                }
                // Scrolls once the cursor reaches the last visible row, unless it is the final
                // row, so one row stays visible below it: with 5 rows shown and scrollTop 0,
                // cursor 4 moves scrollTop to 1. A cursor already past that row scrolls by 2.
                if (this.cursor >= (this.scrollTop + rowsShown) - 1 && this.cursor != total - 1) {
                    if (this.cursor > (this.scrollTop + rowsShown) - 1) {
                        this.scrollTop++;
                    }
                    this.scrollTop++;
                }
                break;
            case -1: // UP
            case 50: // '2'
                this.cursor--;
                if (this.cursor < 0) {
                    // Wrapping to the last row shows the final page: 20 rows with 16 shown gives
                    // scrollTop 4.
                    this.cursor = total - 1;
                    this.scrollTop = total - rowsShown;
                    break;
                }
                // Keeps one row visible above the cursor while scrolling up.
                if (this.cursor == this.scrollTop && this.scrollTop != 0) {
                    this.scrollTop--;
                }
                break;
            default:
                return;
        }
        render();
    }

    /* Override */
    public final void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * Returns the group index when the cursor is on a header row and -1 on an item row or past the
     * end.
     */
    private final int headerIndexAtCursor() {
        int pos = 0;
        for (int g = 0; g < this.items.length; g++) {
            if (pos == this.cursor) {
                return g;
            }
            pos++;
            if (this.expanded[g]) {
                for (int i = 1; i < this.items[g].length; i++) {
                    if (pos == this.cursor) {
                        return -1;
                    }
                    pos++;
                }
            }
        }
        return -1;
    }

    public final int getSelectedGroup() {
        int pos = 0;
        for (int g = 0; g < this.items.length; g++) {
            if (pos == this.cursor) {
                return g;
            }
            pos++;
            if (this.expanded[g]) {
                for (int i = 1; i < this.items[g].length; i++) {
                    if (pos == this.cursor) {
                        return g;
                    }
                    pos++;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the item's position among its group's items, not counting the header: the row of b
     * in {H,a,b} gives 1, and a header gives -1.
     */
    public final int getSelectedItem() {
        int pos = 0;
        for (int g = 0; g < this.items.length; g++) {
            if (pos == this.cursor) {
                return -1;
            }
            pos++;
            if (this.expanded[g]) {
                for (int i = 1; i < this.items[g].length; i++) {
                    if (pos == this.cursor) {
                        return i - 1;
                    }
                    pos++;
                }
            }
        }
        return -1;
    }
}
