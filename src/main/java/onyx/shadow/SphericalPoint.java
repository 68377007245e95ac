package onyx.shadow;

/**
 * A point in spherical coordinates: phi and theta in radians, and the radius.
 */
public final class SphericalPoint {
	private final double mPhi;
	private final double mTheta;
	private final double mRadius;

	public SphericalPoint(double phi, double theta, double radius) {
		mPhi = phi;
		mTheta = theta;
		mRadius = radius;
	}

	public double getPhi() {
		return mPhi;
	}

	public double getTheta() {
		return mTheta;
	}

	public double getRadius() {
		return mRadius;
	}
}
