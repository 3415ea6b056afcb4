/*
 * Mutable pair of double coordinates, stored as given.
 */
package app.form;

public final class Point {
    public double posX;
    public double posY;

    public Point(double x, double y) {
        posX = x;
        this.posY = y;
    }
}
