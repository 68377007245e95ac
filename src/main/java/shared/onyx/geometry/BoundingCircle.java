/*
 * Grows an axis-aligned box from points and derives a circle from it on demand, centred on the box
 * middle with half the diagonal as radius. The radius field doubles as a stale flag, so center and
 * radius are recomputed only after the box grows.
 */
package shared.onyx.geometry;

public final class BoundingCircle
{
	/**
	 * Any radius at or below -1 marks the circle as stale; a computed radius comes from a square
	 * root and is never negative.
	 */
	private static final double NOT_SET = -1D;
	private double minX;
	private double maxX;
	private double minY;
	private double maxY;
	private double radius;
	private Point2d center;
	private BoundingCircle tmpScaledAndShifted;
	
	public BoundingCircle()
	{
		reset();
	}
	
	public BoundingCircle reset()
	{
		// Inverted extremes make the first added point become both the minimum and the maximum.
		minX = Double.MAX_VALUE;
		maxX = -Double.MAX_VALUE;
		minY = Double.MAX_VALUE;
		maxY = -Double.MAX_VALUE;
		radius = NOT_SET;
		return this;
	}

	public BoundingCircle addRect(double x0, double y0, double x1, double y1)
	{
		addPoint(x0, y0);
		addPoint(x1, y1);
		return this;
	}

	public BoundingCircle addLine(double x0, double y0, double x1, double y1)
	{
		return addRect(x0, y0, x1, y1);
	}

	public BoundingCircle addPoint(double x, double y)
	{
		if(x < minX) { minX = x; radius = NOT_SET; }
		if(x > maxX) { maxX = x; radius = NOT_SET; }
		if(y < minY) { minY = y; radius = NOT_SET; }
		if(y > maxY) { maxY = y; radius = NOT_SET; }
		return this;
	}

	public BoundingCircle getScaledAndShiftedTemp(float scale, float dx, float dy)
	{
		requestCalculateCircle();
		if(tmpScaledAndShifted == null) tmpScaledAndShifted = new BoundingCircle();
		// The same instance is returned on every call, so each call overwrites the previous
		// result.
		BoundingCircle ret = tmpScaledAndShifted;
		// The shift is scaled too: center (1,2), scale 2, dx 3, dy 0 gives (8,4).
		ret.center = new Point2d(center.x * scale + dx*scale, center.y * scale + dy*scale);
		ret.radius = radius * scale;
		return ret;
	}
	
	public boolean intersect(BoundingCircle other)
	{
		other.requestCalculateCircle();
		this.requestCalculateCircle();
		double distanceSquare = this.center.distanceSquare(other.center);
		double radiusSum = this.radius + other.radius;
		// The comparison is strict, so circles that merely touch do not count as intersecting.
		return distanceSquare < radiusSum * radiusSum;
	}

	public Point2d getCenter()
	{
		requestCalculateCircle();
		return center;
	}
	
	public double getRadius()
	{
		requestCalculateCircle();
		return radius;
	}
	
	public boolean isValid() { return !(radius <= NOT_SET); }
	
	private void requestCalculateCircle()
	{
		if(!(radius <= NOT_SET)) return;
		double centerX = (maxX + minX) / 2;
		double centerY = (maxY + minY) / 2;
		center = new Point2d(centerX, centerY);
		double width = maxX - minX;
		double height = maxY - minY;
		// For example, a box from 0..6 in x and 0..8 in y gives center (3,4) and radius 5.
		radius = Math.sqrt(width*width + height*height) / 2;
	}
}
