/*
 * Shows a live preview of an image operation: the board is drawn centred, with the ScreenRegion
 * pixels drawn on top. keyPressed handles one-shot keys and ensures a single repeat thread runs.
 * That thread's run loop repeats the held key's action (slider step, cursor move or pan) and
 * redraws until keyReleased zeroes lastKey. Leaving slider mode or ending a cursor move asks Menus
 * to recompute the preview. Accepting pushes an undo snapshot and copies the region into the
 * board; cancelling drops the region.
 */
package app;

import app.form.BaseCanvas;

/**
 * Preview screen for an image operation: it draws the captured ScreenRegion over the board and can
 * show a slider panel (editing) or a movable cursor (moving). kind picks the Menus call: 1
 * effect, 2 warp, 3 adjustment, 4 rotate.
 */
public final class PreviewCanvas extends BaseCanvas implements Runnable {

    /**
     * Static, so at most one repeat thread runs for all instances. keyPressed starts a new one
     * only when none is alive.
     */
    private static Thread repaintThread;
    /**
     * Per-slider arrays indexed by slider. values holds the value being edited and currentValues
     * the last value applied, so a difference between them marks a pending change.
     */
    private int[] minValues, maxValues, currentValues, values, steps;
    private boolean[] showValue;
    private String[] labels;
    private int itemCount;
    private int selected;
    private boolean fullScreen, editing;
    private byte kind;
    /**
     * The key code being held, or 0 after release. The repeat loop reads it on each pass and stops
     * when it is 0.
     */
    private int lastKey;
    /**
     * hasCursor is set by setCenter and cleared by clearSliders. moving is true between two
     * presses of the 0 key.
     */
    private boolean hasCursor, moving;
    /**
     * Static, so these are shared across instances. showNotify recentres them each time the screen
     * is shown.
     */
    private static int offsetX, offsetY;
    /**
     * Cursor position in board pixels. savedX and savedY hold the position from when the current
     * move began.
     */
    private int cursorX, cursorY, savedX, savedY, radius;
    private byte cursorShape;
    private static MapEditorCanvas gameBuffer;
    /**
     * At accept, true snapshots the whole board for undo and false snapshots only the region.
     */
    public boolean commandsEnabled = true;

    public PreviewCanvas(byte kind) {
        super("");
        this.kind = kind;
        gameBuffer = MapEditorCanvas.getInstance();
        // Four slots per array, so addSlider can add at most four sliders between clearSliders
        // calls.
        steps = new int[4];
        minValues = new int[4];
        maxValues = new int[4];
        currentValues = new int[4];
        values = new int[4];
        labels = new String[4];
        showValue = new boolean[4];
        setSelectCommand(Strings.get("select"));
        addCommand(Strings.get("back"));
    }

    public final void showNotify() {
        if (!fullScreen) {
            paintChrome();
        } else {
            graphics.setClip(0, 0, width, height);
        }
        // Centres the map on screen, e.g. width 240 and mapWidth 200 give offsetX 20.
        offsetX = (width - gameBuffer.mapWidth) / 2;
        offsetY = (height - gameBuffer.mapHeight) / 2;
        redraw();
    }

    /**
     * In slider mode only the panel is painted, over whatever the screen last showed. Otherwise
     * the whole frame is repainted.
     */
    private void redraw() {
        if (editing) {
            int count = itemCount;
            PreviewCanvas self = this;
            // Draw panel border
            graphics.setColor(0x40af40);
            int x = self.fontHeight - 1;
            // Rows sit at height/2 + (idx - 1) * (2 * fontHeight + 2), so item 0 starts one row
            // above centre. With fontHeight 16 and height 320 the panel top is 122 and item 0 is
            // at 126.
            int y = self.height / 2 - (2 * self.fontHeight + 6);
            int w = self.width - 2 * self.fontHeight + 2;
            int h = (2 * self.fontHeight + 2) * count + 5;
            self.drawFrame(x, y, w, h);

            // Fill background
            self.graphics.setColor(0x93ea93);
            self.graphics.fillRect(self.fontHeight,
                    self.height / 2 - (2 * self.fontHeight + 5),
                    self.width - 2 * self.fontHeight,
                    (2 * self.fontHeight + 2) * count + 3);

            // Draw selected item border
            graphics.setColor(0x656565);
            // The highlight uses the same row formula as the items, so it follows selected.
            drawFrame(fontHeight + 5, height / 2 + (selected - 1) * (2 * fontHeight + 2) + 1, width - (2 * fontHeight + 10), 2 * fontHeight - 2);

            // Fill selected item background
            graphics.setColor(0x86b486);
            graphics.fillRect(fontHeight + 6, height / 2 + (selected - 1) * (2 * fontHeight + 2) + 2, width - (2 * fontHeight + 9) - 3, 2 * fontHeight - 4);

            for (int i = 0; i < itemCount; i++) {
                int idx = i;
                PreviewCanvas self2 = this;
                String label = labels[idx];
                int min = minValues[idx];
                int max = maxValues[idx];
                int curVal = values[idx];

                graphics.setColor(0x000000);
                int y2 = self2.height / 2 + (idx - 1) * (2 * self2.fontHeight + 2);
                int x2 = 3 * self2.fontHeight / 2;

                // Draw label and value
                String displayText;
                if (self2.showValue[idx]) {
                    // The value is appended right after the label with nothing between them.
                    displayText = new StringBuffer().append(label).append(curVal).toString();
                } else {
                    displayText = label;
                }
                self2.graphics.drawString(displayText, 3 * self2.fontHeight / 2,
                        self2.height / 2 + (idx - 1) * (2 * self2.fontHeight + 2), 20);

                // Draw white slider background
                self2.graphics.setColor(0xffffff);
                self2.graphics.fillRect(3 * self2.fontHeight / 2, y2 + self2.fontHeight + 3,
                        self2.width - 3 * self2.fontHeight,
                        self2.fontHeight / 2 - 1);

                // Draw black slider border
                self2.graphics.setColor(0x000000);
                self2.drawFrame(x2, y2 + self2.fontHeight + 3,
                        self2.width - x2 * 2 - 1, self2.fontHeight / 2);

                // Draw green fill proportional to current value
                self2.graphics.setColor(0x40af40);
                // Track width times (value - min) / (max - min), less 3 for the border, so every
                // item needs max different from min. Width 240 and fontHeight 16 give a 192 track,
                // and value 50 of 0..100 fills 93.
                int filledWidth = (self2.width - x2 * 2) * (curVal - min) / (max - min) - 3;
                self2.graphics.fillRect(x2 + 1, y2 + self2.fontHeight + 4,
                        filledWidth, self2.fontHeight / 2 - 2);
            }
        } else {
            // colorScheme cycles 0..2 and indexes the background colour.
            graphics.setColor(MapEditorCanvas.colorTable[MapEditorCanvas.colorScheme]);
            graphics.fillRect(0, 0, width, height);
            graphics.drawRGB(gameBuffer.pixels, 0, gameBuffer.mapWidth, offsetX, offsetY, gameBuffer.mapWidth, gameBuffer.mapHeight, true);
            // Blanks the region's rectangle in the background colour before drawing the region
            // with alpha. Translucent preview pixels then blend against the background rather than
            // the unchanged board beneath.
            graphics.fillRect(offsetX + ScreenRegion.originX, offsetY + ScreenRegion.originY, ScreenRegion.width, ScreenRegion.height);
            graphics.drawRGB(ScreenRegion.pixels, 0, ScreenRegion.width, offsetX + ScreenRegion.originX, offsetY + ScreenRegion.originY, ScreenRegion.width, ScreenRegion.height, true);
            // The cursor appears only during a move. Shape 0 is a cross with 7-pixel arms; shape 1
            // is a circle of the set radius.
            if (hasCursor && moving) {
                graphics.setColor(0xff0000);
                switch (cursorShape) {
                    case 0:
                        graphics.drawLine(offsetX + cursorX - 7, offsetY + cursorY, offsetX + cursorX + 7, offsetY + cursorY);
                        graphics.drawLine(offsetX + cursorX, offsetY + cursorY - 7, offsetX + cursorX, offsetY + cursorY + 7);
                        break;
                    case 1:
                        graphics.drawArc(offsetX + cursorX - radius, offsetY + cursorY - radius,
                                2 * radius, 2 * radius, 0, 360);
                        break;
                }
            }
        }
        flushGraphics();
    }

    /**
     * Appends at itemCount. The default becomes both the edited and the applied value, so nothing
     * counts as changed until the user edits it.
     */
    public final void addSlider(String label, int min, int max, int defaultVal, int step, boolean showVal) {
        labels[itemCount] = label;
        steps[itemCount] = step;
        minValues[itemCount] = min;
        maxValues[itemCount] = max;
        showValue[itemCount] = showVal;
        currentValues[itemCount] = defaultVal;
        values[itemCount] = defaultVal;
        itemCount++;
    }

    /**
     * Slot contents are left in place; addSlider overwrites them.
     */
    public final void clearSliders() {
        itemCount = 0;
        selected = 0;
        hasCursor = false;
    }

    /**
     * The cursor starts at the given fractions of the map, and the saved position equals it, so a
     * move that ends without motion makes no warp.
     */
    public final void setCenter(float rx, float ry, byte shape) {
        cursorShape = shape;
        cursorX = (int) (rx * gameBuffer.mapWidth);
        savedX = cursorX;
        cursorY = (int) (ry * gameBuffer.mapHeight);
        savedY = cursorY;
        hasCursor = true;
    }

    public final void setRadius(int r) {
        radius = r;
    }

    public final int getSliderValue(int idx) {
        return values[idx];
    }

    /**
     * Converts back to a fraction of the map: cursorX 50 on a 200-wide map gives 0.25.
     */
    public final float getCenterX() {
        return (float) cursorX / gameBuffer.mapWidth;
    }

    public final float getCenterY() {
        return (float) cursorY / gameBuffer.mapHeight;
    }

    /**
     * Records the key for the repeat thread and handles one-shot keys. The first switch runs only
     * outside slider and move modes. Every path except cancel and accept ends by making sure the
     * repeat thread is running.
     */
    public final void keyPressed(int key) {
        lastKey = key;
        if (!editing && !moving) {
            switch (key) {
                // Returns before the repeat thread starts, leaving the board untouched.
                case -22:
                case -7:
                    // Clear ScreenRegion and cancel
                    ScreenRegion.pixels = null;
                    System.gc();
                    fireRightSoftKey();
                    return;

                case -21:
                case -6:
                case -5:
                case 53:
                    // Accept changes
                    if (!moving) {
                        // The undo snapshot must be taken before the copy below overwrites the
                        // board. The partial form adds two pixels right of and below the region.
                        if (commandsEnabled) {
                            MapEditorCanvas.pushUndo(0, 0, gameBuffer.mapWidth, gameBuffer.mapHeight);
                        } else {
                            MapEditorCanvas.pushUndoClamped(ScreenRegion.originX, ScreenRegion.originY,
                                    ScreenRegion.originX + ScreenRegion.width + 1,
                                    ScreenRegion.originY + ScreenRegion.height + 1);
                        }
                        // Copy capture buffer back to board
                        for (int row = 0; row < ScreenRegion.height; row++) {
                            // Each row is written at originX + (row + originY) * mapWidth. A
                            // region at (3, 4) on a 200-wide board puts row 0 at index 803.
                            System.arraycopy(ScreenRegion.pixels, row * ScreenRegion.width,
                                    ScreenRegion.board.pixels,
                                    ScreenRegion.originX + (row + ScreenRegion.originY) * ScreenRegion.board.mapWidth,
                                    ScreenRegion.width);
                        }
                        ScreenRegion.pixels = null;
                        System.gc();
                        gameBuffer.needsRedraw = true;
                        fireLeftSoftKey();
                        // Control returns to the board, which redraws because needsRedraw was set.
                        Main.display.setCurrent(gameBuffer);
                    }
                    return;

                case -8:
                    // Cycle color scheme
                    MapEditorCanvas.colorScheme = (MapEditorCanvas.colorScheme + 1) % 3;
                    break;

                case 35:
                    // Toggle full screen (hide chrome)
                    fullScreen = !fullScreen;
                    if (!fullScreen) {
                        paintChrome();
                    } else {
                        graphics.setClip(0, 0, width, height);
                    }
                    break;

                // In slider mode the run loop uses these same keys 52 and 54 to change a value, so
                // here they switch operation only when neither mode is on. The indices wrap around
                // 0..18, 0..4 and 0..8. Kind 4 has no case, so for it these keys only repaint.
                case 52:
                    // Previous effect/warp/adjust
                    switch (kind) {
                        case 1:
                            if (--Menus.effectIndex < 0) {
                                Menus.effectIndex = 18;
                            }
                            Menus.setupEffectOptions();
                            Menus.applyEffect();
                            break;
                        case 2:
                            if (--Menus.warpIndex < 0) {
                                Menus.warpIndex = 4;
                            }
                            Menus.setupWarpOptions();
                            Menus.applyWarp();
                            break;
                        case 3:
                            if (--Menus.adjustmentIndex < 0) {
                                Menus.adjustmentIndex = 8;
                            }
                            Menus.setupAdjustmentOptions();
                            Menus.applyAdjustment();
                            break;
                    }
                    if (!fullScreen) {
                        paintChrome();
                    }
                    break;

                case 54:
                    // Next effect/warp/adjust
                    switch (kind) {
                        case 1:
                            if (++Menus.effectIndex > 18) {
                                Menus.effectIndex = 0;
                            }
                            Menus.setupEffectOptions();
                            Menus.applyEffect();
                            break;
                        case 2:
                            if (++Menus.warpIndex > 4) {
                                Menus.warpIndex = 0;
                            }
                            Menus.setupWarpOptions();
                            Menus.applyWarp();
                            break;
                        case 3:
                            if (++Menus.adjustmentIndex > 8) {
                                Menus.adjustmentIndex = 0;
                            }
                            Menus.setupAdjustmentOptions();
                            Menus.applyAdjustment();
                            break;
                    }
                    if (!fullScreen) {
                        paintChrome();
                    }
                    break;
            }
        }
        // Key 48 (the 0 key) starts a move by saving the position and ends it on the next press.
        // The warp is recomputed only if the cursor ended somewhere else.
        if (hasCursor && !editing && key == 48) {
            if (moving) {
                moving = false;
                if ((savedX != cursorX) || (savedY != cursorY)) {
                    Menus.applyWarp();
                }
            } else {
                savedX = cursorX;
                savedY = cursorY;
                moving = true;
            }
        }
        // Key 42 (the star key) toggles the slider panel. It needs at least one slider and does
        // nothing during a move.
        if (key == 42 && itemCount != 0 && !moving) {
            editing = !editing;
            if (!editing) {
                // The loop stops at the first changed slider. One apply call covers the change,
                // and only that slider's applied value is updated.
                for (int i = 0; i < itemCount; i++) {
                    if (values[i] != currentValues[i]) {
                        switch (kind) {
                            case 4:
                                Menus.applyRotate();
                                break;
                            case 1:
                                Menus.applyEffect();
                                break;
                            case 2:
                                Menus.applyWarp();
                                // For warps the first slider also sets the circle cursor's radius.
                                radius = values[0];
                                break;
                            case 3:
                                Menus.applyAdjustment();
                                break;
                        }
                        currentValues[i] = values[i];
                        System.gc();
                        break;
                    }
                }
            }
        }
        if (repaintThread == null || !repaintThread.isAlive()) {
            repaintThread = new Thread(this);
            repaintThread.start();
        }
    }

    public final void keyReleased(int key) {
        // Zeroing ends the repeat loop after its current pass.
        lastKey = 0;
    }

    /**
     * Repeats the held key's action, redraws, and sleeps. Slider mode uses 2 and 8 to move the
     * selection and 4 and 6 to step the value. Move mode uses the same keys to shift the cursor by
     * 2 pixels. Otherwise the negative codes pan the view.
     */
    public final void run() {
        long delay = 150L;
        // The body runs at least once, so a key released before the thread starts still gets one
        // step.
        do {
            if (editing) {
                switch (lastKey) {
                    case 50:
                        if (selected > 0) {
                            selected--;
                        }
                        break;
                    case 52:
                        // Stepping past either end wraps to the other end. With range 0..100 and
                        // step 10, going down from 0 gives -10 and then 100.
                        values[selected] -= steps[selected];
                        if (values[selected] < minValues[selected]) {
                            values[selected] = maxValues[selected];
                        }
                        break;
                    case 54:
                        values[selected] += steps[selected];
                        if (values[selected] > maxValues[selected]) {
                            values[selected] = minValues[selected];
                        }
                        break;
                    case 56:
                        if (selected < itemCount - 1) {
                            selected++;
                        }
                        break;
                }
            } else if (moving) {
                switch (lastKey) {
                    case 50:
                        cursorY -= 2;
                        // Within a tenth of the screen from an edge, the view shifts 2 pixels the
                        // other way so the cursor stays visible. Height 320 gives a 32-pixel
                        // margin.
                        if ((offsetY + cursorY) < (height / 10)) {
                            offsetY += 2;
                        }
                        break;
                    case 52:
                        cursorX -= 2;
                        if ((offsetX + cursorX) < (width / 10)) {
                            offsetX += 2;
                        }
                        break;
                    case 54:
                        cursorX += 2;
                        if ((offsetX + cursorX) > (width - width / 10)) {
                            offsetX -= 2;
                        }
                        break;
                    case 56:
                        cursorY += 2;
                        if ((offsetY + cursorY) > (height - height / 10)) {
                            offsetY -= 2;
                        }
                        break;
                }
            } else {
                switch (lastKey) {
                    case -4:
                        offsetX -= 2;
                        break;
                    case -3:
                        offsetX += 2;
                        break;
                    case -2:
                        offsetY -= 2;
                        break;
                    case -1:
                        offsetY += 2;
                        break;
                }
            }
            redraw();
            // Shorten the repeat delay while the key stays held
            if (editing && delay > 20L) {
                delay -= 7L;
            } else if (delay > 2L) {
                delay -= 15L;
            } else {
                delay = 2L;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
        } while (lastKey != 0);
    }
}
