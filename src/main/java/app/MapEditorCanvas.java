/*
 * Edits a map of ARGB cells on a full-screen MIDP game canvas: it holds the pixel array, a
 * two-entry palette, a selection mask and the view state, and draws a zoomed window of the map
 * with scroll bars and a status strip. Key presses only set direction flags, and one background
 * thread moves the cursor and scrolls the view by copying screen areas and drawing just the newly
 * exposed rows or columns. Shape tools collect anchor points over several presses, save an undo
 * snapshot of the affected rectangle, then call the FillTool painter, which writes cells through
 * plotWeighted or paintCellColor and redraws them with drawCell. View, cursor, anchor, scroll and
 * undo state is static and reached through the single instance, and mapWidth, mapHeight and pixels
 * must be set and updateView called before anything is painted. Edge-clamped pixel reads back
 * bilinear, B-spline bicubic and Lanczos samplers.
 */
package app;

import app.form.EditorListener;
import app.form.Point;
import app.form.PointList;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * 地图编辑画布
 * 
 */
public final class MapEditorCanvas extends GameCanvas implements EditorListener, Runnable {

    /**
     * Mask that limits painting: plotWeighted writes only cells it reports as selected, and
     * pushUndo clips its snapshots to the mask's left, top, right and bottom bounds.
     */
    public SelectionMask selection;

    /**
     * Tool helper built around this canvas; keyPressed calls its painter for shapes and its own
     * methods for flood and gradient fills.
     */
    private FillTool tools;

    /**
     * Passed unchanged to tools.gradientFill when a gradient is completed in mode 10.
     */
    public int gradientType;

    /**
     * Tolerance handed to tools.floodFill in mode 9; the constructor sets it to 32.
     */
    public int fillTolerance;

    /**
     * Passed to the painter's line, ellipse and curve calls; starts true.
     */
    public boolean antiAlias;

    /**
     * Off-screen Graphics of the game canvas, fetched once in the constructor; every draw goes
     * through it and reaches the screen only at flushGraphics in repaint.
     */
    private static Graphics graphics;

    /**
     * Height of the small bold monospace font; sizes the bottom status strip and the color
     * swatches.
     */
    private int fontHeight;

    /**
     * Chooses how plotWeighted and paintCellColor write a cell: 0 alpha-composites with
     * blendColor, 1 interpolates with Noise.lerpColor, and any other value writes nothing.
     */
    public byte drawMode;

    /**
     * Screen pixels per map cell on each axis; keyPressed keeps it in 1 to 6.
     */
    private byte zoom;

    /**
     * Map size in cells; pixels must hold mapWidth * mapHeight entries.
     */
    public int mapWidth;

    public int mapHeight;

    /**
     * ARGB cells in row-major order, cell (x, y) at x + y * mapWidth, as indexOf computes.
     */
    public int[] pixels;

    /**
     * Outline drawn by repaint: 0 rectangle, 1 ellipse, 2 closed polygon through path; any other
     * value draws none.
     */
    public int selectionShape;

    /**
     * Cursor offset inside the view; the cursor's map cell is (viewX + cursorDx, viewY +
     * cursorDy).
     */
    private static int cursorDx;

    private static int cursorDy;

    /**
     * Map coordinates of the top-left visible cell.
     */
    private static int viewX;

    private static int viewY;

    /**
     * Number of map cells shown across and down, set by updateView.
     */
    private static int viewCols;

    private static int viewRows;

    /**
     * Canvas size read once in the constructor; updateView sizes the view from it.
     */
    public int screenWidth;

    public int screenHeight;

    /**
     * Scroll-bar thumb lengths in screen pixels, computed in updateView.
     */
    private static int hScrollThumb;

    private static int vScrollThumb;

    /**
     * True when the map overflows the view on that axis, so repaint draws that scroll bar.
     */
    private static boolean hScrollVisible;

    private static boolean vScrollVisible;

    /**
     * 编辑模式：0 画点, 1–5 绘图, 6–8 选区, 9 填充, 10 渐变
     */
    public int mode;

    /**
     * 配色方案索引
     */
    public static int colorScheme;

    /**
     * First anchor of a shape, selection or gradient, set by one press of key 53 and consumed by a
     * later one.
     */
    private static int anchorX;

    private static int anchorY;

    /**
     * Second and third anchors, used only by the quadratic (mode 3) and cubic (mode 4) curves.
     */
    private static int anchor2X;

    private static int anchor2Y;

    private static int anchor3X;

    private static int anchor3Y;

    /**
     * Set while the matching anchor holds a pending point; repaint marks set anchors and
     * hideNotify erases and clears them.
     */
    private static boolean anchor1Set;

    private static boolean anchor2Set;

    private static boolean anchor3Set;

    /**
     * True while a finished selection is shown; the next press of key 53 in a selection mode
     * clears it, and path corners are not marked while it is set.
     */
    private static boolean previewing;

    /**
     * Polygon corners collected in mode 8 and drawn as a closed outline when selectionShape is 2.
     */
    public final PointList path = new PointList();

    /**
     * Set by updateView(true); showNotify then repaints everything instead of only the status
     * strip, and clears it.
     */
    public boolean needsRedraw;

    /**
     * 背景配色方案（黑、灰、白）
     */
    public static final int[]   colorTable     = { 0x000000, 0x888888, 0xffffff };
    /**
     * Last constructed canvas; the static undo methods read its pixels, map size and selection
     * through it.
     */
    private static MapEditorCanvas instance;

    /**
     * Scroll thread, or null when none runs; started in keyPressed and cleared in scrolling, both
     * under the class lock.
     */
    private static Thread thread;

    /**
     * Held direction flags; the scroll thread keeps moving the cursor while any of them is set.
     */
    private static boolean scrollUp;

    private static boolean scrollDown;

    private static boolean scrollLeft;

    private static boolean scrollRight;

    /**
     * 是否暂停重绘像素
     */
    public boolean         suspendDraw;

    /**
     * Undo ring of Settings.undoSteps slots, each holding one saved rectangle's pixels in
     * row-major order, or null.
     */
    private static int[][]      undoPixels;

    /**
     * Per slot: left, top, width and height of the saved rectangle.
     */
    private static int[][]      undoRects;

    /**
     * 撤销栈指针
     */
    private static int          undoHead;

    /**
     * 可撤销步数
     */
    private static int          undoCount;

    /**
     * 已记录的步数
     */
    private static int          redoCount;

    /**
     * 当前颜色在配色板中的索引
     */
    public int colorIndex;

    /**
     * 配色板
     */
    public int[]                      palette;

    /**
     * Horizontal Lanczos weights for the 12 columns x0 - 5 to x0 + 6, filled at the start of each
     * sampleLanczos call.
     */
    private static final float[] lanczosKernel = new float[12];

    /**
     * Sets tool defaults and takes the canvas Graphics and font; the map (mapWidth, mapHeight,
     * pixels) is not set here, so it must be assigned and updateView called before repaint,
     * plotting or sampling.
     */
    public MapEditorCanvas() {
        // false keeps key events flowing to keyPressed and keyReleased rather than suppressing the
        // game keys.
        super(false);
        setFullScreenMode(true);
        MapEditorCanvas.instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        graphics = getGraphics();
        tools = new FillTool(this);
        selection = new SelectionMask();
        previewing = false;
        gradientType = 0;
        fillTolerance = 32;
        antiAlias = true;
        brushWidth = 1;
        filled = false;
        zoom = 1;
        drawMode = 0;
        colorScheme = 0;
        suspendDraw = false;
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        graphics.setFont(font);
        colorIndex = 0;
        // Two entries only: colorIndex picks the active one and 1 - colorIndex the other, so
        // colorIndex must stay 0 or 1.
        palette = (new int[]{ 0xff000000, 0xffffffff });
    }

    /**
     * Returns the canvas set by the last constructor call, or null before any.
     */
    public static final MapEditorCanvas getInstance() {
        return MapEditorCanvas.instance;
    }

    /**
     * On becoming visible, repaints everything only if updateView(true) asked for it, otherwise
     * just the status strip and overlays, then hints a collection.
     */
    public final void showNotify() {
        repaint(needsRedraw);
        needsRedraw = false;
        System.gc();
    }

    /**
     * On being hidden, repaints each pending anchor cell from its pixel data to erase its marker,
     * drops the anchors, and clears the direction flags so a running scroll thread stops at its
     * next check.
     */
    public final void hideNotify() {
        if (anchor1Set) {
            drawCell(anchorX, anchorY);
            anchor1Set = false;
        }
        if (anchor2Set) {
            drawCell(anchor2X, anchor2Y);
            anchor2Set = false;
        }
        if (anchor3Set) {
            drawCell(anchor3X, anchor3Y);
            anchor3Set = false;
        }
        scrollUp = false;
        scrollDown = false;
        scrollLeft = false;
        scrollRight = false;
    }

    /**
     * 设置像素大小
     */
    public final void setZoom(int zoom) {
        // Zoom is stored as a byte. keyPressed keeps it between 1 and 6, but this setter does not
        // check its argument.
        this.zoom = (byte) zoom;
        updateView(false);
        repaint(true);
    }

    /**
     * 获取像素大小
     */
    public final int getZoom() {
        return zoom;
    }

    /**
     * Fits the view to the screen at the current zoom, leaving 14 pixels across and fontHeight +
     * 12 down for borders, bars and the status strip. Example: screenWidth 240, zoom 4, mapWidth
     * 100 needs 400 > 226 pixels, so viewCols = 226 / 4 = 56 and the bar shows. With check true
     * the cursor and view return to the origin; otherwise both are moved so the cursor keeps its
     * map cell.
     */
    public final void updateView(boolean check) {
        needsRedraw = check;
        if (zoom * mapWidth > screenWidth - 14) {
            viewCols = (screenWidth - 14) / zoom;
            hScrollVisible = true;
        }
        else {
            viewCols = mapWidth;
            hScrollVisible = false;
        }
        if (zoom * mapHeight > screenHeight - (fontHeight + 6 + 6)) {
            viewRows = (screenHeight - (fontHeight + 6 + 6)) / zoom;
            vScrollVisible = true;
        }
        else {
            viewRows = mapHeight;
            vScrollVisible = false;
        }
        // Thumb length is the track (viewCols * zoom) scaled by viewCols / mapWidth, plus one: 56
        // columns, zoom 4 and width 100 give 56 * 56 * 4 / 100 + 1 = 126.
        hScrollThumb = viewCols * viewCols * zoom / mapWidth + 1;
        vScrollThumb = viewRows * viewRows * zoom / mapHeight + 1;
        if (check) {
            cursorDx = 0;
            cursorDy = 0;
            viewX = 0;
            viewY = 0;
            return;
        }
        // If the view shrank past the cursor, shift the view by the excess and pin the cursor to
        // the last column: viewCols 45 with cursorDx 50 adds 6 to viewX and sets cursorDx to 44,
        // keeping the absolute column.
        if (cursorDx >= viewCols) {
            viewX = viewX + cursorDx - viewCols + 1;
            cursorDx = viewCols - 1;
        }
        if (cursorDy >= viewRows) {
            viewY = viewY + cursorDy - viewRows + 1;
            cursorDy = viewRows - 1;
        }
        // If the view now runs past the map's right or bottom edge, slide it back to end at the
        // edge and push the cursor forward by the same amount.
        if (mapWidth < viewCols + viewX) {
            cursorDx = cursorDx + viewCols + viewX - mapWidth;
            viewX = mapWidth - viewCols;
        }
        if (mapHeight < viewRows + viewY) {
            cursorDy = cursorDy + viewRows + viewY - mapHeight;
            viewY = mapHeight - viewRows;
        }
    }

    /**
     * Draws a frame. With all true it clears the screen and redraws every visible cell and the
     * border; with false it clears only the bottom status strip and draws over the current cells.
     * Either way it then draws the selection outline, scroll bars, swatches, cursor coordinates
     * and red markers, and flushes to the screen.
     */
    private final void repaint(boolean all) {
        if (all) {
            MapEditorCanvas.graphics.setColor(1371473);
            MapEditorCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawRegion(0, 0, viewX, viewY, viewCols, viewRows);
            MapEditorCanvas.graphics.setColor(0);
            MapEditorCanvas.graphics.drawRect(5, 5, viewCols * zoom + 1, viewRows * zoom + 1);
        }
        else {
            graphics.setColor(1371473);
            graphics.fillRect(0, screenHeight - (fontHeight + 5), screenWidth, 2 * fontHeight);
        }
        // Clips the outline to the map area so a selection reaching past the view does not draw
        // over the border or status strip.
        graphics.setClip(6, 6, viewCols * zoom, viewRows * zoom);
        graphics.setColor(16777215);
        final int col1 = selection.left;
        final int col2 = selection.right;
        final int row1 = selection.top;
        final int row2 = selection.bottom;
        // Each outline is drawn twice, a solid pass in the color set above and then a dotted black
        // pass over it, so it shows against both light and dark cells.
        switch (selectionShape) {
            case 0: {
                // The rectangle sits one pixel outside the selected cells: cells 2 to 4 at zoom 3
                // with viewX 0 give x 11 and width 10, while the cells span pixels 12 to 20.
                MapEditorCanvas.graphics.drawRect(6 + (col1 - MapEditorCanvas.viewX) * zoom - 1, 6 + (row1 - MapEditorCanvas.viewY) * zoom - 1, (col2 - col1 + 1) * zoom + 1, (row2
                        - row1 + 1) * zoom + 1);
                graphics.setStrokeStyle(1);
                graphics.setColor(0);
                graphics.drawRect(6 + (col1 - viewX) * zoom - 1, 6 + (row1 - viewY) * zoom - 1, (col2 - col1 + 1) * zoom + 1, (row2
                        - row1 + 1) * zoom + 1);
                break;
            }
            case 1: {
                MapEditorCanvas.graphics.drawArc(6 + (col1 - MapEditorCanvas.viewX) * zoom, 6 + (row1 - MapEditorCanvas.viewY) * zoom, (col2 - col1 + 1) * zoom, (row2 - row1 + 1)
                        * zoom, 0, 360);
                graphics.setStrokeStyle(1);
                graphics.setColor(0);
                graphics.drawArc(6 + (col1 - viewX) * zoom, 6 + (row1 - viewY) * zoom, (col2 - col1 + 1) * zoom, (row2 - row1 + 1) * zoom, 0, 360);
                break;
            }
            case 2: {
                final int pathSize = path.size();
                for (int i = 0; i < pathSize; ++i) {
                    Point p1 = path.getPoint(i);
                    // The modulo joins the last corner back to the first, closing the polygon.
                    Point p2 = path.getPoint((i + 1) % pathSize);
                    graphics.setStrokeStyle(0);
                    graphics.setColor(16777215);
                    graphics.drawLine(6 + (int) (p1.posX - MapEditorCanvas.viewX) * zoom, 6 + (int) (p1.posY - MapEditorCanvas.viewY) * zoom, 6 + (int) (p2.posX - MapEditorCanvas.viewX) * zoom, 6 + (int) (p2.posY - MapEditorCanvas.viewY) * zoom);
                    graphics.setStrokeStyle(1);
                    graphics.setColor(0);
                    graphics.drawLine(6 + (int) (p1.posX - viewX) * zoom, 6 + (int) (p1.posY - viewY) * zoom, 6 + (int) (p2.posX - viewX) * zoom, 6 + (int) (p2.posY - viewY) * zoom);
                }
                break;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setStrokeStyle(0);
        if (vScrollVisible) {
            graphics.setColor(16777215);
            graphics.fillRect(viewCols * zoom + 6, 5, 3, viewRows * zoom + 1);
            graphics.setColor(0);
            graphics.drawRect(viewCols * zoom + 6, 5, 3, viewRows * zoom + 1);
            graphics.setColor(7829367);
            // Thumb offset is viewY scaled from map rows to track pixels, viewY * viewRows * zoom
            // / mapHeight.
            graphics.fillRect(viewCols * zoom + 6 + 1, viewY * viewRows * zoom / mapHeight + 1 + 6 - 1, 2, vScrollThumb);
        }
        if (hScrollVisible) {
            graphics.setColor(16777215);
            graphics.fillRect(5, viewRows * zoom + 6, viewCols * zoom + 1, 3);
            graphics.setColor(0);
            graphics.drawRect(5, viewRows * zoom + 6, viewCols * zoom + 1, 3);
            graphics.setColor(7829367);
            graphics.fillRect(viewX * viewCols * zoom / mapWidth + 1 + 6 - 1, viewRows * zoom + 6 + 1, hScrollThumb, 2);
        }
        // The large swatch shows the active color and the smaller lower one the other palette
        // entry.
        graphics.setColor(palette[colorIndex]);
        graphics.fillRect(6, screenHeight - fontHeight, 2 * (fontHeight - 2) - 1, fontHeight - 3);
        graphics.setColor(palette[1 - colorIndex]);
        graphics.fillRect(6 + 2 * fontHeight, screenHeight - fontHeight / 2 - 1, 2 * (fontHeight - 2), fontHeight / 2 - 2);
        graphics.setColor(0);
        graphics.drawRoundRect(5, screenHeight - fontHeight - 1, 2 * (fontHeight - 2), fontHeight - 2, 4, 4);
        graphics.drawRoundRect(6 + 2 * fontHeight - 1, screenHeight - fontHeight / 2 - 2, 2 * (fontHeight - 2) + 1, fontHeight / 2 - 1, 5, 5);
        // Anchor 20 is TOP | LEFT; the text is the cursor's map column and row.
        graphics.drawString(viewX + cursorDx + ":" + (viewY + cursorDy), 6 + 4 * fontHeight + 4, screenHeight - (fontHeight + 2), 20);
        // Markers are drawn last so the cursor, pending anchors and unfinished polygon corners
        // stay on top; only the screen changes, and drawCell or a later redraw removes them.
        markPixel(viewX + cursorDx, viewY + cursorDy, 0xff0000);
        if (anchor1Set)
            markPixel(anchorX, anchorY, 0xff0000);
        if (anchor2Set)
            markPixel(anchor2X, anchor2Y, 0xff0000);
        if (anchor3Set)
            markPixel(anchor3X, anchor3Y, 0xff0000);
        final int pathSize = path.size();
        if (!previewing) {
            for (int i = 0; i < pathSize; ++i) {
                Point p = path.getPoint(i);
                markPixel((int) p.posX, (int) p.posY, 0xff0000);
            }
        }
        flushGraphics();
    }

    /**
     * Draws a width by height block of cells from map (mapX, mapY) at view cell (screenX,
     * screenY), without bounds checks. At zoom 1 it fills the scheme color and lets drawRGB blend
     * each cell's alpha over it; at larger zooms it fills one zoom-sized square per cell with
     * toDisplayColor, which does the same blend by hand.
     */
    private final void drawRegion(int screenX, int screenY, int mapX, int mapY, int width, int height) {
        int sx = 6 + screenX * zoom;
        int sy = 6 + screenY * zoom;
        if (zoom == 1) {
            graphics.setColor(MapEditorCanvas.colorTable[MapEditorCanvas.colorScheme]);
            graphics.fillRect(sx, sy, width, height);
            // Offset mapX + mapY * mapWidth with scan length mapWidth reads a window of the
            // row-major array; processAlpha true blends it over the fill.
            graphics.drawRGB(pixels, mapX + mapY * mapWidth, mapWidth, sx, sy, width, height, true);
            return;
        }
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                graphics.setColor(toDisplayColor(pixels[x + mapX + mapWidth * (y + mapY)]));
                graphics.fillRect(sx + x * zoom, sy + y * zoom, zoom, zoom);
            }
        }
    }

    /**
     * Redraws one whole view column from map column x, rows y to y + viewRows - 1, at pixel offset
     * offset from the map origin; the scroll thread calls it after copyArea has shifted the rest.
     */
    private final void drawColumn(int x, int y, int offset) {
        if (zoom == 1) {
            graphics.setColor(MapEditorCanvas.colorTable[MapEditorCanvas.colorScheme]);
            // At zoom 1 the column is one pixel wide and viewRows pixels tall.
            graphics.fillRect(offset + 6, 6, 1, viewRows);
            graphics.drawRGB(pixels, y * mapWidth + x, mapWidth, offset + 6, 6, 1, viewRows, true);
            return;
        }
        int sy = 0;
        for (int i = y, row = y + viewRows; i < row; ++i) {
            graphics.setColor(toDisplayColor(pixels[i * mapWidth + x]));
            graphics.fillRect(offset + 6, 6 + sy * zoom, zoom, zoom);
            ++sy;
        }
    }

    /**
     * Row counterpart of drawColumn: map row y, columns x to x + viewCols - 1, at vertical pixel
     * offset offset.
     */
    private final void drawRow(int y, int x, int offset) {
        if (zoom == 1) {
            graphics.setColor(MapEditorCanvas.colorTable[MapEditorCanvas.colorScheme]);
            graphics.fillRect(6, offset + 6, viewCols, 1);
            graphics.drawRGB(MapEditorCanvas.this.pixels, y * mapWidth + x, mapWidth, 6, offset + 6, viewCols, 1, true);
            return;
        }
        int sx = 0;
        for (int i = x, col = x + viewCols; i < col; ++i) {
            graphics.setColor(toDisplayColor(pixels[i + y * mapWidth]));
            graphics.fillRect(6 + sx * zoom, offset + 6, zoom, zoom);
            ++sx;
        }
    }

    /**
     * Fills a visible cell with a flat overlay color; the pixel data is untouched, so drawCell or
     * a redraw removes the mark.
     */
    private final void markPixel(int x, int y, int color) {
        if (x - viewX < viewCols && viewX <= x && y - viewY < viewRows && viewY <= y) {
            graphics.setColor(color);
            graphics.fillRect(6 + (x - viewX) * zoom, 6 + (y - viewY) * zoom, zoom, zoom);
        }
    }

    /**
     * Repaints one visible cell from its pixel data; skipped while suspendDraw is set, so bulk
     * drawing can defer its screen work to one redrawArea.
     */
    private final void drawCell(int x, int y) {
        if (suspendDraw) {
            return;
        }
        if (x - viewX < viewCols && viewX <= x && y - viewY < viewRows && viewY <= y) {
            graphics.setColor(toDisplayColor(getPixel(x, y)));
            graphics.fillRect(6 + (x - viewX) * zoom, 6 + (y - viewY) * zoom, zoom, zoom);
        }
    }

    /**
     * Redraws the visible part of a rectangle given by two corners in map coordinates, in either
     * order. Example: corners (9, 2) and (3, 7) with the view at (5, 0) and 20 columns become
     * columns 5 to 9 and rows 2 to 7, drawn from view cell (0, 2).
     */
    public final void redrawArea(int left, int top, int right, int bottom) {
        // A single cell goes through drawCell and so respects suspendDraw, while larger areas go
        // to drawRegion, which ignores it; the tools rely on this to flush a suspended area.
        if (left == right && top == bottom) {
            drawCell(left, top);
            return;
        }
        int c;
        if (right < left) {
            c = left;
            left = right;
            right = c;
        }
        if (bottom < top) {
            c = top;
            top = bottom;
            bottom = c;
        }
        if (left < MapEditorCanvas.viewX) {
            left = MapEditorCanvas.viewX;
        }
        if (top < MapEditorCanvas.viewY) {
            top = MapEditorCanvas.viewY;
        }
        if (right >= MapEditorCanvas.viewX + MapEditorCanvas.viewCols) {
            right = MapEditorCanvas.viewX + MapEditorCanvas.viewCols - 1;
        }
        if (bottom >= MapEditorCanvas.viewY + MapEditorCanvas.viewRows) {
            bottom = MapEditorCanvas.viewY + MapEditorCanvas.viewRows - 1;
        }
        // An area wholly outside the view ends up with left > right or top > bottom and draws
        // nothing.
        if (left <= right && top <= bottom) {
            drawRegion(left - MapEditorCanvas.viewX, top - MapEditorCanvas.viewY, left, top, right - left + 1, bottom - top + 1);
        }
    }

    /**
     * Full-strength plot with the active palette color.
     */
    public final void plot(int x, int y) {
        plotWeighted(x, y, 1.0);
    }

    /**
     * Paints one cell with the active color at strength alpha (1.0 full), skipping cells off the
     * map or outside the selection, then redraws it.
     */
    public final void plotWeighted(int x, int y, double alpha) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return;
        }
        if (selection.isSelected(x, y)) {
            switch (drawMode) {
            case 0: {
                // blendColor scales the color's own alpha by alpha, so strength 0.5 on an opaque
                // color adds coverage 127.
                pixels[x + y * mapWidth] = blendColor(pixels[x + y * mapWidth], palette[colorIndex], alpha);
                break;
            }
            case 1: {
                // Mix mode: Noise.lerpColor moves the stored value toward the palette color with
                // alpha as the factor.
                pixels[x + y * mapWidth] = Noise.lerpColor((float) alpha, pixels[x + y * mapWidth], palette[colorIndex]);
                break;
            }
            default: {
                // Any other draw mode leaves the cell and the screen unchanged.
                return;
            }
            }
            drawCell(x, y);
        }
    }

    /**
     * Like plotWeighted but with an explicit color and full strength. It does not check the map
     * bounds or the selection, so callers must pass a valid cell.
     */
    public final void paintCellColor(int x, int y, int rgb) {
        switch (drawMode) {
        case 0: {
            pixels[x + y * mapWidth] = blendColor(pixels[x + y * mapWidth], rgb, 1.0);
            break;
        }
        case 1: {
            pixels[x + y * mapWidth] = Noise.lerpColor(1.0F, pixels[x + y * mapWidth], rgb);
            break;
        }
        default: {
            return;
        }
        }
        drawCell(x, y);
    }

    /**
     * Drops all history and allocates a fresh ring with Settings.undoSteps slots. With undoSteps 0,
     * history stays disabled and the arrays stay null. Every other undo path checks for that
     * before touching them.
     */
    public static void clearUndo() {
        // Old arrays are released first, with a collection hint, before the new ring is allocated.
        if (undoPixels != null) {
            undoPixels = null;
            System.gc();
        }
        if (undoRects != null) {
            undoRects = null;
            System.gc();
        }
        if (Settings.undoSteps == 0) {
            return;
        }
        // Slot rectangles are allocated up front; pixel arrays only when a snapshot is pushed.
        undoPixels = (new int[Settings.undoSteps][]);
        undoRects = (new int[Settings.undoSteps][4]);
        undoHead = 0;
        undoCount = 0;
        redoCount = 0;
    }

    /**
     * Records an undo snapshot of the rectangle, clipped to the selection bounds. Painting through
     * plotWeighted only changes selected pixels, so nothing outside the selection needs saving.
     * If the clipped rectangle is empty, nothing is pushed and the head does not move.
     */
    public static void pushUndo(int left, int top, int right, int bottom) {
        if (Settings.undoSteps == 0) {
            return;
        }
        if (left < MapEditorCanvas.instance.selection.left) {
            left = MapEditorCanvas.instance.selection.left;
        }
        if (top < MapEditorCanvas.instance.selection.top) {
            top = MapEditorCanvas.instance.selection.top;
        }
        // The selection's right and bottom are inclusive, as select(0, 0, mapWidth - 1, mapHeight
        // - 1) sets them, so >= and > clamp the same way here.
        if (right >= MapEditorCanvas.instance.selection.right) {
            right = MapEditorCanvas.instance.selection.right;
        }
        if (bottom >= MapEditorCanvas.instance.selection.bottom) {
            bottom = MapEditorCanvas.instance.selection.bottom;
        }
        if (left <= right && top <= bottom) {
            swapUndo(left, top, right, bottom, true);
            // The head moves on only after a snapshot was taken and wraps at Settings.undoSteps:
            // with 3 steps it goes 0, 1, 2, 0, reusing the oldest slot.
            ++undoHead;
            undoHead %= Settings.undoSteps;
        }
    }

    /**
     * Same as pushUndo, but clips the rectangle to the map bounds instead of the selection, so the
     * whole given area inside the map is saved.
     */
    public static void pushUndoClamped(int left, int top, int right, int bottom) {
        if (Settings.undoSteps == 0) {
            return;
        }
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= MapEditorCanvas.instance.mapWidth) {
            right = MapEditorCanvas.instance.mapWidth - 1;
        }
        if (bottom >= MapEditorCanvas.instance.mapHeight) {
            bottom = MapEditorCanvas.instance.mapHeight - 1;
        }
        if (left <= right && top <= bottom) {
            swapUndo(left, top, right, bottom, true);
            ++undoHead;
            undoHead %= Settings.undoSteps;
        }
    }

    /**
     * One routine for both directions. In push mode it copies the rectangle into the slot at
     * undoHead; otherwise it swaps the slot's saved pixels with the current ones, so after an undo
     * the slot holds the undone state and the same call redoes it. undoCount counts undoable steps
     * and redoCount held snapshots; their difference is the number of redos left. Running out of
     * memory wipes the history.
     */
    private static void swapUndo(int left, int top, int right, int bottom, boolean pushMode) {
        try {
            int y;
            if (pushMode) {
                // Both counts grow by one, capped at the ring size; once full, the slot at
                // undoHead holds the oldest snapshot and is overwritten.
                if (redoCount < Settings.undoSteps) {
                    ++redoCount;
                }
                if (undoCount < redoCount) {
                    ++undoCount;
                }
                // A new edit discards pending redos: slots after the head are emptied until
                // redoCount falls to undoCount. Example: 2 undoable and 4 held become 3 and 5,
                // then two slots are freed, leaving 3 and 3.
                int index = (undoHead + 1) % Settings.undoSteps;
                while (undoCount != redoCount) {
                    undoPixels[index] = null;
                    System.gc();
                    --redoCount;
                    index = (index + 1) % Settings.undoSteps;
                }
                // Corners may come in either order; the slot stores left, top, width, height.
                int minX = Math.min(left, right);
                int minY = Math.min(top, bottom);
                int width = Math.abs(left - right) + 1;
                int height = Math.abs(top - bottom) + 1;
                undoRects[undoHead][0] = minX;
                undoRects[undoHead][1] = minY;
                undoRects[undoHead][2] = width;
                undoRects[undoHead][3] = height;
                if (undoPixels[undoHead] != null) {
                    undoPixels[undoHead] = null;
                    System.gc();
                }
                undoPixels[undoHead] = new int[width * height];
                for (y = 0; y < height; ++y) {
                    // Copies one map row segment per pass, packed width apart in the snapshot.
                    System.arraycopy(MapEditorCanvas.instance.pixels, minX + (minY + y) * MapEditorCanvas.instance.mapWidth, undoPixels[undoHead], y * width, width);
                }
            }
            else {
                // Reuses the parameters: right now holds the width and bottom the height.
                left = undoRects[undoHead][0];
                top = undoRects[undoHead][1];
                right = undoRects[undoHead][2];
                bottom = undoRects[undoHead][3];
                // Three-way swap per row through temp: save the current row, write the snapshot
                // row to the map, store the saved row in the snapshot.
                int[] temp = new int[right];
                for (y = 0; y < bottom; ++y) {
                    System.arraycopy(MapEditorCanvas.instance.pixels, left + (top + y) * MapEditorCanvas.instance.mapWidth, temp, 0, right);
                    System.arraycopy(undoPixels[undoHead], y * right, MapEditorCanvas.instance.pixels, left + (top + y) * MapEditorCanvas.instance.mapWidth, right);
                    System.arraycopy(temp, 0, undoPixels[undoHead], y * right, right);
                }
                // Redraws only the restored rectangle. redrawArea clips it to the visible view.
                MapEditorCanvas.instance.redrawArea(left, top, left + right - 1, top + bottom - 1);
            }
        }
        catch (OutOfMemoryError e) {
            clearUndo();
        }
    }

    /**
     * Scroll loop, run on its own thread while any direction flag is set. Each step erases the
     * cursor marker, moves the cursor one cell per held direction, scrolls or wraps the view when
     * the cursor leaves it, then repaints the status strip and markers. The delay starts at 130 ms
     * and drops by 10 ms per step down to 10 ms, so a held key speeds up; drawing time is taken
     * off the sleep, which is at least 1 ms.
     */
    public final void run() {
        long timeMillis = 140;
        while (scrolling()) {
            long currentTimeMillis = System.currentTimeMillis();
            // Paints the cursor cell with its real color before moving, removing the flat marker.
            markPixel(cursorDx + viewX, cursorDy + viewY, toDisplayColor(getPixel(cursorDx + viewX, cursorDy + viewY)));
            // Cursor left the top: scroll one row if possible, else wrap to the bottom of the map.
            if (scrollUp && --cursorDy < 0) {
                if (viewY > 0) {
                    // Shifts the visible rows down one cell and draws only the new top row.
                    graphics.copyArea(6, 6, viewCols * zoom, (viewRows - 1) * zoom, 6, 6 + zoom, 0);
                    cursorDy = 0;
                    --viewY;
                    drawRow(viewY, viewX, 0);
                }
                else {
                    // Wrap: the view jumps to end at the last row, with the cursor on it. When the
                    // map is taller than the view but less than twice as tall, old and new windows
                    // share 2 * viewRows - mapHeight rows, which copyArea moves; with mapHeight 30
                    // and viewRows 20, 10 rows move from screen row 10 to row 0 and map rows 20 to
                    // 29 are drawn below. Otherwise all is redrawn; a map that fits needs no
                    // redraw.
                    viewY = mapHeight - viewRows;
                    cursorDy = viewRows - 1;
                    if (mapHeight > viewRows) {
                        if ((viewRows << 1) > mapHeight) {
                            graphics.copyArea(6, 6 + (mapHeight - viewRows) * zoom, viewCols * zoom, ((viewRows << 1) - mapHeight) * zoom, 6, 6, 0);
                            drawRegion(0, (viewRows << 1) - mapHeight, viewX, viewRows, viewCols, viewRows - ((viewRows << 1) - mapHeight));
                        }
                        else {
                            drawRegion(0, 0, viewX, viewY, viewCols, viewRows);
                        }
                    }
                }
            }
            // Cursor passed the bottom: if the view already ends at the last row, wrap to the top,
            // copying the shared rows down and drawing the first mapHeight - viewRows rows;
            // otherwise scroll one row and draw the new bottom row.
            if (scrollDown && ++cursorDy > viewRows - 1) {
                if (mapHeight < viewRows + viewY + 1) {
                    if (mapHeight > viewRows) {
                        if ((viewRows << 1) > mapHeight) {
                            graphics.copyArea(6, 6, viewCols * zoom, ((viewRows << 1) - mapHeight) * zoom, 6, 6 + (mapHeight - viewRows) * zoom, 0);
                            drawRegion(0, 0, viewX, 0, viewCols, mapHeight - viewRows);
                        }
                        else {
                            drawRegion(0, 0, viewX, 0, viewCols, viewRows);
                        }
                    }
                    cursorDy = 0;
                    viewY = 0;
                }
                else {
                    graphics.copyArea(6, 6 + zoom, viewCols * zoom, (viewRows - 1) * zoom, 6, 6, 0);
                    ++viewY;
                    cursorDy = viewRows - 1;
                    drawRow(viewRows + viewY - 1, viewX, (viewRows - 1) * zoom);
                }
            }
            // Left and right mirror the vertical cases, with columns in place of rows.
            if (scrollLeft && --cursorDx < 0) {
                if (viewX > 0) {
                    graphics.copyArea(6, 6, (viewCols - 1) * zoom, viewRows * zoom, 6 + zoom, 6, 0);
                    cursorDx = 0;
                    --viewX;
                    drawColumn(viewX, viewY, 0);
                }
                else {
                    viewX = mapWidth - viewCols;
                    cursorDx = viewCols - 1;
                    if (mapWidth > viewCols) {
                        if ((viewCols << 1) > mapWidth) {
                            graphics.copyArea(6 + (mapWidth - viewCols) * zoom, 6, ((viewCols << 1) - mapWidth) * zoom, viewRows * zoom, 6, 6, 0);
                            drawRegion((viewCols << 1) - mapWidth, 0, viewCols, viewY, viewCols - ((viewCols << 1) - mapWidth), viewRows);
                        }
                        else {
                            drawRegion(0, 0, viewX, viewY, viewCols, viewRows);
                        }
                    }
                }
            }
            if (scrollRight && ++cursorDx > viewCols - 1) {
                if (mapWidth < viewCols + viewX + 1) {
                    if (mapWidth > viewCols) {
                        if ((viewCols << 1) > mapWidth) {
                            graphics.copyArea(6, 6, ((viewCols << 1) - mapWidth) * zoom, viewRows * zoom, 6 + (mapWidth - viewCols) * zoom, 6, 0);
                            drawRegion(0, 0, 0, viewY, mapWidth - viewCols, viewRows);
                        }
                        else {
                            drawRegion(0, 0, 0, viewY, viewCols, viewRows);
                        }
                    }
                    cursorDx = 0;
                    viewX = 0;
                }
                else {
                    graphics.copyArea(6 + zoom, 6, (viewCols - 1) * zoom, viewRows * zoom, 6, 6, 0);
                    ++viewX;
                    cursorDx = viewCols - 1;
                    // The new column fills the last view column, at pixel offset (viewCols - 1) *
                    // zoom.
                    drawColumn(viewCols + viewX - 1, viewY, (viewCols - 1) * zoom);
                }
            }
            // Only the status strip is cleared; the cells were already updated above.
            repaint(false);
            // The delay never goes below 10 ms.
            if (timeMillis > 10) {
                timeMillis -= 10;
            }
            long n = System.currentTimeMillis() - currentTimeMillis;
            try {
                Thread.sleep(Math.max(1L, timeMillis - n));
            }
            catch (InterruptedException ex) {
            }
        }
    }

    /**
     * 画布按键处理
     * @param keyCode 按键值
     */
    public final void keyPressed(int keyCode) {
        // Dispatches raw key codes. Menu, zoom, color and tool keys return at once; direction keys
        // set scroll flags, clearing the opposite flag so the latest of two opposite keys wins,
        // and go on to start the scroll thread. Key 53 applies the current mode at the cursor cell
        // and 35 opens that mode's options menu.
        switch (keyCode) {
        case -5: {
            // Picks the color under the cursor into the active palette entry.
            palette[colorIndex] = getPixel(viewX + cursorDx, viewY + cursorDy);
            repaint(false);
            return;
        }
        case -37: {
            if (zoom > 1) {
                --zoom;
                updateView(false);
                repaint(true);
            }
            return;
        }
        case -36: {
            if (zoom < 6) {
                ++zoom;
                updateView(false);
                repaint(true);
            }
            return;
        }
        case 56: {
            scrollDown = true;
            scrollUp = false;
            break;
        }
        case -8: {
            // Cycles the background scheme 0, 1, 2, 0 through colorTable; a full repaint follows
            // because transparent cells show it.
            colorScheme = (colorScheme + 1) % 3;
            repaint(true);
            return;
        }
        case 52: {
            scrollLeft = true;
            scrollRight = false;
            break;
        }
        case 54: {
            scrollRight = true;
            scrollLeft = false;
            break;
        }
        case 50: {
            scrollUp = true;
            scrollDown = false;
            break;
        }
        // Keys 55, 57, 51 and 49 set two flags each for diagonal moves.
        case 55: {
            scrollDown = true;
            scrollUp = false;
            scrollRight = false;
            scrollLeft = true;
            break;
        }
        case 57: {
            scrollDown = true;
            scrollUp = false;
            scrollLeft = false;
            scrollRight = true;
            break;
        }
        case 51: {
            scrollUp = true;
            scrollDown = false;
            scrollLeft = false;
            scrollRight = true;
            break;
        }
        case 49: {
            scrollUp = true;
            scrollDown = false;
            scrollRight = false;
            scrollLeft = true;
            break;
        }
        case 48:
        case -11: {
            Menus.showColorPicker();
            return;
        }
        case -21: {
            Menus.showMenu();
            return;
        }
        case -22: {
            Menus.showInstruments();
            return;
        }
        case -3: {
            // Does nothing when history is disabled (undoSteps 0) or nothing is left to undo.
            if (Settings.undoSteps != 0 && undoCount > 0) {
                // Undo steps the head back one slot, wrapping: with 5 steps head 0 goes to 4.
                undoHead = (undoHead - 1 + Settings.undoSteps) % Settings.undoSteps;
                swapUndo(0, 0, 0, 0, false);
                --undoCount;
            }
            repaint(false);
            break;
        }
        case -4: {
            if (Settings.undoSteps != 0 && undoCount < redoCount) {
                // Redo swaps at the current head and then moves it forward, reversing the undo
                // order.
                swapUndo(0, 0, 0, 0, false);
                ++undoHead;
                undoHead %= Settings.undoSteps;
                ++undoCount;
            }
            repaint(false);
            break;
        }
        case -2: {
            Menus.showEffects();
            break;
        }
        case -6: {
            Menus.showMenu();
            return;
        }
        case -7: {
            Menus.showInstruments();
            return;
        }
        case -1: {
            // Swaps which palette entry is active.
            colorIndex = 1 - colorIndex;
            repaint(false);
            break;
        }
        case 42: {
            Menus.showOtherMenu();
            return;
        }
        case 35: {
            // Modes without an options menu, mode 0 among them, open nothing.
            switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                Menus.showPrimitive();
                break;
            }
            case 6:
            case 7:
            case 8: {
                Menus.showSelect();
                break;
            }
            case 9: {
                Menus.showFloodFill();
                break;
            }
            case 10: {
                Menus.showGradient();
                break;
            }
            }
            return;
        }
        case 53: {
            switch (mode) {
            // Mode 6 falls through to mode 7 on purpose, and the mode test inside picks a
            // rectangular or elliptical selection. The first press sets the anchor and the second
            // press makes the selection and shows it. The next press clears it back to the whole
            // map.
            case 6: {
            }
            case 7: {
                if (anchor1Set) {
                    if (mode == 6) {
                        selection.select(anchorX, anchorY, viewX + cursorDx, viewY + cursorDy);
                        selectionShape = 0;
                    }
                    else {
                        selection.selectEllipse(anchorX, anchorY, viewX + cursorDx, viewY + cursorDy);
                        selectionShape = 1;
                    }
                    // Erases the anchor marker; repaint then draws the outline chosen by
                    // selectionShape.
                    drawCell(anchorX, anchorY);
                    anchor1Set = false;
                    previewing = true;
                }
                else if (previewing) {
                    // Redraws one cell beyond the bounds on each side so the outline, which can
                    // sit one pixel outside the selected cells, is erased too.
                    redrawArea(selection.left - 1, selection.top - 1, selection.right + 1, selection.bottom + 1);
                    selectionShape = 0;
                    selection.select(0, 0, mapWidth - 1, mapHeight - 1);
                    for (int i = 0, end = path.size(); i < end; ++i) {
                        Point point = path.getPoint(i);
                        drawCell((int) point.posX, (int) point.posY);
                    }
                    path.clear();
                    previewing = false;
                }
                else {
                    anchor1Set = true;
                    anchorX = viewX + cursorDx;
                    anchorY = viewY + cursorDy;
                }
                break;
            }
            case 8: {
                // Each press adds the cursor cell as a corner; a press on the last corner again
                // closes the polygon and selects it, and a later press elsewhere clears it back to
                // the whole map.
                int size = path.size();
                Point point;
                if (size == 0) {
                    path.addPoint(viewX + cursorDx, viewY + cursorDy);
                }
                else if ((int) (point = path.getPoint(size - 1)).posX == viewX + cursorDx && (int) point.posY == viewY + cursorDy) {
                    selectionShape = 2;
                    selection.selectPolygon(path);
                    // Redraws the corner cells to remove their red markers, which repaint stops
                    // drawing once previewing is set.
                    for (int f = 0, end = path.size(); f < end; ++f) {
                        point = path.getPoint(f);
                        drawCell((int) point.posX, (int) point.posY);
                    }
                    previewing = true;
                }
                else if (previewing) {
                    redrawArea(selection.left - 1, selection.top - 1, selection.right + 1, selection.bottom + 1);
                    selectionShape = 0;
                    selection.select(0, 0, mapWidth - 1, mapHeight - 1);
                    for (int i = 0, end = path.size(); i < end; ++i) {
                        point = path.getPoint(i);
                        drawCell((int) point.posX, (int) point.posY);
                    }
                    path.clear();
                    previewing = false;
                }
                else {
                    path.addPoint(viewX + cursorDx, viewY + cursorDy);
                }
                break;
            }
            case 9: {
                // Flood fill from the cursor cell with the current tolerance.
                tools.floodFill(viewX + cursorDx, viewY + cursorDy, fillTolerance);
                break;
            }
            case 1: {
                if (anchor1Set) {
                    int x = viewX + cursorDx;
                    int y = viewY + cursorDy;
                    // The undo rectangle is the line's bounding box grown by brushWidth - 1 on
                    // each side: from (10, 10) to (20, 15) with width 3 it covers columns 8 to 22
                    // and rows 8 to 17.
                    int left = Math.min(anchorX, x) - (brushWidth - 1);
                    int top = Math.min(anchorY, y) - (brushWidth - 1);
                    int right = Math.max(anchorX, x) + (brushWidth - 1);
                    int bottom = Math.max(anchorY, y) + (brushWidth - 1);
                    pushUndo(left, top, right, bottom);
                    // 大范围绘制时暂停逐点重绘，结束后整块刷新
                    tools.canvas.suspendDraw = brushWidth > 4;
                    tools.painter.drawLine(anchorX, anchorY, x, y, brushWidth, antiAlias);
                    if (tools.canvas.suspendDraw) {
                        tools.canvas.redrawArea(left, top, right, bottom);
                        tools.canvas.suspendDraw = false;
                    }
                    // Erases the anchor marker in case the drawn line does not cover that cell.
                    drawCell(anchorX, anchorY);
                    anchor1Set = false;
                }
                else {
                    anchor1Set = true;
                    anchorX = viewX + cursorDx;
                    anchorY = viewY + cursorDy;
                }
                break;
            }
            case 10: {
                if (anchor1Set) {
                    // Gradient from the active to the other palette color, with the anchor and
                    // cursor as its two points and gradientType as chosen.
                    tools.gradientFill(palette[colorIndex], palette[1 - colorIndex], anchorX, anchorY, viewX + cursorDx, viewY + cursorDy, gradientType);
                    anchor1Set = false;
                }
                else {
                    anchor1Set = true;
                    anchorX = viewX + cursorDx;
                    anchorY = viewY + cursorDy;
                }
                break;
            }
            case 2: {
                if (anchor1Set) {
                    int x = viewX + cursorDx;
                    int y = viewY + cursorDy;
                    // The ellipse box grows by brushWidth / 2 + 1 on each side: width 5 adds 3.
                    int left = Math.min(anchorX, x) - brushWidth / 2 - 1;
                    int top = Math.min(anchorY, y) - brushWidth / 2 - 1;
                    int right = Math.max(anchorX, x) + brushWidth / 2 + 1;
                    int bottom = Math.max(anchorY, y) + brushWidth / 2 + 1;
                    pushUndo(left, top, right, bottom);
                    // Filled or thick shapes are drawn with per-cell redraw suspended and then
                    // redrawn in one redrawArea. suspendDraw must be set back to false afterwards,
                    // or drawCell stops drawing at all.
                    tools.canvas.suspendDraw = filled || brushWidth > 4;
                    tools.painter.drawEllipse(anchorX, anchorY, x, y, filled, brushWidth, antiAlias);
                    if (tools.canvas.suspendDraw) {
                        tools.canvas.redrawArea(left, top, right, bottom);
                        tools.canvas.suspendDraw = false;
                    }
                    drawCell(anchorX, anchorY);
                    anchor1Set = false;
                }
                else {
                    anchor1Set = true;
                    anchorX = viewX + cursorDx;
                    anchorY = viewY + cursorDy;
                }
                break;
            }
            case 5: {
                if (anchor1Set) {
                    int x = viewX + cursorDx;
                    int y = viewY + cursorDy;
                    // The rectangle's undo area is the exact corner box, with no brush margin.
                    int left = Math.min(anchorX, x);
                    int top = Math.min(anchorY, y);
                    int right = Math.max(anchorX, x);
                    int bottom = Math.max(anchorY, y);
                    pushUndo(left, top, right, bottom);
                    // Only filled rectangles suspend per-cell redraw. Outlines repaint as they
                    // are drawn.
                    tools.canvas.suspendDraw = filled;
                    tools.painter.drawRect(anchorX, anchorY, x, y, filled);
                    if (tools.canvas.suspendDraw) {
                        tools.canvas.redrawArea(left, top, right, bottom);
                        tools.canvas.suspendDraw = false;
                    }
                    drawCell(anchorX, anchorY);
                    anchor1Set = false;
                }
                else {
                    anchor1Set = true;
                    anchorX = viewX + cursorDx;
                    anchorY = viewY + cursorDy;
                }
                break;
            }
            case 4: {
                // The cubic curve takes four presses: three anchors, then the end point, passed to
                // drawCubicCurve in press order; the undo rectangle is the box around all four
                // points.
                if (anchor1Set) {
                    if (anchor2Set) {
                        if (anchor3Set) {
                            int x = viewX + cursorDx;
                            int y = viewY + cursorDy;
                            pushUndo(Math.min(Math.min(Math.min(anchorX, anchor2X), anchor3X), x),
                                    Math.min(Math.min(Math.min(anchorY, anchor2Y), anchor3Y), y),
                                    Math.max(Math.max(Math.max(anchorX, anchor2X), anchor3X), x),
                                    Math.max(Math.max(Math.max(anchorY, anchor2Y), anchor3Y), y));
                            tools.painter.drawCubicCurve(anchorX, anchorY, anchor2X, anchor2Y, anchor3X, anchor3Y, x, y, antiAlias);
                            drawCell(anchorX, anchorY);
                            drawCell(anchor2X, anchor2Y);
                            drawCell(anchor3X, anchor3Y);
                            anchor1Set = false;
                            anchor2Set = false;
                            anchor3Set = false;
                        }
                        else {
                            anchor3Set = true;
                            anchor3X = viewX + cursorDx;
                            anchor3Y = viewY + cursorDy;
                        }
                    }
                    else {
                        anchor2Set = true;
                        anchor2X = viewX + cursorDx;
                        anchor2Y = viewY + cursorDy;
                    }
                }
                else {
                    anchor1Set = true;
                    anchorX = viewX + cursorDx;
                    anchorY = viewY + cursorDy;
                }
                break;
            }
            case 3: {
                if (anchor1Set) {
                    if (anchor2Set) {
                        // The third press is the end; the second press is a point for the curve to
                        // pass through, not its control point.
                        anchor3X = viewX + cursorDx;
                        anchor3Y = viewY + cursorDy;
                        // 由曲线经过的中间点反推控制点
                        int x1 = (anchorX + anchor3X) / 2;
                        int y1 = (anchorY + anchor3Y) / 2;
                        // The control point is the chord midpoint reflected through the second
                        // press: start (0, 0), through (5, 10), end (10, 0) give midpoint (5, 0)
                        // and control (5, 20).
                        int x2 = 2 * anchor2X - x1;
                        int y2 = 2 * anchor2Y - y1;
                        // The undo box covers start, control and end; the second press itself is
                        // not added.
                        pushUndo(Math.min(Math.min(anchorX, x2), anchor3X), Math.min(Math.min(anchorY, y2), anchor3Y),
                                Math.max(Math.max(anchorX, x2), anchor3X), Math.max(Math.max(anchorY, y2), anchor3Y));
                        tools.painter.drawQuadCurve(anchorX, anchorY, x2, y2, anchor3X, anchor3Y, antiAlias);
                        drawCell(anchorX, anchorY);
                        drawCell(anchor2X, anchor2Y);
                        anchor1Set = false;
                        anchor2Set = false;
                    }
                    else {
                        anchor2Set = true;
                        anchor2X = viewX + cursorDx;
                        anchor2Y = viewY + cursorDy;
                    }
                }
                else {
                    anchor1Set = true;
                    anchorX = viewX + cursorDx;
                    anchorY = viewY + cursorDy;
                }
                break;
            }
            case 0: {
                int x = viewX + cursorDx;
                int y = viewY + cursorDy;
                // Saves the single cell, then plots it with the painter.
                pushUndo(x, y, x, y);
                tools.painter.plot(x, y);
                break;
            }
            }
            // Each mode ends with a status-strip repaint so new markers and the selection outline
            // show.
            repaint(false);
            return;
        }
        default:
            return;
        }
        // The digit direction keys get here, and so do the arrows -1 to -4; with no scroll flag set
        // the thread ends at once. Only one scroll thread runs, so held keys share one loop.
        synchronized (MapEditorCanvas.class) {
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    /** The scroll loop ends only under the same lock that keyPressed starts it with. */
    private static synchronized boolean scrolling() {
        if (scrollUp || scrollDown || scrollLeft || scrollRight) {
            return true;
        }
        // Clearing thread under the lock means a press arriving after this check sees null and
        // starts a new thread rather than counting on one that is about to exit.
        thread = null;
        return false;
    }

    /**
     * 画布按键释放处理
     * @param keyCode 按键值
     */
    public final void keyReleased(int keyCode) {
        // Clears only the flags the released key set, so a key still held keeps scrolling; the
        // thread exits once all are clear.
        switch (keyCode) {
        case 49: {
            scrollUp = false;
            scrollLeft = false;
            break;
        }
        case 50: {
            scrollUp = false;
            break;
        }
        case 51: {
            scrollUp = false;
            scrollRight = false;
            break;
        }
        case 52: {
            scrollLeft = false;
            break;
        }
        case 54: {
            scrollRight = false;
            break;
        }
        case 55: {
            scrollDown = false;
            scrollLeft = false;
            break;
        }
        case 56: {
            scrollDown = false;
            break;
        }
        case 57: {
            scrollDown = false;
            scrollRight = false;
            break;
        }
        }
        System.gc();
    }

    /**
     * Stroke width for lines and ellipses; above 4 it also switches on suspendDraw while the shape
     * is drawn.
     */
    public int brushWidth;

    /**
     * Whether ellipses and rectangles are drawn filled; filled shapes also suspend per-cell
     * redraw.
     */
    public boolean filled;

    public final int indexOf(int x, int y) {
        return x + mapWidth * y;
    }

    /**
     * Reads a cell with coordinates clamped to the map edge, so reads outside repeat the border:
     * (-3, 5) returns cell (0, 5). The samplers below rely on this for neighbors past the edge.
     */
    public final int getPixel(int x, int y) {
        if (x < 0) {
            x = 0;
        }
        else if (x >= mapWidth) {
            x = mapWidth - 1;
        }
        if (y < 0) {
            y = 0;
        }
        else if (y >= mapHeight) {
            y = mapHeight - 1;
        }
        return pixels[x + mapWidth * y];
    }

    /**
     * Bilinear sample at fractional (x, y) from the four surrounding cells, each channel weighted
     * separately. Example: x 2.25 uses columns 2 and 3 with weights 0.75 and 0.25.
     */
    public final int sampleBilinear(final double x, final double y) {
        final int x0 = (int) Math.floor(x);
        final int y0 = (int) Math.floor(y);
        final int p00 = getPixel(x0, y0);
        final int p10 = getPixel(x0 + 1, y0);
        final int p01 = getPixel(x0, y0 + 1);
        final int p11 = getPixel(x0 + 1, y0 + 1);
        final int a00 = Noise.alphaOf(p00);
        final int a10 = Noise.alphaOf(p10);
        final int a01 = Noise.alphaOf(p01);
        final int a11 = Noise.alphaOf(p11);
        // When all four cells are fully transparent, returns 0 without blending colors.
        if (a00 == 0 && a10 == 0 && a01 == 0 && a11 == 0) {
            return 0;
        }
        final int r00 = Noise.redOf(p00);
        final int r10 = Noise.redOf(p10);
        final int r01 = Noise.redOf(p01);
        final int r11 = Noise.redOf(p11);
        final int g00 = Noise.greenOf(p00);
        final int g10 = Noise.greenOf(p10);
        final int g01 = Noise.greenOf(p01);
        final int g11 = Noise.greenOf(p11);
        final int b00 = Noise.blueOf(p00);
        final int b10 = Noise.blueOf(p10);
        final int b01 = Noise.blueOf(p01);
        final int b11 = Noise.blueOf(p11);
        final double fx = x - x0;
        final double fy = y - y0;
        final double w00 = (1.0 - fx) * (1.0 - fy);
        final double w10 = fx * (1.0 - fy);
        final double w01 = (1.0 - fx) * fy;
        final double w11 = fx * fy;
        final int alpha = FillTool.round(w00 * a00 + w10 * a10 + w01 * a01 + w11 * a11);
        final int red = FillTool.round(w00 * r00 + w10 * r10 + w01 * r01 + w11 * r11);
        final int green = FillTool.round(w00 * g00 + w10 * g10 + w01 * g01 + w11 * g11);
        return Noise.argb(alpha, red, green, FillTool.round(w00 * b00 + w10 * b10 + w01 * b01 + w11 * b11));
    }

    /**
     * Bicubic sample over the 4 by 4 cells at offsets -1 to 2 from (x0, y0), weighted by
     * cubicWeight on each axis. The weights are non-negative and sum to 1, so channels stay in
     * range without clamping.
     */
    public final int sampleBicubic(final double x, final double y) {
        final float fx = (float) (x - Math.floor(x));
        final float fy = (float) (y - Math.floor(y));
        final int x0 = (int) x;
        final int y0 = (int) y;
        float blue = 0.0f;
        float green = 0.0f;
        float red = 0.0f;
        float alpha = 0.0f;
        for (int i = -1; i < 3; ++i) {
            final float weightY = cubicWeight(fy - i);
            final int row = y0 + i;
            for (int j = -1; j < 3; ++j) {
                final float weight = weightY * cubicWeight(j - fx);
                final int pixel = getPixel(x0 + j, row);
                alpha += weight * Noise.alphaOf(pixel);
                red += weight * Noise.redOf(pixel);
                green += weight * Noise.greenOf(pixel);
                blue += weight * Noise.blueOf(pixel);
            }
        }
        return Noise.argb(FillTool.round(alpha), FillTool.round(red), FillTool.round(green), FillTool.round(blue));
    }

    /**
     * Cubic B-spline kernel in truncated powers, (1/6)[(t+2)^3 - 4(t+1)^3 + 6t^3 - 4(t-1)^3], each
     * term dropped when its base is not positive. t = 0 gives 4/6, t = 1 gives 1/6, and beyond 2
     * in either direction it is 0.
     */
    private static final float cubicWeight(final float t) {
        if (t > 2.0f) {
            return 0.0f;
        }
        final float tMinus1 = t - 1.0f;
        final float tPlus1 = t + 1.0f;
        final float tPlus2 = t + 2.0f;
        return 0.16666667f * ((tPlus2 <= 0.0f ? 0.0f : tPlus2 * tPlus2 * tPlus2)
                - 4.0f * (tPlus1 <= 0.0f ? 0.0f : tPlus1 * tPlus1 * tPlus1) + 6.0f * (t <= 0.0f ? 0.0f : t * t * t)
                - 4.0f * (tMinus1 <= 0.0f ? 0.0f : tMinus1 * tMinus1 * tMinus1));
    }

    /**
     * Lanczos sample with window 6 over the 12 by 12 cells x0 - 5 to x0 + 6 and y0 - 5 to y0 + 6.
     * The kernel has negative lobes, so channel sums can leave 0 to 255 and are clamped with
     * Noise.clamp255.
     */
    public final int sampleLanczos(final double x, final double y) {
        final int x0 = (int) x;
        final int y0 = (int) y;
        float blue = 0.0f;
        float green = 0.0f;
        float red = 0.0f;
        float alpha = 0.0f;
        // Horizontal weights depend only on x, so they are computed once here and reused for every
        // row.
        for (int i = x0 - 5; i < x0 + 6 + 1; ++i) {
            MapEditorCanvas.lanczosKernel[i - (x0 - 5)] = lanczosWeight((float) (i - x), 6.0f);
        }
        for (int j = y0 - 5; j < y0 + 6 + 1; ++j) {
            final float weightY = lanczosWeight((float) (j - y), 6.0f);
            for (int k = x0 - 5; k < x0 + 6 + 1; ++k) {
                final int pixel = getPixel(k, j);
                final float weight = weightY * MapEditorCanvas.lanczosKernel[k - (x0 - 5)];
                blue += weight * Noise.blueOf(pixel);
                green += weight * Noise.greenOf(pixel);
                red += weight * Noise.redOf(pixel);
                alpha += weight * Noise.alphaOf(pixel);
            }
        }
        return Noise.argb(Noise.clamp255(FillTool.round(alpha)), Noise.clamp255(FillTool.round(red)), Noise.clamp255(FillTool.round(green)), Noise.clamp255(FillTool.round(blue)));
    }

    /**
     * Windowed sinc: sin(pi t)/(pi t) times sin(pi t/6)/(pi t/6). It is 1 at t = 0, near 0 at
     * other integers, and 0 beyond |t| = 6.
     */
    private static final float lanczosWeight(final float t, final float radius) {
        if (Math.abs(t) > 6.0f)
            return 0.0f;
        if (t == 0.0f)
            return 1.0f;
        final float piT = (float) (Math.PI * t);
        return (float) (Math.sin(piT) / piT * (Math.sin(piT / 6.0f) / (piT / 6.0f)));
    }

    /**
     * Composites r1 over a1 with r1's alpha scaled by opacity. The result alpha is the larger
     * alpha plus the rest of 255 times the smaller, divided by 256; each channel is a1's share
     * left uncovered plus r1 weighted by its alpha, over the result alpha. Example: a1 0xffff0000,
     * r1 0x800000ff, opacity 1 give alpha 255, red 126, blue 128.
     */
    private static int blendColor(int a1, int r1, double opacity) {
        int a2 = a1 >>> 24;
        int r2 = a1 >> 16 & 0xFF;
        int g2 = a1 >> 8 & 0xFF;
        int b2 = a1 & 0xFF;
        int a3 = r1 >>> 24;
        int r3 = r1 >> 16 & 0xFF;
        int g3 = r1 >> 8 & 0xFF;
        int b3 = r1 & 0xFF;
        // The compound assignment casts back to int, so the scaled alpha is truncated: 255 at 0.5
        // becomes 127.
        a3 *= opacity;
        int a4;
        if (a2 > a3) {
            a4 = a2 + ((255 - a2) * a3 >> 8);
        } else {
            a4 = a3 + ((255 - a3) * a2 >> 8);
        }
        // Both alphas 0 yield transparent 0, which also avoids dividing by zero below.
        if (a4 == 0) {
            return 0;
        }
        int r4 = ((r2 * a2 * (255 - a3) >> 8) + r3 * a3) / a4;
        int g4 = ((g2 * a2 * (255 - a3) >> 8) + g3 * a3) / a4;
        int b4 = ((b2 * a2 * (255 - a3) >> 8) + b3 * a3) / a4;
        return a4 << 24 | r4 << 16 | g4 << 8 | b4;
    }

    /**
     * Blends a cell over the current scheme color for display, each channel (background * (255 -
     * a) + color * a) >> 8. Opaque input is returned as is; other results carry no alpha byte,
     * which setColor ignores.
     */
    private static int toDisplayColor(int rgb) {
        int alpha = rgb >>> 24;
        if (alpha == 255) {
            return rgb;
        }
        if (alpha == 0) {
            return colorTable[colorScheme];
        }
        return (colorTable[colorScheme] >> 16 & 0x00ff) * (255 - alpha)
                + (rgb >> 16 & 0x00ff) * alpha >> 8 << 16
                | (colorTable[colorScheme] >> 8 & 0x00ff) * (255 - alpha)
                + (rgb >> 8 & 0x00ff) * alpha >> 8 << 8
                | (colorTable[colorScheme] & 0x00ff) * (255 - alpha)
                + (rgb & 0x00ff) * alpha >> 8;
    }

    /**
     * Resets the selection shape and makes the selection cover the whole map again.
     */
    public final void resetTool() {
        selectionShape = 0;
        selection.reset(mapWidth, mapHeight);
    }

    public final boolean isSelected(int x, int y) {
        return selection.isSelected(x, y);
    }

    public final boolean isSelectedIndex(int index) {
        return selection.isSelectedIndex(index);
    }

}
