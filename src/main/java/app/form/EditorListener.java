package app.form;

/**
 * Receives the pixels that ShapeRasterizer plots; a weight of 1.0 means full coverage.
 */
public interface EditorListener {
    void plot(int x, int y);

    /**
     * weight scales the pixel; 1.0 is the same as plot.
     */
    void plotWeighted(int x, int y, double weight);
}
