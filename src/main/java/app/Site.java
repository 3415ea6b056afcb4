package app;

/**
 * A Voronoi feature point: its position, scaled offsets and distance, filled in by the caller.
 */
public final class Site
{
    /**
     * These are public fields starting at zero, and nothing in this class sets them.
     */
    public float x;
    public float y;
    public float dx;
    public float dy;
    public float distance;

    // the owner is not kept
    public Site(ImageFilters owner)
    {
    }

}
