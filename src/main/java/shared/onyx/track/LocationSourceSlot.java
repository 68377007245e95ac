/*
 * Each slot takes its index from a shared static counter in creation order, so Gps is 0 and Map is
 * 1; currentIndex must be declared first or count() resets.
 */
package shared.onyx.track;

/**
 * 
 * <p/>
 * Singleton Handling the source for a Point
 */

public class LocationSourceSlot
{
    private static int currentIndex = 0;
    private int index;
    public static LocationSourceSlot Gps = new LocationSourceSlot();
    public static LocationSourceSlot Map = new LocationSourceSlot();

    private LocationSourceSlot()
    {
        this.index = currentIndex;
        currentIndex++;
    }

    public int getIndex()
    {
        return this.index;
    }

    public static int count()
    {
        return currentIndex;
    }
}
