/*
 * Performs whole-image edits on the shared MapEditorCanvas held in the static field current. It
 * can create a blank image, crop to the selection, resize the canvas, rescale with one of four
 * samplers, rotate the selection into ScreenRegion, and mirror the selection in place. create,
 * crop, resize and scale clear the undo history, build a new pixel array, swap it in with new
 * dimensions, then reset the tool and refresh the view. The flips push an undo rectangle and edit
 * current.pixels directly. Every static method dereferences current, so an ImageEditor must be
 * constructed before any of them is called.
 */
package app;

public final class ImageEditor
{
    /**
     * Shared by all the static methods and set only by the constructor, so it stays null until one
     * ImageEditor exists.
     */
    private static MapEditorCanvas current;

    public ImageEditor()
    {
        current = MapEditorCanvas.getInstance();
    }

    public static void create(int w, int h)
    {
        MapEditorCanvas.clearUndo();
        // The old array is dropped and a collection is requested before the new one is allocated,
        // so the old buffer can be reclaimed first; crop, resize and scale repeat this pattern.
        current.pixels = null;
        Runtime.getRuntime().gc();
        current.mapHeight = h;
        current.mapWidth = w;
        current.pixels = new int[w * h];

        for (int i = 0; i < w * h; i++)
        {
            // Every pixel gets all 32 bits set, so a 3 by 2 image holds six such entries.
            current.pixels[i] = 0xffffffff;
        }

        current.resetTool();
        current.updateView(true);
    }

    public static void crop()
    {
        MapEditorCanvas.clearUndo();
        // Width and height include both edges, so left 2 and right 5 give w = 4.
        final int w = current.selection.right - current.selection.left + 1;
        final int h = current.selection.bottom - current.selection.top + 1;
        final int[] pixels = new int[w * h];

        // Pixels are gathered into a separate array first because getPixel reads current.pixels,
        // which must stay intact until the whole crop is built.
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                if (current.selection.isSelected(current.selection.left + x, current.selection.top + y))
                {
                    pixels[y * w + x] = current.getPixel(current.selection.left + x, current.selection.top + y);
                }
                else
                {
                    // Unselected pixels inside the box, such as the corners outside an ellipse
                    // selection, become zero in every byte including the top one.
                    pixels[y * w + x] = 0x000000;
                }
            }
        }

        current.pixels = null;
        Runtime.getRuntime().gc();
        current.pixels = new int[w * h];
        current.mapWidth = w;
        current.mapHeight = h;
        // The temporary array already uses the new stride w, so a straight copy lays out the rows
        // correctly.
        System.arraycopy(pixels, 0, current.pixels, 0, pixels.length);
        Runtime.getRuntime().gc();
        current.resetTool();
        current.updateView(true);
    }

    public static void resize(int width, int height)
    {
        MapEditorCanvas.clearUndo();
        final int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // The top-left corner is anchored, and pixels inside both old bounds keep their
                // place, read with the old stride mapWidth. Growing a 4-wide image to 6 fills
                // columns 4 and 5 with the padding colour.
                if (x < current.mapWidth && y < current.mapHeight)
                {
                    pixels[x + y * width] = current.pixels[x + y * current.mapWidth];
                }
                else
                {
                    // Padding takes palette[1 - colorIndex], so colorIndex 0 pads with palette[1]
                    // and colorIndex 1 pads with palette[0].
                    pixels[x + y * width] = current.palette[1 - current.colorIndex];
                }
            }
        }

        current.pixels = null;
        Runtime.getRuntime().gc();
        current.pixels = new int[width * height];
        current.mapWidth = width;
        current.mapHeight = height;
        System.arraycopy(pixels, 0, current.pixels, 0, pixels.length);
        Runtime.getRuntime().gc();
        current.resetTool();
        current.updateView(true);
    }

    public static void scale(int newWidth, int newHeight, int method)
    {
        MapEditorCanvas.clearUndo();

        final int[] scaledPixels = new int[newWidth * newHeight];

        // scaleX and scaleY count source pixels per destination pixel. Shrinking a width of 100 to
        // 50 gives 2.0, so destination x = 3 reads source x = 6.
        float scaleX = (float) current.mapWidth / newWidth;
        float scaleY = (float) current.mapHeight / newHeight;


        for (int y = 0; y < newHeight; y++)
        {
            for (int x = 0; x < newWidth; x++)
            {
                switch (method)
                {
                    case 0:
                        // Nearest neighbour truncates the scaled coordinate, while the other cases
                        // pass the fractional position to the canvas samplers.
                        scaledPixels[x + y * newWidth] = current.getPixel((int) (x * scaleX), (int) (y * scaleY));
                        break;
                    case 1:
                        scaledPixels[x + y * newWidth] = current.sampleBilinear(x * scaleX, y * scaleY);
                        break;
                    case 2:
                        scaledPixels[x + y * newWidth] = current.sampleBicubic(x * scaleX, y * scaleY);
                        break;
                    case 3:
                        scaledPixels[x + y * newWidth] = current.sampleLanczos(x * scaleX, y * scaleY);
                        break;
                    // An unknown method writes nothing, so that destination pixel stays zero.
                    default:
                        break;
                }
            }
        }

        current.pixels = null;
        Runtime.getRuntime().gc();
        current.pixels = new int[newWidth * newHeight];
        current.mapWidth = newWidth;
        current.mapHeight = newHeight;
        System.arraycopy(scaledPixels, 0, current.pixels, 0, scaledPixels.length);
        Runtime.getRuntime().gc();
        current.resetTool();
        current.updateView(true);
    }

    /**
     * Rotates the selection by rotation degrees around the centre of its bounding box and writes
     * the result into ScreenRegion, not into the canvas.
     */
    public static void rotate(float rotation, double rotation2, boolean cutOut)
    {
        // Degrees are converted to radians, so 90 gives pi / 2, with sin_a = 1 and cos_a = 0.
        double radangle = rotation * 2.0 * Math.PI / 360.0;
        // The pivot is the midpoint of the selection box, truncated, so left 10 and right 15 give
        // 10 + 2 = 12.
        int x = (int) ((current.selection.right - current.selection.left) * 0.5) + current.selection.left;
        int y = (int) ((current.selection.bottom - current.selection.top) * 0.5) + current.selection.top;
        double sin_a = Math.sin(radangle);
        double cos_a = Math.cos(radangle);
        // Each of the four box corners is rotated about the pivot, so the region covers both where
        // the selection was and where it lands.
        int leftSelecTopX = (int) (x + (current.selection.left - x) * cos_a - (current.selection.top - y) * sin_a);
        int leftSelecTopY = (int) (y + (current.selection.left - x) * sin_a + (current.selection.top - y) * cos_a);
        int rightSelecTopX = (int) (x + (current.selection.right - x) * cos_a - (current.selection.top - y) * sin_a);
        int rightSelecTopY = (int) (y + (current.selection.right - x) * sin_a + (current.selection.top - y) * cos_a);
        int leftSelecBottomX = (int) (x + (current.selection.left - x) * cos_a - (current.selection.bottom - y) * sin_a);
        int leftSelecBottomY = (int) (y + (current.selection.left - x) * sin_a + (current.selection.bottom - y) * cos_a);
        int rightSelecBottomX = (int) (x + (current.selection.right - x) * cos_a - (current.selection.bottom - y) * sin_a);
        int rightSelecBottomY = (int) (y + (current.selection.right - x) * sin_a + (current.selection.bottom - y) * cos_a);
        // The bounding box of the original and rotated corners is clamped to the canvas, so that
        // every ScreenRegion index falls on a real pixel.
        int maxX = Math.min(Math.max(current.selection.right, Math.max(leftSelecTopX, Math.max(rightSelecTopX, Math.max(leftSelecBottomX, rightSelecBottomX)))), current.mapWidth - 1);
        int minX = Math.max(Math.min(current.selection.left, Math.min(leftSelecTopX, Math.min(rightSelecTopX, Math.min(leftSelecBottomX, rightSelecBottomX)))), 0);
        int maxY = Math.min(Math.max(current.selection.bottom, Math.max(leftSelecTopY, Math.max(rightSelecTopY, Math.max(leftSelecBottomY, rightSelecBottomY)))), current.mapHeight - 1);
        int minY = Math.max(Math.min(current.selection.top, Math.min(leftSelecTopY, Math.min(rightSelecTopY, Math.min(leftSelecBottomY, rightSelecBottomY)))), 0);

        // The previous region buffer is released before the new one is sized from the clamped box.
        ScreenRegion.pixels = null;
        Runtime.getRuntime().gc();

        ScreenRegion.width = maxX - minX + 1;
        ScreenRegion.height = maxY - minY + 1;
        ScreenRegion.originX = minX;
        ScreenRegion.originY = minY;
        ScreenRegion.pixels = new int[ScreenRegion.width * ScreenRegion.height];


        // The first pass copies the canvas under the region as the background.
        for (int ty = 0; ty < ScreenRegion.height; ty++)
        {
            for (int tx = 0; tx < ScreenRegion.width; tx++)
            {
                // When cutOut is set, selected pixels are not copied, so only the
                // rotated content fills them. Otherwise the original pixels stay underneath.
                if (!(cutOut && current.selection.isSelectedIndex(ScreenRegion.indexOf(tx, ty))))
                {
                    ScreenRegion.pixels[(tx + ty * ScreenRegion.width)] = current.pixels[ScreenRegion.indexOf(tx, ty)];
                }
            }
        }

        // The second pass maps each region pixel through the rotation to a source point. At 90
        // degrees, a pixel one step right of the pivot reads the point one step below it. Only
        // source points inside the canvas on a selected pixel are sampled bilinearly and blended
        // over the background.
        for (int ty = 0; ty < ScreenRegion.height; ty++)
        {
            for (int tx = 0; tx < ScreenRegion.width; tx++)
            {
                final int ox = ScreenRegion.originX + tx;
                final int oy = ScreenRegion.originY + ty;
                final double refToOrigX = ox - x;
                final double refToOrig_y = oy - y;
                final double rotX = x + cos_a * refToOrigX - sin_a * refToOrig_y;
                final double rotY = y + cos_a * refToOrig_y + sin_a * refToOrigX;

                if (rotX > 0.0 && rotX < current.mapWidth && rotY > 0.0 && rotY < current.mapHeight && current.selection.isSelected((int) rotX, (int) rotY))
                {
                    int subpixelValue = current.sampleBilinear(rotX, rotY);
                    ScreenRegion.pixels[ty * ScreenRegion.width + tx] = Noise.blendOver(ScreenRegion.pixels[ty * ScreenRegion.width + tx], subpixelValue);
                }
            }
        }
    }

    /**
     * Mirrors the selected pixels left to right inside the selection box. The selection box is
     * pushed to undo first.
     */
    public static void flipHorizontal()
    {
        final int width = current.mapWidth;
        // The undo rectangle passed here is the whole canvas, from (0, 0) with the full width and
        // height.
        MapEditorCanvas.pushUndo(0, 0, width, current.mapHeight);

        final int x = current.selection.left;
        final int y = current.selection.top;
        // w is right minus left, so the box spans w + 1 columns. middle rounds up, so with an even
        // span every column moves, and with an odd span the centre column is left as it is.
        final int w = current.selection.right - x;
        final int h = current.selection.bottom - y;
        final int middle = w / 2 + w % 2;

        int tmp;
        int[] pixels = current.pixels;

        for (int j = 0; j <= h; j++)
        {
            for (int i = 0; i < middle; i++)
            {
                // The left pixel is saved before it may be overwritten, so the right side can
                // still receive its old value.
                tmp = pixels[x + i + (y + j) * width];

                // Each side is written only if that side is selected. A selected pixel can
                // therefore take the value of an unselected mirror partner, while the unselected
                // one stays unchanged.
                if (current.selection.isSelected(x + i, y + j))
                {
                    pixels[x + i + (y + j) * width] = pixels[x + w - i + (y + j) * width];
                }

                if (current.selection.isSelected(x + w - i, y + j))
                {
                    pixels[x + w - i + (y + j) * width] = tmp;
                }
            }
        }
    }

    public static void flipVertical()
    {
        final int width = current.mapWidth;
        MapEditorCanvas.pushUndo(0, 0, width, current.mapHeight);

        final int x = current.selection.left;
        final int y = current.selection.top;
        final int w = current.selection.right - x;
        final int h = current.selection.bottom - y;
        // Rows pair from the outside in. Top 0 and bottom 3 give h = 3 and middle = 2, which swaps
        // rows 0 and 3, then 1 and 2. With bottom 4, middle is also 2 and row 2 is left alone.
        final int middle = h / 2 + h % 2;
        int tmp;
        int[] pixels = current.pixels;

        for (int j = 0; j < middle; j++)
        {
            for (int i = 0; i <= w; i++)
            {
                // As in flipHorizontal, the saved value and the per-side selection checks mean
                // only selected pixels change.
                tmp = pixels[x + i + (y + j) * width];

                if (current.selection.isSelected(x + i, y + j))
                {
                    pixels[x + i + (y + j) * width] = pixels[x + i + (y + h - j) * width];
                }

                if (current.selection.isSelected(x + i, y + h - j))
                {
                    pixels[x + i + (y + h - j) * width] = tmp;
                }
            }
        }
    }
}
