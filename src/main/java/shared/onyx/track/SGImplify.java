package shared.onyx.track;

import java.util.Stack;

import shared.onyx.util.VectorNS;

/**
 *
 * <p/>
 * Line simplification based on the Ramer-Douglas-Peucker algorithm.
 *
 */

public class SGImplify
{
    /**
     * Pi divided by 180; multiplying degrees by it gives radians.
     */
    public static final double DEG_TO_RAD = 0.017453292519943295;

    /**
     *
     * Uses RDP algorithm for smoothing out 2D lines.
     *
     * @param tol
     *            tolerance (in case of using latitude and longitude you should convert the angle into meter (based on
     *            the nUmber of latitude and longitude portion of the data points)
     * @param points
     *            VectorNS with Tuple2f points.
     * @return Simplified VectorNS
     */
    public static VectorNS simplifyLine2D(float tol, VectorNS points)
    {
        // points must hold at least one Tuple2f; with none, the endpoint lookups below throw.
        int n = points.size();
        Object[] elements = points.getAllElements();

        int i, k, pv;
        // Distances are compared squared, so the tolerance is squared once here.
        float tol2 = tol * tol;
        Tuple2f[] filtered = new Tuple2f[n];
        int[] marks = new int[n];
        VectorNS simplified = new VectorNS();

        // Clear the marker buffer
        for (int j = 0; j < n; j++)
        {
            marks[j] = 0;
        }

        // Set up filter
        Tuple2f first = (Tuple2f)elements[0];
        Tuple2f last = (Tuple2f)elements[n - 1];
        filtered[0] = first;
        k = 1; // The index of the last item set.

        pv = 0; // The previously verified point.
        // First pass keeps a point only if it lies at least tol from the last kept point.
        for (i = 1; i < n; i++)
        {
            Tuple2f t = (Tuple2f)elements[i];
            Tuple2f pt = (Tuple2f)elements[pv];

            // If the point is more than the given distance from the previously
            // verified point, add it to the filtered array.
            // Discard points too close from the last one.
            if (!(t.distanceSquared(pt) < tol2))
            {
                filtered[k++] = t;
                pv = i;
            }
        }

        // Add last points, but discard the last one if it is too close to
        // the previously to last one
        if (pv < n - 1)
        {
            // Reached only when the final input point was filtered out; it is appended anyway so
            // filtered always ends at the input's end.
            filtered[k++] = (Tuple2f)elements[n - 1];
        }

        // Mark the first and last point in the transformed array
        // to exclude them from being discarded.
        marks[k - 1] = 1;
        // With a single surviving point k is 1, and both marks hit index 0.
        marks[0] = 1;

        // Simplify resulted array.
        simplifyDP2D(tol, filtered, 0, k - 1, marks);

        // Only points marked as endpoints, or marked by a split in simplifyDP2D, are copied out.
        for (i = 0; i < k; i++)
        {
            if (marks[i] == 1)
            {
                simplified.addElement(filtered[i]);
            }
        }

        // In case the end point has been marked as removed,
        // add it back.
        n = simplified.size();
        if (n > 0 && !(last.equals(simplified.elementAt(n - 1))))
        {
            simplified.addElement(last);
        }

        // In case the first point has been marked as removed,
        // add it back at the front.
        if (!(first.equals(simplified.elementAt(0))))
        {
            simplified.insertElementAt(first, 0);
        }

        return simplified;
    }

    /**
     *
     * Uses RDP algorithm for smoothing out preferably Location groups
     *
     * @param tolerance
     *            one dimensional tolerance in meters.
     * @param locations
     *            VectorNS with Tuple2f points.
     *
     * @return Simplified VectorNS
     *
     */
    public static VectorNS simplify(float tolerance, VectorNS locations)
    {
        int n = locations.size();
        VectorNS simplified = new VectorNS(n);
        // distance() returns squared values, so the tolerance is squared to match.
        tolerance *= tolerance; // Squared now.

        if (n < 1)
        {
            // Empty input is returned as the same vector.
            return locations;
        }

        float dist = 0.0f;
        int[] stackVal;
        int idx, maxIdx = 0;
        Stack stack = new Stack();
        float[] dists = new float[n];
        // Nonzero entries mark kept points. The endpoints get 1 so they always survive; with one
        // point both writes hit index 0.
        dists[0] = 1;
        dists[n - 1] = 1;

        // Two or fewer points have nothing between the ends and are all kept.
        if (n > 2)
        {
            stackVal = new int[2];
            stackVal[0] = 0;
            stackVal[1] = n - 1;
            stack.push(stackVal);

            // An explicit stack of [start, end] index pairs replaces recursion, so long inputs do
            // not deepen the call stack.
            while (stack.size() > 0)
            {
                int[] current = (int[])stack.pop();
                float maxDist = 0f;

                idx = current[0] + 1;
                for (; idx < current[1]; ++idx)
                {

                    dist = distance((Tuple2f)locations.elementAt(idx), (Tuple2f)locations.elementAt(current[0]),
                            (Tuple2f)locations.elementAt(current[1]));
                    if (dist > maxDist)
                    {
                        maxDist = dist;
                        maxIdx = idx;
                    }
                }

                // maxIdx carries over between ranges, but it is read only when maxDist exceeds
                // tolerance, which means it was set for the current range.
                if (maxDist > tolerance)
                {
                    // The stored squared distance exceeds tolerance, which is at least 0, so it is
                    // nonzero and marks the point as kept.
                    dists[maxIdx] = maxDist;
                    stackVal = new int[2];
                    stackVal[0] = current[0];
                    stackVal[1] = maxIdx;
                    stack.push(stackVal);

                    stackVal = new int[2];
                    stackVal[0] = maxIdx;
                    stackVal[1] = current[1];
                    stack.push(stackVal);
                }
            }
        }

        int size = locations.size();
        for (int i = 0; i < size; ++i)
        {
            if (dists[i] != 0.0f)
            {
                simplified.addElement(locations.elementAt(i));
            }
        }

        return simplified;
    }

    // simple distance-based tolerance, squared
    private static float distance(Tuple2f c0, Tuple2f c1, Tuple2f c2)
    {
        // Squared distance from c0 to the segment c1-c2. Example: c1 (0,0), c2 (10,0), c0 (5,3)
        // give u 0.5 and result 9.
        float s0lat, s0lng, s1lat, s1lng, s2lat, s2lng, s2s1lat, s2s1lng, u;
        // A zero-length segment would make the divisor for u zero, so it degenerates to a point
        // distance.
        if (c1.equals(c2))
        {
            return c2.distanceSquared(c0);
        }

        s0lat = c0.x;
        s0lng = c0.y;

        s1lat = c1.x;
        s1lng = c1.y;

        s2lat = c2.x;
        s2lng = c2.y;

        s2s1lat = s2lat - s1lat;
        s2s1lng = s2lng - s1lng;

        // u is where c0 projects onto the line: 0 at c1 and 1 at c2. Outside that range the
        // nearest segment point is an endpoint.
        u = ((s0lat - s1lat) * s2s1lat + (s0lng - s1lng) * s2s1lng) / (s2s1lat * s2s1lat + s2s1lng * s2s1lng);

        if (u <= 0)
        {
            return c0.distanceSquared(c1);
        }
        if (u >= 1)
        {
            return c0.distanceSquared(c2);
        }

        // Both vectors are relative to c1, so their distance is c0's offset from its projection.
        Tuple2f sa = new Tuple2f(c0.x - c1.x, c0.y - c1.y);
        Tuple2f sb = new Tuple2f(u * (c2.x - c1.x), u * (c2.y - c1.y));

        return sa.distanceSquared(sb);
    }

    /**
     * Recursive form over v[j..k] that sets mk[i] to 1 for each split vertex. Recursion depth
     * grows with the number of nested splits.
     */
    private static void simplifyDP2D(float tol, Tuple2f v[], int j, int k, int mk[])
    {
        if (k <= j + 1)
        { // there is nothing to simplify
            return;
        }
        // check for adequate approximation by segment S from v[j] to v[k]
        int maxi = j; // index of vertex farthest from S
        float maxd2 = 0f; // distance squared of farthest vertex
        float tol2 = tol * tol; // tolerance squared
        Tuple2f u = v[k].minus(v[j]); // segment direction vector
        // test each vertex v[i] for max distance from S
        // Note: this works in any dimension (2D, 3D, ...)
        Tuple2f w;
        Tuple2f Pb; // base of perpendicular from v[i] to S
        float b, cu, cw, dv2; // dv2 = distance v[i] to S squared
        cu = u.dot(u);
        for (int i = j + 1; i < k; i++)
        {
            w = v[i].minus(v[j]);
            cw = w.dot(u);
            // cw <= 0 means the projection falls before v[j]; cu <= cw means it falls past v[k].
            if (cw <= 0)
            {
                dv2 = v[i].distanceSquared(v[j]);
            }
            else if (cu <= cw)
            {
                dv2 = v[i].distanceSquared(v[k]);
            }
            else
            {
                b = cw / cu;
                // Subtracting u times -b adds b times u, giving the foot of the perpendicular.
                Pb = v[j].minus(u.times(-b));
                dv2 = v[i].distanceSquared(Pb);
            }
            // test with current max distance squared
            if (dv2 <= maxd2)
                continue;
            // v[i] is a new max vertex
            maxi = i;
            maxd2 = dv2;
        }
        // maxd2 starts at 0, so if no vertex is farther than that, maxi stays j and no split
        // happens.
        if (maxd2 > tol2)
        { // error is worse than the tolerance
            // split the polyline at the farthest vertex from S
            mk[maxi] = 1; // mark v[maxi] for the simplified polyline
            // recursively simplify the two subpolylines at v[maxi]
            simplifyDP2D(tol, v, j, maxi, mk); // polyline v[j] to v[maxi]
            simplifyDP2D(tol, v, maxi, k, mk); // polyline v[maxi] to v[k]
        }
        // else the approximation is OK, so ignore intermediate vertices
        return;
    }
}
