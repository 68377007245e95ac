package shared.onyx.location;

public class LocationUtils {
	/**
	 * Clamps a latitude into [-90, 90].
	 */
	public static double normalizeLatitude(double latitude) {
		return Math.max(-90.0, Math.min(90.0, latitude));
	}

	/**
	 * Wraps a longitude into [-180, 180); values inside that range stay as they are.
	 */
	public static double normalizeLongitude(double longitude) {
		if (longitude >= -180.0 && longitude < 180.0) {
			return longitude;
		}
		double lon = (longitude + 180.0) % 360.0;
		if (lon < 0) {
			lon += 360.0;
		}
		return lon - 180.0;
	}
}
