package shared.onyx.geometry;

import shared.onyx.location.BoundingBox;
import shared.onyx.util.VectorNS;

/**
 * Polygon2d implementation
 */
public class Polygon2d
{
    /**
     * Starts as a minimal box that update() grows to cover every vertex.
     */
    private final BoundingBox boundingBox = BoundingBox.createMinimalBox();
	private final Point2d[] points;

	public Polygon2d(VectorNS<Point2d> points)
	{
		// Copies the references into an array. Later changes to the vector do not affect the
		// polygon, but moving a shared Point2d would leave the bounding box out of date.
		this.points = points.toArray(new Point2d[points.size()]);
		// Fewer than 3 points throws before the bounding box is built.
		validate();
        for (Point2d cur : points)
        {
            boundingBox.update(cur.x, cur.y);
        }
	}

    /**
     * Returns the internal array, so writes to it bypass the bounding box.
     */
    public Point2d[] getPoints()
    {
        return points;
    }
    
    /**
     * Checks whether a certain point lies inside the polygon, using a
     * crossing-number test after a bounding box check.
     * 
     * @param test Test point location [xTest, yTest]
     * @return True, if test is inside the polygon, else false.
     */
    public boolean contains(Point2d test)
    {
        if (!boundingBox.containsLocation(test.x, test.y))
            return false;
        
        boolean yPolygon0;
        boolean result = false;
        // j trails i, so the first pass tests the closing edge from the last vertex to the first.
        for (int i = 0, len = points.length, j = len - 1; i < len; j = i++)
        {
            yPolygon0 = (points[i].y > test.y);
            // The half-open y test counts a vertex on the ray only once. It also guarantees the
            // two y values differ, so the division is never by zero.
            if (yPolygon0 != (points[j].y > test.y) && 
                    test.x < (points[j].x - points[i].x) * (test.y - points[i].y) / (points[j].y - points[i].y) + points[i].x)
            {
                result = !result;
            }
        }
        return result;
    }

    private void validate()
    {
        if (points.length < 3)
        {
        	throw new RuntimeException("Polygon must have at least 3 points");
        }
    }
}
