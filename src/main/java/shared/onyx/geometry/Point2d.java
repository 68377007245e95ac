package shared.onyx.geometry;

public final class Point2d
{
	public double x;
	public double y;
	
	public Point2d()
	{
	}
	
	public Point2d(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public Point2d cloneTyped()
	{
		return new Point2d(x, y);
	}

	/**
	 * Squared distance avoids the square root and keeps the same ordering as true distance.
	 */
	public double distanceSquare(Point2d other)
	{
		double dx = (this.x - other.x);
		double dy = (this.y - other.y);
		return dx*dx+dy*dy;
	}
	
	public Point2d scale(double scale)
	{
		return new Point2d(x * scale, y * scale);
	}
	
    /**
     * Cross product of two vectors (v1.x, v1.y, 0.) and (v2.x, v2.y, 0.). It is
     * a vector perpendicular to the x,y plane with the magnitude ||v1|| *
     * ||v2|| * sin(v1,v2). For vectors with angles < 180 degree it is
     * positive, else it is negative.
     * 
     * @param v1 one vector
     * @param v2 another vector
     * @return the scalar value of the cross product of v1,v2 in z direction
     */
    public static double crossProduct(Point2d v1, Point2d v2)
    {
        // Example: (1,0)x(0,1)=1 and (0,1)x(1,0)=-1. The sign tells which side v2 lies on,
        // relative to v1.
        return v1.x * v2.y - v1.y * v2.x;
    }
    
	public void set(float x, float y) 
	{
		this.x = x;
		this.y = y;
	}

	public double getNorm()
	{
		return Math.sqrt(x*x+y*y);
	}

	public Point2d normalize()
	{
		double norm = getNorm();
		// A zero vector has norm 0, so the result is NaN in both components.
		return new Point2d(x/norm, y/norm);
	}
	  
	/**
     * Calculates the difference of two vectors
     * 
     * @param p0 one vector
     * @param p1 another vector
     * @param result the point that receives the difference
     * @return the difference p0-p1 of both vectors
     */
    public static Point2d difference(Point2d p0, Point2d p1, Point2d result)
    {
        result.x = p0.x - p1.x;
        result.y = p0.y - p1.y;
        return result;
    }


    /**
     * Calculates the difference of two vectors
     * 
     * @param p0 one vector
     * @param p1 another vector
     * @return the difference p0-p1 of both vectors
     */
    public static Point2d difference(Point2d p0, Point2d p1)
    {
        return new Point2d(p0.x - p1.x, p0.y - p1.y);
    }
    
	/**
	 * Dot product of two vectors. angle can be retrieved by arccos(d/(||v1||
	 * ||v2||)) where ||v1|| is the norm of v1. Thus an angle of 90 degree is
	 * retrieved by d = 0. The function ||v1|| could be calculated using the
	 * method getNorm().
	 * 
	 * @param p0
	 *            one vector
	 * @param p1
	 *            another vector
	 * @return the value of the dot product of p0,p1.
	 */
	public static double dotProduct(Point2d p0, Point2d p1)
	{
		return p0.x * p1.x + p0.y * p1.y;
	}
	
	/**
	 * Calculate the point at a certain (linear) fraction of the line segment
	 * from p0 to p1. The location point corresponding to fraction <i>x</i> is
	 * <i>p0 + x*(p1-p0)</i>.
     * When fraction &lt;= 0.0 then p0 is returned and when fraction &gt;= 1.0 then p1 is returned.   
	 * 
	 * @param p0 first point of line segment.
	 * @param p1 second point of line segment.
	 * @param fraction Value for <i>x</i>.
	 * @return The new location point.
	 */
	public static Point2d getFractionPoint(final Point2d p0, final Point2d p1, final double fraction)
	{
		// The clamped cases return p0 or p1 themselves, not copies. Changing the result then
		// changes the input point.
		if(fraction <= 0) return p0;
		if(fraction >= 1) return p1;
		double vx = p1.x - p0.x;
		double vy = p1.y - p0.y;
		double pbX = p0.x + fraction * vx;
		double pbY = p0.y + fraction * vy;
		return new Point2d(pbX, pbY);
	}

	/**
	 * Determine intersection of two line segments and also possibly give
	 * detailed information, when the intersection of both segments occurs,
	 * by the inner arrays of <code>retDetails</code>.
	 * <p/>
	 * If both line segments intersect the fraction's of intersection locations
	 * can be returned (optionally via <code>retDetails.fraction</code> and
	 * <code>retDetails.fraction2</code>). Normally just the boolean result matters,
	 * however in case of <code>true</code> <code>fraction*(p12-p11)</code>
	 * weighted by the fractions gives the intersection point (this is asymmetric,
	 * dependent on the order of p11, p12).
	 *
	 * @param p11 First point of first line segment
	 * @param p12 Second point of first line segment
	 * @param p21 First point of second line segment
	 * @param p22 Second point of second line segment
	 * @param retDetails Fractions determined during intersection test or null when not required<br>
	 *        fraction: fractions of first edge (p11-p12)<br>
	 *        fraction2: fractions of second edge (p21-p22)
	 * @return true when both line segments intersect, false if they do not intersect.
	 * In case of parallel line segments intersection is not detected.
	 */
	public static boolean lineSegmentsIntersect(Point2d p11, Point2d p12, Point2d p21, Point2d p22, DistanceDetails retDetails)
	{
		// When details are given, the three temporary vectors are reused and overwritten. One
		// DistanceDetails must not be shared by concurrent calls.
		Point2d[] tmpVectors = retDetails != null ? retDetails.tmpPoints : null;
		final Point2d v1;
		final Point2d v2;
		Point2d dp;
		if (tmpVectors != null)
		{
			 // direction vector of line segment 1
			v1 = Point2d.difference(p12, p11, tmpVectors[0]);	
			// direction vector of line segment 2
			v2 = Point2d.difference(p22, p21, tmpVectors[1]);	
			// difference of start points of line segments
			dp = Point2d.difference(p21, p11, tmpVectors[2]);	
		}
		else
		{
			v1 = Point2d.difference(p12, p11);
			v2 = Point2d.difference(p22, p21);
			dp = Point2d.difference(p21, p11);
		}

		double crossDpV2 = Point2d.crossProduct(dp, v2);
		double crossV = Point2d.crossProduct(v1, v2);

		double fraction = Double.NaN;
		double fraction2 = Double.NaN;
		boolean intersects = false;
        // parallel or collinear segments are treated as not intersecting
        if (crossV != 0.0) // unequal slopes?
        {
        	// Position on segment 1 as a fraction of v1. For (0,0)-(2,0) against (1,-1)-(1,1):
        	// cross(dp,v2)=2 and crossV=4, so the fraction is 0.5.
        	fraction = crossDpV2/crossV;
    		if(retDetails != null) retDetails.fraction = fraction;
        	if(0 <= fraction && fraction <= 1)
        	{
        		dp = tmpVectors != null ? Point2d.difference(p11, p21, tmpVectors[2]) : Point2d.difference(p11, p21);

        		// Position on segment 2, from the reversed start difference. In the same example
        		// cross(dp,v1)=-2 and cross(v2,v1)=-4, giving 0.5. Both fractions must lie in
        		// [0,1], endpoints included.
        		fraction2 = (crossProduct(dp, v1)) / (crossProduct(v2, v1));
        		if(0 <= fraction2 && fraction2 <= 1)
        		{
        			intersects = true;
        		}
        	}
        }

        if(retDetails != null) 
        {
        	// fraction stays NaN for parallel segments. fraction2 stays NaN when the first
        	// fraction falls outside [0,1].
        	retDetails.fraction = fraction;
        	retDetails.fraction2 = fraction2;
        }
		return intersects;
	}

	/**
	 * Calculates the shortest distance to a location point starting from a line
	 * segment with start point <i>p0</i> and end point <i>p1</i>
	 * <p>
	 * It returns the parameter retDetails.fraction of the location point <i>pb</i> on the line segment which is closest 
	 * to a location point <i>p</i>. The fraction is limited to the interval 0...1, so that
	 * <pre>
	 * pb = p0+retDetails.fraction*(p1-p0).
	 * </pre>
	 * Normally just the distance matters, however the fraction can be used for
	 * calculating the nearest location point (optionally via <code>retDetails.fraction</code>). 
	 *
	 * @param p0 Start point of line segment
	 * @param p1 End point of line segment
	 * @param p Location point
	 * @param retDetails Distance measures determined during distance calculation or null when not required
	 * @return squared shortest distance of location point to line segment
	 */
	public static double distancePointLineSegmentSquare(final Point2d p0, final Point2d p1, final Point2d p, DistanceDetails retDetails)
	{
		double vx = p1.x - p0.x;
		double vy = p1.y - p0.y;
		double wx = p.x - p0.x;
		double wy = p.y - p0.y;
	
		double c1 = vx * wx + vy * wy;
		// c1 <= 0 means p projects onto or before p0. This also covers p0 equal to p1, so c2 is
		// never zero at the division below.
		if (c1 <= 0)
		{
			 // p0 is closest point
			if(retDetails != null) retDetails.fraction = 0.0;
			return p.distanceSquare(p0);
		}
	
		double c2 = vx * vx + vy * vy;
		if (c2 <= c1)
		{
			 // p1 is closest point
			if(retDetails != null) retDetails.fraction = 1.0;
			return p.distanceSquare(p1);
		}
	
		// Projection fraction, strictly between 0 and 1 here. For p0=(0,0), p1=(4,0) and p=(1,3):
		// c1=4, c2=16, b=0.25, pb=(1,0), and the squared distance is 9.
		double b = c1 / c2;
		double pbX = p0.x + b * vx;
		double pbY = p0.y + b * vy;
		double dx = pbX - p.x;
		double dy = pbY - p.y;
		if(retDetails != null) retDetails.fraction = b;
		return dx*dx + dy*dy;
	}

	public static class DistanceDetails
	{
		public double fraction;
		public double fraction2;
		// reusable temporary vectors for the intersection test
		Point2d[] tmpPoints = {new Point2d(), new Point2d(), new Point2d()};
	}
	
    @Override public String toString()
    {
    	return "Point2d(" + x + "," + y + ")";
    }
}
