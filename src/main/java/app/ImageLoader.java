/*
 * Replaces the canvas image and map size with a decoded image stream, then resets the tool and
 * refreshes the view. Undo history and the old pixel buffer are discarded before decoding. Format
 * 0 goes through ImageDecoder; any other format value uses the platform Image decoder and copies
 * its ARGB pixels. The result is true on success and false when any Exception or OutOfMemoryError
 * is caught, and in that case the old image is already gone.
 */
package app;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import app.form.ImageDecoder;

public final class ImageLoader {

    private static MapEditorCanvas canvas;

    public final static boolean load(InputStream is, int format) {
        MapEditorCanvas.clearUndo();

        if (canvas == null) {
            canvas = MapEditorCanvas.getInstance();
        }

        // Dropping the old buffer and collecting before decoding lets the old and new images avoid
        // occupying memory at the same time.
        if (canvas.pixels != null) {
            canvas.pixels = null;
            System.gc();
        }
        
        try {
            switch (format) {
                case 0:
                    canvas.pixels = ImageDecoder.decode(is);
                    canvas.mapWidth = ImageDecoder.width();
                    canvas.mapHeight = ImageDecoder.height();
                    break;
                    
                // Use midp decoder
                default:
                    final Image i = Image.createImage(is);
                    is.close();
                    canvas.mapWidth = i.getWidth();
                    canvas.mapHeight = i.getHeight();
                    canvas.pixels = new int[canvas.mapWidth * canvas.mapHeight];
                    // getRGB with scan length mapWidth stores row-major, so cell (x, y) lands at x
                    // + y * mapWidth.
                    i.getRGB(canvas.pixels, 0, canvas.mapWidth, 0, 0, canvas.mapWidth, canvas.mapHeight);
            }
            
            System.gc();
            canvas.resetTool();
            canvas.updateView(true);
            return true;
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }
}
