package onyx.shadow;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import shared.onyx.location.Coordinate;

/**
 * Static conversions between Coordinate values in degrees, SphericalPoint values in radians and
 * Cartesian points on a sphere of radius wgs84averageRadiusM.
 */
public final class SphericalCoordinateUtil {
	/*
	 * The altitude of an object such as an airplane is measured relative to the 
	 * sea level datum (mean sea level). The altitude above mean sea level can 
	 * be converted to an approximate height above ground level by subtracting the 
	 * altitude of the terrain elevation above the geoid, which can be obtained from geographic 
	 * modelling data (e.g. a navigational chart).
	 * 
	 * In this class the sea level is assumed to be on the wgs84Average radius,
	 * so an altitude of 3000 above sea level would be 6371000.8 + 3000 meters away from earth center
	 * Obviously this assumes earth is a sphere  and so latitude and longitude just reflect
	 * angle in radians.
	 * 
	 */
	
	static final double wgs84averageRadiusM = 6371000.8d;
	
	
	
	public static Coordinate toCoordinate(SphericalPoint p) {
		double lon = Math.toDegrees(p.getPhi());
		double lat = Math.toDegrees(p.getTheta());
		// Altitude is the distance beyond the mean radius, e.g. radius 6374000.8 gives 3000.
		float alt = (float)(p.getRadius()-wgs84averageRadiusM);
		return new Coordinate(lat, lon, alt);
	}
	
	public static SphericalPoint toSperical(Coordinate p) {
		double phi = Math.toRadians(p.getLongitude());
		double theta = Math.toRadians(p.getLatitude());
		// Altitude is added to the mean radius, the inverse of toCoordinate.
		double r = wgs84averageRadiusM + p.getAltitude();
		return new SphericalPoint(phi, theta, r);
	}

	
	public static SphericalPoint toSperical(double x, double y, double z) {
		double r = Math.sqrt(x*x+y*y+z*z);
		// atan2 gives phi in the range -pi to pi, keeping the quadrant. With x and y both 0 it is 0.
		double phi = Math.atan2(y, x);
		// A point at the origin gives r of 0 and a NaN theta.
		double theta = Math.acos(z/r);
		return new SphericalPoint(phi, theta, r);
	}
	
	public static SphericalPoint toSperical(Vector3d pos) {
		return toSperical(pos.x,pos.y,pos.z);
	}
	
	
	public static SphericalPoint toSperical(Point3d pos) {
		return toSperical(pos.x,pos.y,pos.z);
	}
	
	public static Point3d toCarthesian(Coordinate p) {
		return toCarthesian(toSperical(p));
	}
	
	public static Point3d toCarthesian(SphericalPoint p) {
        double phi = p.getPhi();
        double theta = p.getTheta();
        double r = p.getRadius();
        // theta is measured from the +z axis and phi from +x in the xy plane, e.g. theta pi/2, phi
        // 0 gives (r, 0, 0).
        double x = r* Math.sin(theta) * Math.cos(phi);
        double y = r* Math.sin(theta) * Math.sin(phi);
        double z = r* Math.cos(theta);
        return new Point3d(x, y, z);
	}

	public static Vector3d toVector3d(Point3d p) {
		Vector3d ret = new Vector3d();
		ret.set(p.x, p.y, p.z);
		return ret;
	}
	
	public static SphericalPoint sunPositionToSpherical(double azimuthDegrees, double zenitDegrees, double radius) {
		// Sun position
		double phi = azimuthDegrees;
		double theta = zenitDegrees;
		// Both angles are in degrees and converted to radians: azimuth becomes phi, zenit becomes
		// theta.
		return(new SphericalPoint(Math.toRadians(phi), Math.toRadians(theta), radius));
	}
	
    public static Vector3d sunPositionToDirection(double azimuthDegrees, double zenitDegrees) {
    	double azimuth = Math.toRadians(azimuthDegrees);
    	double zenit = Math.toRadians(zenitDegrees);
    	// Gives a unit vector. Azimuth turns from +y towards +x, and zenit is the angle above the
    	// xy plane, e.g. azimuth 90, zenit 0 gives (1, 0, 0).
    	double x = Math.sin(azimuth)*Math.cos(zenit);
    	double y = Math.cos(azimuth)*Math.cos(zenit);
    	double z = Math.sin(zenit);
    	return new Vector3d(x,y,z);
    }
    
    public static Vector3d scale(Vector3d vec, double scale) {
    	Vector3d ret = new Vector3d();
    	ret.set(vec.x*scale, vec.y*scale, vec.z*scale);
    	return ret;
    }

}
