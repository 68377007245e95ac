package shared.onyx.location;

/**
 * A latitude/longitude range in degrees. Lat start is the south edge, lat end the north edge, lon
 * start the west edge, lon end the east edge. A start greater than its end means the range wraps
 * (over the date line for longitude), as SqlHelper.inBoundingBoxFragment and
 * ClusterAddressCalculator read it.
 */
public class BoundingBox {
	private static final double SERIALIZE_FACTOR = 10000000.0;

	private double mLatStart;
	private double mLatEnd;
	private double mLonStart;
	private double mLonEnd;

	public BoundingBox(double lonStart, double latStart, double lonEnd, double latEnd) {
		mLonStart = lonStart;
		mLatStart = latStart;
		mLonEnd = lonEnd;
		mLatEnd = latEnd;
	}

	/**
	 * The box center ± range (degrees), latitude clamped to the poles, longitude wrapped into
	 * [-180, 180), so a box over the date line has lon start > lon end. A range of 180 or more
	 * covers every longitude.
	 */
	public BoundingBox(Coordinate center, double range) {
		mLatStart = LocationUtils.normalizeLatitude(center.getLatitude() - range);
		mLatEnd = LocationUtils.normalizeLatitude(center.getLatitude() + range);
		if (range >= 180.0) {
			mLonStart = -180.0;
			mLonEnd = 180.0;
		}
		else {
			mLonStart = LocationUtils.normalizeLongitude(center.getLongitude() - range);
			mLonEnd = LocationUtils.normalizeLongitude(center.getLongitude() + range);
		}
	}

	/**
	 * Reads the text of serializeToString().
	 */
	public BoundingBox(String serialized) throws Exception {
		if (serialized == null || serialized.length() < 16) {
			throw new IllegalArgumentException("invalid bounding box: " + serialized);
		}
		mLatStart = extractInt(serialized, 0) / SERIALIZE_FACTOR;
		mLatEnd = extractInt(serialized, 4) / SERIALIZE_FACTOR;
		mLonStart = extractInt(serialized, 8) / SERIALIZE_FACTOR;
		mLonEnd = extractInt(serialized, 12) / SERIALIZE_FACTOR;
	}

	public static BoundingBox withLatStartEndLonStartEnd(double latStart, double latEnd, double lonStart, double lonEnd) {
		return new BoundingBox(lonStart, latStart, lonEnd, latEnd);
	}

	/**
	 * An empty box (start +MAX, end -MAX) that update() grows.
	 */
	public static BoundingBox createMinimalBox() {
		return new BoundingBox(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	/**
	 * Grows the box so it holds the point (lon, lat).
	 */
	public void update(double lon, double lat) {
		mLonStart = Math.min(mLonStart, lon);
		mLonEnd = Math.max(mLonEnd, lon);
		mLatStart = Math.min(mLatStart, lat);
		mLatEnd = Math.max(mLatEnd, lat);
	}

	public boolean containsLocation(double lon, double lat) {
		return inRange(lat, mLatStart, mLatEnd) && inRange(lon, mLonStart, mLonEnd);
	}

	private static boolean inRange(double value, double start, double end) {
		if (start <= end) {
			return value >= start && value <= end;
		}
		return value >= start || value <= end;
	}

	/**
	 * Adds the deltas to both edges as they are, without wrapping.
	 */
	public void move(double dLat, double dLon) {
		mLatStart += dLat;
		mLatEnd += dLat;
		mLonStart += dLon;
		mLonEnd += dLon;
	}

	public double getLatStart() {
		return mLatStart;
	}

	public double getLatEnd() {
		return mLatEnd;
	}

	public double getLonStart() {
		return mLonStart;
	}

	public double getLonEnd() {
		return mLonEnd;
	}

	public void setLatStart(double latStart) {
		mLatStart = latStart;
	}

	public void setLatEnd(double latEnd) {
		mLatEnd = latEnd;
	}

	public void setLonStart(double lonStart) {
		mLonStart = lonStart;
	}

	public void setLonEnd(double lonEnd) {
		mLonEnd = lonEnd;
	}

	/**
	 * 16 characters: the four edges (lat start, lat end, lon start, lon end) in 1e-7 degrees, each
	 * as 4 little-endian bytes, one char per byte, so it fits License's info field.
	 */
	public String serializeToString() {
		StringBuffer sb = new StringBuffer();
		appendInt(sb, (int)Math.round(mLatStart * SERIALIZE_FACTOR));
		appendInt(sb, (int)Math.round(mLatEnd * SERIALIZE_FACTOR));
		appendInt(sb, (int)Math.round(mLonStart * SERIALIZE_FACTOR));
		appendInt(sb, (int)Math.round(mLonEnd * SERIALIZE_FACTOR));
		return sb.toString();
	}

	private static void appendInt(StringBuffer sb, int value) {
		for (int i = 0; i < 4; i++) {
			sb.append((char)((value >> (8 * i)) & 0xFF));
		}
	}

	private static int extractInt(String str, int off) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value |= (str.charAt(off + i) & 0xFF) << (8 * i);
		}
		return value;
	}

	public String toString() {
		return "lat " + mLatStart + ".." + mLatEnd + ", lon " + mLonStart + ".." + mLonEnd;
	}
}
