/*
 * Keeps the editor's selection as one boolean per canvas pixel, plus a bounding box in left, top,
 * right and bottom. reset sizes the mask and creates a ShapeRasterizer that is given this mask as
 * its EditorListener. Each select method clears the mask, sets the box and asks the rasterizer to
 * fill the shape. plotWeighted forwards to plot, so a weighted point still marks its pixel fully.
 * reset must run before any other method, since it allocates both the mask and the rasterizer.
 */
package app;

import app.form.EditorListener;
import app.form.PointList;
import app.form.Point;
import app.form.ShapeRasterizer;

public final class SelectionMask implements EditorListener
{
    /**
     * These are inclusive bounds of the current selection, and clear resets them to the full
     * canvas.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    private boolean[] mask;
    private int width;
    private int height;
    private ShapeRasterizer painter;

    public final void reset(int w, int h)
    {
        width = w;
        height = h;
        if (painter == null)
        {
            painter = new ShapeRasterizer(this);
        }
        if (mask != null)
        {
            mask = null;
            Runtime.getRuntime().gc();
        }
        // A new mask starts all false, and then the whole canvas is selected.
        mask = new boolean[w * h];
        select(0, 0, w - 1, h - 1);
    }

    public final void select(int sx, int sy, int ex, int ey)
    {
        clear();
        left = Math.min(sx, ex);
        top = Math.min(sy, ey);
        right = Math.max(sx, ex);
        bottom = Math.max(sy, ey);
        // The corners are passed to the rasterizer unsorted; only the stored box is normalised.
        painter.drawRect(sx, sy, ex, ey, true);
    }

    /**
     * Selects the filled ellipse inside the box whose opposite corners are (sx, sy) and (ex, ey).
     */
    public final void selectEllipse(int sx, int sy, int ex, int ey)
    {
        clear();

        // Calculate left, top, right, and bottom based on min and max
        left = Math.min(sx, ex);
        top = Math.min(sy, ey);
        right = Math.max(sx, ex);
        bottom = Math.max(sy, ey);

        // Draw the ellipse from the given coordinates
        painter.drawEllipse(sx, sy, ex, ey, true, 0.0, false);
    }

    public final void selectPolygon(PointList points)
    {
        clear();

        Point polyPoint = points.getPoint(0);
        final int polyPointCount = points.size();

        double ulx = polyPoint.posX;
        double uly = polyPoint.posY;
        double lrx = polyPoint.posX;
        double lry = polyPoint.posY;

        // Both extremes start at the first point, so a point needs checking as a new maximum only
        // when it is not a new minimum.
        for (int i = 1; i < polyPointCount; i++)
        {
            polyPoint = points.getPoint(i);
            double pointX = polyPoint.posX;
            double pointY = polyPoint.posY;

            // Update ulx and lrx
            if (ulx > pointX)
            {
                ulx = pointX;
            }
            else if (lrx < pointX)
            {
                lrx = pointX;
            }

            // Update uly and lry
            if (uly > pointY)
            {
                uly = pointY;
            }
            else if (lry < pointY)
            {
                lry = pointY;
            }
        }

        // Assign to left, top, right, and bottom
        left = (int) ulx;
        top = (int) uly;
        right = (int) lrx;
        bottom = (int) lry;

        painter.fillPolygon(points, false);
    }

    /**
     * Every entry is reset on each new selection, which costs one pass over width times height.
     */
    private void clear()
    {
        for (int i = 0; i < mask.length; i++)
        {
            mask[i] = false;
        }

        left = 0;
        top = 0;
        right = width - 1;
        bottom = height - 1;
    }

    public final boolean isSelected(int x, int y)
    {
        // The mask is row-major with stride width, so an x past the right edge reads the start of
        // the next row rather than failing.
        return mask[x + y * width];
    }

    public final boolean isSelectedIndex(int index)
    {
        return mask[index];
    }

    public final void plot(int x, int y)
    {
        mask[x + y * width] = true;
    }

    @Override
    public final void plotWeighted(int x, int y, double weight)
    {
        // The weight is ignored, so anti-aliased edges are selected as fully as interior pixels.
        plot(x, y);
    }
}
