package app;

/**
 * A rectangle with float bounds and an angle, filled in by the caller.
 */
public final class Bounds
{
    public float minX;
    public float minY;
    public float maxX;
    public float maxY;
    public float angle;

    // the owner is not kept
    public Bounds(ImageFilters owner)
    {
    }

}
