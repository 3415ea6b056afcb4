/*
 * Keeps one rectangle of board pixels in static fields shared by all callers. capture copies a
 * rectangle out of the board, ensureBuffer sizes the buffer to the whole board without copying,
 * and indexOf maps region coordinates to a board index. The board reference is fetched lazily on
 * first use.
 */
package app;

public final class ScreenRegion {

    public static int[] pixels;
    public static int width, height, originX, originY;
    public static MapEditorCanvas board;

    public static final void ensureBuffer() {
        if (board == null) {
            board = MapEditorCanvas.getInstance();
        }
        // A new buffer is allocated only when none exists or the board size has changed. Otherwise
        // the existing contents and origin are kept.
        if (pixels == null || width != board.mapWidth || height != board.mapHeight) {
            pixels = new int[board.pixels.length];
            width = board.mapWidth;
            height = board.mapHeight;
            originY = 0;
            originX = 0;
        }
    }

    public static final void capture(int x, int y, int w, int h) {
        if (board == null) {
            board = MapEditorCanvas.getInstance();
        }
        // The buffer is reused for the same rectangle, but the rows are always copied again.
        if (pixels == null || width != w || height != h
                || originX != x || originY != y) {
            pixels = new int[w * h];
            width = w;
            height = h;
            originX = x;
            originY = y;
        }
        for (int row = 0; row < h; row++) {
            System.arraycopy(board.pixels,
                    originX + (originY + row) * board.mapWidth,
                    pixels,
                    row * w,
                    w);
        }
    }

    public static final int indexOf(int x, int y) {
        if (board == null) {
            board = MapEditorCanvas.getInstance();
        }
        // On a 200-wide board with origin (3, 4), point (1, 1) maps to 4 + 5 * 200 = 1004.
        return originX + x + (originY + y) * board.mapWidth;
    }
}
