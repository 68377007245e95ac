package onyx.geometry;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A ray from a start point in a direction.
 */
public final class Ray
{
    private final Point3f mStart;
    private final Vector3f mDirection;

    public Ray(Point3f start, Vector3f direction)
    {
        mStart = start;
        mDirection = direction;
    }

    public Point3f getStart()
    {
        return mStart;
    }

    public Vector3f getDirection()
    {
        return mDirection;
    }
}
