/*
 * Holds three corner points as given, without copying or checking them, and the getters return
 * those same Point3f objects, so changes to a point show through the triangle.
 */
package onyx.geometry;

import javax.vecmath.Point3f;

public final class Triangle
{
    private final Point3f mPointOne;
    private final Point3f mPointTwo;
    private final Point3f mPointThree;

    public Triangle(Point3f pointOne, Point3f pointTwo, Point3f pointThree)
    {
        mPointOne = pointOne;
        mPointTwo = pointTwo;
        mPointThree = pointThree;
    }

    public Point3f getPointOne()
    {
        return mPointOne;
    }

    public Point3f getPointTwo()
    {
        return mPointTwo;
    }

    public Point3f getPointThree()
    {
        return mPointThree;
    }
}
