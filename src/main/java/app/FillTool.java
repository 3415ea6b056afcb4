/*
 * Flood and gradient fills that write straight into the canvas pixel buffer, plus small
 * series-based math helpers. Each fill pushes an undo region before it changes any pixel and
 * redraws the touched area afterwards. Flood fill grows a boolean mask over the selection
 * rectangle by repeated sweeps, then paints the current palette colour into the masked cells that
 * are selected. Gradient fill walks every map row and paints each selected cell by its position
 * along the line between two points. Only the constructor that takes a canvas sets the fields; the
 * no-argument one leaves them null.
 */
package app;

import app.form.ShapeRasterizer;

public class FillTool {

    public MapEditorCanvas canvas;
    
    public ShapeRasterizer painter;


    /**
     * The rasterizer is built over the same canvas this tool paints.
     */
    public FillTool(MapEditorCanvas canvas) {
        this.canvas = canvas;
        painter = new ShapeRasterizer(canvas);
    }


    /**
     * (x, y) is the seed in canvas coordinates, and range is the largest colour distance from the
     * seed colour that still joins the fill; range 0 admits only the exact seed colour. An
     * unselected seed returns before undo or painting.
     */
    public final void floodFill(int x, int y, int range) {
        if (!canvas.isSelected(x, y)) {
            return;
        }

        // The selection bounds are inclusive, so left 2 and right 5 give a width of 4.
        final int w = canvas.selection.right - canvas.selection.left + 1;
        final int h = canvas.selection.bottom - canvas.selection.top + 1;
        final int ox = canvas.selection.left;
        final int oy = canvas.selection.top;
        final int[] buf = canvas.pixels;

        // The mask is row-major over the selection rectangle, and cell (x, y) maps to (x - ox) +
        // (y - oy) * w. Indexing the seed here assumes a selected point lies inside that
        // rectangle.
        boolean[] filled = new boolean[w * h];
        filled[(x - ox) + (y - oy) * w] = true;

        // Every candidate is compared with this seed colour, not with the neighbour that reached
        // it, so the fill cannot drift through a slow colour ramp.
        final int basePixel = canvas.getPixel(x, y);
        boolean forward = false; // need to scan in both directions
        boolean changed;
        int i, pos, row, col, left, right, high, low;

        // Each pass visits every mask cell and lets filled cells claim their four neighbours;
        // passes repeat until one adds nothing.
        do {
            changed = false;
            i = pos = 0;

            for (row = 0; row < h; row++) {
                for (col = 0; col < w; col++, i++) {
                    if (forward) {
                        pos = i;
                        x = col;
                        y = row;
                    } else {
                        // Here the cell order is mirrored and pos still equals x + y * w, e.g. w
                        // 3, h 2, i 0 gives pos 5 at x 2, y 1.
                        pos = (w * h) - 1 - i;
                        x = (w - col - 1);
                        y = (h - row - 1);
                    }

                    // Only cells already in the mask spread, so one pass can carry the fill a long
                    // way in its own direction but only one step against it.
                    if (filled[x + y * w] == false) {
                        continue;
                    }

                    // These edge flags keep pos - 1 and pos + 1 from wrapping onto the previous or
                    // next row, and keep pos - w and pos + w inside the mask.
                    boolean fillLeft = (x > 0);
                    boolean fillRight = ((x + 1) < w);
                    boolean fillUp = (y > 0);
                    boolean fillDown = ((y + 1) < h);

                    // The current point is already in the fill
                    if (fillLeft && (filled[pos - 1] == false)) {
                        // Neighbours join the mask whether or not they are selected; the selection
                        // is checked only when painting.
                        if (colorDistance(canvas.getPixel(ox + (x - 1), (oy + y)), basePixel) <= range) {
                            filled[pos - 1] = true;
                            changed = true;
                        }
                    }
                    if (fillRight && (filled[pos + 1] == false)) {
                        if (colorDistance(canvas.getPixel(ox + (x + 1), (oy + y)), basePixel) <= range) {
                            filled[pos + 1] = true;
                            changed = true;
                        }
                    }
                    if (fillUp && (filled[pos - w] == false)) {
                        if (colorDistance(canvas.getPixel(ox + x, (oy + (y - 1))), basePixel) <= range) {
                            filled[pos - w] = true;
                            changed = true;
                        }
                    }
                    if (fillDown && (filled[pos + w] == false)) {
                        if (colorDistance(canvas.getPixel(ox + x, (oy + (y + 1))), basePixel) <= range) {
                            filled[pos + w] = true;
                            changed = true;
                        }
                    }
                }
            }

            // Alternating directions lets growth to the right and down, then to the left and up,
            // each travel far in a single pass.
            forward = !forward;
        } while (changed);

        // The bounds start at opposite extremes and shrink onto the filled cells; high ends as the
        // top row and low as the bottom row. The seed is always in the mask, so the box is never
        // empty.
        left = w - 1;
        right = 0;
        high = h - 1;
        low = 0;

        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                if (filled[x + y * w]) {
                    if (left > x) {
                        left = x;
                    }
                    if (right < x) {
                        right = x;
                    }
                    if (high > y) {
                        high = y;
                    }
                    if (low < y) {
                        low = y;
                    }
                }
            }
        }

        left += ox;
        right += ox;
        high += oy;
        low += oy;

        // Undo covers only the filled bounding box, in canvas coordinates, and is pushed before
        // any pixel is written.
        MapEditorCanvas.pushUndo(left, high, right, low);

        final int pc = canvas.palette[canvas.colorIndex];
        
        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                // A filled cell outside the selection is skipped here, even though it may have
                // carried the fill further.
                if (canvas.isSelected(ox + x, oy + y)) {
                    if (filled[x + y * w] == true) {
                        buf[canvas.indexOf(ox + x, oy + y)] = pc;
                    }
                }
            }
        }
        
        canvas.redrawArea(left, high, right, low);
    }

    /**
     * c0 and c1 are the start and end colours at (x0, y0) and (x1, y1) in map coordinates; type 0
     * gives a linear blend and type 1 a smoothstep-eased one.
     */
    public final void gradientFill(int c0, int c1, int x0, int y0, int x1, int y1, int type) {
        // Drawing stays suspended while cells are painted one by one and is resumed after the
        // single full redraw at the end.
        canvas.suspendDraw = true;
        MapEditorCanvas.pushUndo(0, 0, canvas.mapWidth - 1, canvas.mapHeight - 1);
        float dx, dy, t, lenSq;
        int x, y, w = canvas.mapWidth, h = canvas.mapHeight, c, last;
        
        // The endpoints are swapped, with dx as scratch, so x0 never exceeds x1.
        if (x0 > x1) {
            dx = x0;
            x0 = x1;
            x1 = (int) dx;
            dx = y0;
            y0 = y1;
            y1 = (int) dx;
        }
        
        // After division by the squared length, t = dx * (x - x0) + dy * (y - y0) is 0 at the
        // start point and 1 at the end point. When the points coincide the divide is skipped, dx
        // and dy stay 0, t is 0 everywhere and every selected cell gets c0.
        dx = (float) x1 - x0;
        dy = (float) y1 - y0;
        lenSq = dx * dx + dy * dy;

        if (lenSq >= Float.MIN_VALUE) {
            dx = dx / lenSq;
            dy = dy / lenSq;
        }

        for (y = 0; y < h; y++) {
            x = 0;
            t = dx * (0.0F - x0) + dy * (y - (float) y0);
            // last counts the cells of this row that are still unpainted, so the three runs
            // together cover all w cells.
            last = w;

            // Cells before the start point take c0, whatever the type.
            if (t <= 0.0) {
                do {
                    if (canvas.isSelectedIndex(x + y * w)) {
                        canvas.paintCellColor(x, y, c0);
                    }
                    x++;
                    t += dx;
                } while ((--last > 0) && (t <= 0.0));
            }
            // With (0, 0) to (10, 0), dx is 0.1: x 0 is painted c0, x 1 to 9 get t from 0.1 to
            // 0.9, and the cells after them take c1. Type values other than 0 and 1 leave this run
            // and the next one unchanged.
            while ((t < 1.0) && (--last >= 0)) {
                if (canvas.isSelectedIndex(x + y * w)) {
                    switch (type) {
                        case 0: // linear
                            c = Noise.lerpColor(Noise.clampFloat(0, 1, t), c0, c1);
                            canvas.paintCellColor(x, y, c);
                            break;

                        case 1:
                            c = Noise.lerpColor(Noise.clampFloat(0, 1, Noise.smoothstep(0, 1, t)), c0, c1);
                            canvas.paintCellColor(x, y, c);
                            break;
                    }
                }
                
                x++;
                t += dx;
                
            }
            
            // Cells past the end point fill the rest of the row with the end colour.
            if (last > 0) {
                // The last > 0 test above keeps this do-while from painting a cell beyond the row
                // once nothing remains.
                do {
                    if (canvas.isSelectedIndex(x + y * w)) {
                        switch (type) {
                            case 0:
                                canvas.paintCellColor(x, y, c1);
                                break;

                            case 1:
                                canvas.paintCellColor(x, y, c1);
                                break;
                        }
                    }

                    x++;
                } while (--last > 0);
            }
        }
        
        canvas.redrawArea(0, 0, canvas.mapWidth - 1, canvas.mapHeight - 1);
        canvas.suspendDraw = false;
    }

    /**
     * The result is the Euclidean distance over the A, R, G and B differences, from 0 up to 510;
     * red off by 3 and green by 4 gives 5.
     */
    private static final double colorDistance(int a, int b) {
        if (a == b) {
            return 0;
        }

        final int da = Math.abs(Noise.alphaOf(a) - Noise.alphaOf(b));
        final int dr = Math.abs(Noise.redOf(a) - Noise.redOf(b));
        final int dg = Math.abs(Noise.greenOf(a) - Noise.greenOf(b));
        final int db = Math.abs(Noise.blueOf(a) - Noise.blueOf(b));

        return Math.sqrt(da * da + dr * dr + dg * dg + db * db);
    }

    public FillTool() {
    }

    // ***** Util *****
    public static int round(double d) {
        // Ties round upward: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.floor(d + 0.5);
    }

    /**
     * ln(a) is approximated by 2 * (z + z^3 / 3 + z^5 / 5) with z = (a - 1) / (a + 1), then exp(b
     * * ln a) is returned. For a <= 0 the log is taken as 0, so the result is 1.
     */
    public static double pow(double a, double b) {
        double x = a, y = 0;
        if (x <= 0) {
            y = 0;
        } else {
            final double c = 7;
            double z = (x - 1) / (x + 1);
            double w = z;
            y = 0;
            for (int i = 1; i < c; i += 2) {
                y = y + w / i;
                w = w * z * z;
            }
            y = y * 2;
        }

        return exp(b * y);
    }

    /**
     * The Taylor series up to the |d|^6 / 720 term is summed; exp(1) comes out near 2.7181. A
     * negative d uses the reciprocal of exp(|d|).
     */
    public static double exp(double d) {
        final double max = 7;
        double ans = 1;
        double abs = Math.abs(d);

        double x = abs;
        int fact = 1;

        for (int i = 1; i < max; i++) {
            fact *= i;
            ans += x / fact;
            x *= abs;
        }
        if (d < 0.0) {
            return 1.0 / ans;
        }
        return ans;
    }

    /**
     * Values outside [-1, 1] give NaN and the endpoints give exactly -pi/2 and pi/2.
     */
    public static double asin(double x) {
        if (x < -1.0 || x > 1.0) {
            return Double.NaN;
        } else if (x == -1.0) {
            return -Math.PI * 0.5;
        } else if (x == 1.0) {
            return Math.PI * 0.5;
        } else {
            // x2 is tan(asin x), whose arctangent is then approximated.
            double x2 = x / Math.sqrt(1.0 - x * x);
            double sq = x2 * x2;

            if (Math.abs(x2) < 1.0) {
                // For |u| < 1, atan(u) is taken as u / (1 + 0.28 u^2).
                return x2 / (1 + (x2 * 0.28f * x2));
            } else if (x2 < 0) {
                // For large negative u, the arctangent is taken near -pi/2, shifted by -u / (u^2 +
                // 0.28).
                return (float) (Math.PI * 0.5) - x2 / (sq + 0.28f) - Math.PI;
            } else {
                return (float) (Math.PI * 0.5) - x2 / (sq + 0.28f);
            }
        }
    }
    
    /**
     * The result is pi/2 minus the asin approximation, so out-of-range input still gives NaN.
     */
    public static double acos(double d) {
        double i = asin(d);
        return (i == Double.NaN ? i : (float) (Math.PI * 0.5) - i);
    }
}
