package onyx.geometry;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public final class IntersectUtil
{
    private static final float SMALL_NUM = 0.00000001f;

    private IntersectUtil()
    {

    }

    /**
     * Returns the point where the ray meets the triangle's plane. Returns null for a degenerate
     * triangle, for a ray parallel to the plane, or for a plane behind the ray start.
     */
    public static Point3f intersectRayTriangle(Ray R, Triangle T)
    {
        Vector3f u, v, n; // triangle vectors
        Vector3f dir, w0; // ray vectors
        float r, a, b; // params to calc ray-plane intersect

        // get triangle edge vectors and plane normal
        u = new Vector3f(T.getPointTwo());
        u.sub(T.getPointOne());
        v = new Vector3f(T.getPointThree());
        v.sub(T.getPointOne());
        n = new Vector3f();
        n.cross(u, v);

        if (n.length() == 0f)
        {
            return null; // triangle is degenerate
        }
        dir = new Vector3f(R.getDirection()); // ray direction vector
        w0 = new Vector3f(R.getStart());
        w0.sub(T.getPointOne());
        a = -new Vector3f(n).dot(w0);
        b = new Vector3f(n).dot(dir);
        // A near-zero b would make r = a / b blow up, so rays within SMALL_NUM of parallel are
        // rejected.
        if (Math.abs(b) < SMALL_NUM)
        { // ray is parallel to triangle plane
            return null;
        }

        // get intersect point of ray with triangle plane
        r = a / b;
        if (r < 0.0)
        {
            return null; // => no intersect
        }

        Point3f I = new Point3f(R.getStart()); // intersect point of ray and plane
        I.x+= r * dir.x;
        I.y+= r * dir.y;
        I.z+= r * dir.z;

        return I;
    }

}
