/*
 * Keeps the canvas returned by MapEditorCanvas.getInstance() at construction time.
 */
package app;

public final class CanvasHolder {

    public MapEditorCanvas canvas;

    public CanvasHolder() {
        canvas = MapEditorCanvas.getInstance();
    }
}
