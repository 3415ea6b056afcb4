/*
 * Ordered growable list of Points built from coordinate pairs; getPoint returns the stored object
 * itself, so changes to it show in the list.
 */
package app.form;

import java.util.Vector;

public final class PointList {
    private Vector points;

    public PointList() {
        points = new Vector();
    }

    public final int size() {
        return points.size();
    }

    public final void addPoint(double x, double y) {
        points.addElement(new Point(x, y));
    }

    public final Point getPoint(int index) {
        return (Point) points.elementAt(index);
    }

    public final void clear() {
        points.removeAllElements();
    }
}
