/*
 * Holds one geographic point as latitude and longitude in decimal degrees plus a float altitude,
 * and converts between that form and text. Setters reject latitudes outside [-90, 90] and
 * longitudes outside [-180, 180], and every constructor that takes values goes through them. Text
 * input is read by the strict convert(String) for DD:MM:SS[.FFF] or DD:MM.MMMMM, or by the lenient
 * convert2 for colon-separated parts. Text output comes from convert(double, int), keyed by the
 * integer format ids. Ground distance uses a spherical cosine formula scaled to meters and can
 * fold in the altitude difference, while azimuthTo uses an ellipsoid formula.
 */
package shared.onyx.location;

import shared.onyx.util.IFunction1;
import shared.onyx.util.MathUtil;
import shared.onyx.util.StringHelper;

/**
 *
 * <p>Description: Koordinaten im Format -90 bis 90 / -180 bis 180</p>
 * Diese Klasse dient der einheitlichen Verwendung aller Koordinaten.
 *
 */
public class Coordinate {
	/**
	 * Format ids. Each id is one more than the index of its label in COORDINATE_FORMATS and
	 * COORDINATE_FORMATS_COMPRESSED; for example, DD6 = 8 matches "DD.DDDDDD" at index 7.
	 */
	public static final int DD_MM_SS = 1;
	public static final int DD_MM = 2;
	public static final int DD = 3;
	public static final int DD_MM_SS_F = 4;
	public static final int UTM = 5;
	public static final int CH1903 = 6;
	public static final int UTMREF_MGRS = 7;
	public static final int DD6=8;

	/**
	 * Equals the default of mAltitude. calDistanceWithAltitude uses only positive altitudes, so
	 * this value and 0 both count as "no altitude".
	 */
	public static final float NOT_SET_F = -1f;
	public static final String NOT_DEF = "Undefined";
	/**
	 * Degrees per unit in calMeterDiv: 1 / 1.33e-5 gives about 75,188 units per degree, applied
	 * alike to latitude and longitude.
	 */
	public static final double M_APROX = 1.33e-5;

	/**
	 * str2format maps each label back to its id, so the order here must follow the id values.
	 */
	public static String[] COORDINATE_FORMATS = {
		"DD:MM:SS",
		"DD:MM.MMMMM",
		"DD.DDDD",
		"DD:MM:SS.SSS",

		"UTM",
		"CH1903",
		"UTMREF/MGRS",
		"DD.DDDDDD"
	};
	/**
	 * The same order as COORDINATE_FORMATS, with the colon separators left out.
	 */
	public static String[] COORDINATE_FORMATS_COMPRESSED = {
		"DDMMSS",
		"DDMM.MMMMM",
		"DD.DDDD",
		"DDMMSS.SSS",

		"UTM",
		"CH1903",
		"UTMREF/MGRS",
		"DD.DDDDDD"
	};
	public static int STD_COORDINATE_FORMAT = DD_MM_SS;

	/**
	 * "CH1904" also maps to CH1903. Any unknown label falls back to DD_MM_SS instead of failing,
	 * and a null label throws NullPointerException from equals.
	 */
	public static int str2format(String format) { // translates a string to the matching format - constant
		if (format.equals("DD:MM:SS")) {
			return DD_MM_SS;
		}
		else if (format.equals("DD:MM.MMMMM")) {
			return DD_MM;
		}
		else if (format.equals("DD.DDDD")) {
			return DD;
		}
		else if (format.equals("DD.DDDDDD")) {
			return DD6;
		}
		else if (format.equals("DD:MM:SS.SSS")) {
			return DD_MM_SS_F;
		}
		else if (format.equals("UTM")) {
			return UTM;
		}
		else if (format.equals("CH1903") || format.equals("CH1904")) {
			return CH1903;
		}
		else if (format.equals("UTMREF/MGRS")) {
			return UTMREF_MGRS;
		}
		else {
			return DD_MM_SS;
		}
	}

	/**
	 * Produces the same text as toString: both axes in DD:MM:SS, joined by a comma, so convert's
	 * [-180, 180) range applies to each axis.
	 */
	private static class MyFormatter implements IFunction1<Coordinate, String>
	{
		public String getValue(Coordinate input) {
			StringBuilder sb = new StringBuilder();
			sb.append(Coordinate.convert(input.getLatitude(), Coordinate.DD_MM_SS));
			sb.append(",");
			sb.append(Coordinate.convert(input.getLongitude(), Coordinate.DD_MM_SS));
			return sb.toString();
		}

	}

	public static IFunction1<Coordinate, String> Formatter = new MyFormatter();
	protected static final boolean useLocApi = false;


	/**
	 * Eine Koordinate entfernt sich nach Norden
	 */
	public double mLatitude = 0;
	/**
	 * Eine Koordinate entfernt sich nach Osten
	 */
	public double mLongitude = 0;

	/**
	 * -1 by default; getAltitude reports NaN as 0.
	 */
	public float mAltitude = -1;

	/**
	 * Set only by Coordinate(boolean) and the constructors that chain to it. The copy constructor
	 * and the no-argument constructor leave it null.
	 */
	protected Coordinate This;

	/**
	 * The flag is ignored. The point stays at 0,0 with altitude -1, which isValid reports as
	 * invalid.
	 */
	public Coordinate(boolean init) {
		This = this;
	}

	/**
	 * Values go through the setters, so out-of-range or NaN input throws IllegalArgumentException
	 * before any field is set.
	 */
	public Coordinate(double latitude, double longitude, float altitude) {
		this(true);
		setLatitude(latitude);
		setLongitude(longitude);
		setAltitude(altitude);
	}

	/**
	 * Each axis goes through the strict convert parser, and altitude is -1; for example,
	 * ("47:30:36", "8:15.0") gives 47.51 and 8.25.
	 */
	public Coordinate(String latitude, String longitude) {
		this(convert(latitude), convert(longitude), -1);
	}

	/**
	 * Splits at the first comma and parses both halves with the lenient convert2. With no comma,
	 * or a comma at index 0, the point stays 0,0; for example, "47:30:36,8:15" gives 47.51 and
	 * 8.25.
	 */
	public Coordinate(String latitude_longitude) {
		this(0.0d, 0.0d, -1);
		int i = latitude_longitude.indexOf(",");
		if (i > 0) {
			final String latitude = latitude_longitude.substring(0, i);
			final String longitude = latitude_longitude.substring(i + 1);
			setLatitude(convert2(latitude));
			setLongitude(convert2(longitude));
		}
	}

	/**
	 * Leaves This null and the fields at their initial values, for subclasses that set them later.
	 */
	protected Coordinate() {
	}

	/**
	 * Copies through the setters. A null source leaves 0,0 with altitude -1, and a NaN altitude
	 * arrives as 0 because getAltitude replaces it.
	 */
	public Coordinate(Coordinate c) {
		transferValues(c);
	}

	public void transferValues(Coordinate src) {
		if (src != null) {
			this.setLatitude(src.getLatitude());
			this.setLongitude(src.getLongitude());
			this.setAltitude(src.getAltitude());
		}
	}

	/**
	 * Pushes this point outward as the top-left corner of a bounding box: latitude toward the
	 * maximum, longitude toward the minimum. For example, a corner at (47, 8) with other (48, 9)
	 * becomes (48, 8) and returns true. A null or invalid other is ignored.
	 */
	public boolean topleft(Coordinate other) {
		boolean ret = false;
		if (other != null && other.isValid()) {
			if (other.getLatitude() > this.getLatitude()) {
				this.setLatitude(other.getLatitude());
				ret = true;
			}
			if (other.getLongitude() < this.getLongitude()) {
				this.setLongitude(other.getLongitude());
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Mirror of topleft: it lowers the latitude and raises the longitude. Here other must be
	 * non-null, and invalid points are ignored.
	 */
	public boolean bottomright(Coordinate other) {
		boolean ret = false;
		if (other.isValid()) {
			if (other.getLatitude() < this.getLatitude()) {
				this.setLatitude(other.getLatitude());
				ret = true;
			}
			if (other.getLongitude() > this.getLongitude()) {
				this.setLongitude(other.getLongitude());
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * NaN is reported as 0, so copies and the altitude-aware distance never see NaN. Negative
	 * values such as -1 are returned unchanged.
	 */
	final public float getAltitude() {
		if (Float.isNaN(mAltitude)) {
			return 0f;
		}
		return mAltitude;
	}

	final public double getLatitude() {
		return mLatitude;
	}

	final public double getLongitude() {
		return mLongitude;
	}

	public void setAltitude(float _altitude) {
		mAltitude = _altitude;
	}

	public void setLatitude(double _latitude) {
		// A latitude outside interval [-90, 90] is not possible.
		if (Double.isNaN(_latitude) ||
			(_latitude < -90) || (_latitude > 90)) {
			throw new IllegalArgumentException(StringHelper.replaceVariables(
				"0052 Invalid latitude: @", new String[] {"" +
				_latitude}));
		}
		mLatitude = _latitude;
	}

	public void setLongitude(double _longitude) {
		// A longitude outside interval [-180, 180] is not possible.
		if (Double.isNaN(_longitude) ||
			(_longitude < -180) || (_longitude > 180)) {
			throw new IllegalArgumentException(StringHelper.replaceVariables(
				"0053 Invalid longitude: @", new String[] {"" +
				_longitude}));
		}
		mLongitude = _longitude;
	}

	/**
	 * Besides NaN, this rejects any point with a latitude or longitude of exactly zero, so the 0,0
	 * default fails. It also rejects points within 1e-5 degrees of a pole or of ±180 longitude,
	 * and longitudes of exactly ±179.
	 */
	public boolean isValid() {
		double lat = this.mLatitude;
		double lon = this.mLongitude;
		if (Double.isNaN(lat) || Double.isNaN(lon))
			return false;
		return  (
				(lon != 0 && lat != 0) &&
				(lon > -179.99999) &&
				(lon < 179.99999) &&
				(lat > -89.99999) &&
				(lat < 89.99999) &&
				(lon != -179) &&
				(lon != 179));
	}

	/**
	 * Compares latitude and longitude exactly as doubles and ignores altitude.
	 */
	public boolean equals(Object o) {
		Coordinate to = (Coordinate) o;
		return (this.getLatitude() == to.getLatitude() &&
						this.getLongitude() == to.getLongitude());
	}

	/**
	 * XOR of the whole-degree parts, so equal coordinates always hash alike; for example, (47.5,
	 * 8.2) gives 47 ^ 8 = 39.
	 */
	public int hashCode() {
		return ( (int) this.getLatitude()) ^ ( (int) this.getLongitude());
	}

	/**
	 * A null target counts as different. Each axis is tested on its own against 3e-5 degrees.
	 */
	public boolean hasDiv(Coordinate to) {
		if (to == null)
			return true;
		return Math.abs(this.getLatitude() - to.getLatitude()) > 3e-5 ||
						(Math.abs(this.getLongitude() - to.getLongitude()) > 3e-5);
	}

	/**
	 * Squared distance in millionths of a degree; for example, a latitude-only difference of 0.002
	 * gives a = 2000 and returns 4,000,000. Above about 46,341 millionths (0.046 degrees) on one
	 * axis, the int square leaves the int range. A negative result from that wrap is returned as
	 * 0. A null target also returns 0.
	 */
	public int calMagicDiv(Coordinate to) {
		if (to == null)
			return 0;

		int a = ( (int) ( (this.getLatitude() - to.getLatitude()) * 1e6d));
		int b = ( (int) ( (this.getLongitude() - to.getLongitude()) * 1e6d));

		int r = a * a + b * b;

		return r > 0 ? r : 0;
	}

	/**
	 * Squared distance in degrees, with no square root taken. A null target gives 0.
	 */
	public double calDoubleDiv(Coordinate to) {
		if (to == null)
			return 0;

		double a = (this.getLatitude() - to.getLatitude());
		double b = (this.getLongitude() - to.getLongitude());

		return a * a + b * b;
	}

	/**
	 * Scales degree differences by M_APROX, then takes the straight-line length; for example, a
	 * latitude difference of 0.001 gives about 75.2. A null target gives 0.
	 */
	public double calMeterDiv(Coordinate to) {
		if (to == null)
			return 0;

		double a = (this.getLatitude() - to.getLatitude()) / M_APROX;
		double b = (this.getLongitude() - to.getLongitude()) / M_APROX;
		return (Math.sqrt(a * a + b * b));
	}

	/**
	 *
	 * @param to Coordinate
	 * @return double distance in meter
	 */
	public double distance(Coordinate to) {
		double d = 0;
		if (useLocApi == false) {
			boolean useLocalDist = true;
			if (useLocalDist) {
				// The ground distance comes first; altitude is folded in only when both points
				// have a positive altitude.
				d = this.distanceWithoutAltitude(to);
				d = calDistanceWithAltitude(d, to);
				return d;
			}
			return This.distance(to.This);
		}

		return This.distance(to.This);
	}

	public double distanceWithoutAltitude(Coordinate to) {
		double d = 0;
		if (useLocApi == false) {
			boolean useLocalDist = true;
			if (useLocalDist) {
				// Spherical law of cosines: v is the cosine of the central angle between the two
				// points.
				double v =
								Math.sin(Math.toRadians(this.getLatitude())) *
								Math.sin(Math.toRadians(to.getLatitude())) +
								Math.cos(Math.toRadians(this.getLatitude())) *
								Math.cos(Math.toRadians(to.getLatitude())) *
								Math.cos(Math.toRadians(this.getLongitude() - to.getLongitude()));
				// Rounding can push v just past ±1, for example for identical points, so acos is
				// never called outside its domain and 0 is returned instead.
				if (v > 1d || v < -1d)
					return 0d;
				d = MathUtil.acos(v);
				d = Math.toDegrees(d);
				// The arc in degrees times 60 gives nautical miles, times 1.1515 gives statute
				// miles, and times 1609.344 gives meters. One degree of arc is about 111,190 m.
				d = d * 60 * 1.1515;
				d = d * 1609.344;
				return d;
			}
			return This.distance(to.This);
		}

		return This.distance(to.This);
	}

	/**
	 * Pythagoras on the ground distance and the altitude gap, used only when both altitudes are
	 * positive; for example, d = 300 with altitudes 500 and 100 gives 500.
	 */
	public double calDistanceWithAltitude(double d, Coordinate to) {
		float a1 = this.getAltitude();
		float a2 = to.getAltitude();
		if (a1 > 0 && a2 > 0) {
			float diff = a1 - a2;
			return (Math.sqrt(d * d + diff * diff));
		}
		else {
			return d;
		}
	}

	/**
	 * Only computeDistanceAndDirection supplies the value.
	 */
	public float azimuthTo(Coordinate to) {
		return computeDistanceAndDirection(to);
	}

	/**
	 * Returns only the forward azimuth in degrees, found with an iterative formula on the
	 * reference ellipsoid; no distance is returned.
	 */
	public float computeDistanceAndDirection(Coordinate to2) {
		double lat1 = this.getLatitude();
		double long1 = this.getLongitude();

		double lat2 = to2.getLatitude();
		double long2 = to2.getLongitude();

		double faz, baz, s;
		double r, tu1, tu2, cu1, su1, cu2, x, sx, cx, sy, cy, y, sa, c2a, cz, e, c, d;
		double azimuth = 0d;
		// flattening of the reference ellipsoid
		double f = 0.0033528106647474805;

		double eps = -12.5;

		// 0.01745329252 is π/180, converting degrees to radians.
		double glon1 = long1 * 0.01745329252;
		double glat1 = lat1 * 0.01745329252;
		double glon2 = long2 * 0.01745329252;
		double glat2 = lat2 * 0.01745329252;

		r = 1.0 - f;

		// Reduced latitudes as tan values scaled by (1 - f). A latitude of exactly ±90 makes cos
		// zero here.
		tu1 = r * Math.sin(glat1) / Math.cos(glat1);
		tu2 = r * Math.sin(glat2) / Math.cos(glat2);
		cu1 = 1.0 / Math.sqrt(1.0 + tu1 * tu1);
		su1 = cu1 * tu1;
		cu2 = 1.0 / Math.sqrt(1.0 + tu2 * tu2);
		s = cu1 * cu2;
		baz = s * tu2;
		faz = baz * tu1;
		x = glon2 - glon1;

		d = 0d;

		do {
			sx = Math.sin(x);

			cx = Math.cos(x);
			tu1 = cu2 * sx;
			tu2 = baz - su1 * cu2 * cx;
			sy = Math.sqrt(tu1 * tu1 + tu2 * tu2);
			cy = s * cx + faz;
			y = MathUtil.atan2(sy, cy);
			sa = s * sx / sy;
			c2a = -sa * sa + 1.0;
			cz = faz + faz;

			if (c2a > 0.0) {
				cz = -cz / c2a + cy;
			}
			e = cz * cz * 2.0 - 1.0;
			c = ( ( ( -3.0 * c2a + 4.0) * f + 4.0) * c2a * f) / 16.0;
			d = x;
			x = ( ( (e * cy * c + cz) * sy * c + y) * sa);
			x = (1d - c) * x * f + glon2 - glon1;

		}
		while (Math.abs(d - x) <= eps);

		// The azimuth comes from the sin/cos terms left in tu1 and tu2 by the loop, and negative
		// results are shifted up by 360.
		faz = MathUtil.atan2(tu1, tu2);
		// conversion rad-degree
		azimuth = faz / 0.01745329252;
		if (azimuth < 0)
			azimuth = azimuth + 360;
		// Seen from the north pole every direction is 180; from the south pole it is 0.
		if (lat1 == 90) {
			azimuth = 180;
		}
		else if (lat1 == -90) {
			azimuth = 0;
		}

		return (float) (azimuth);
	}

	/**
	 * Liefert true, wenn die Koordinate echt innerhalb des Rechtecks liegt.
	 * Ist einer der Eckpunkte null, wird false geliefert.
	 *
	 * @param topLeftPoint Coordinate
	 * @param bottomRightPoint Coordinate
	 * @return boolean
	 */
	public boolean contains(Coordinate topLeftPoint, Coordinate bottomRightPoint) {
		double lat = this.getLatitude();
		double lon = this.getLongitude();

		// Strict comparisons, so points on an edge are outside; for example, with corners (50, 5)
		// and (45, 10), the point (47, 8) is inside and (50, 8) is outside.
		return (topLeftPoint != null &&
						bottomRightPoint != null &&

						topLeftPoint.getLatitude()  >   lat &&
						bottomRightPoint.getLatitude()  <   lat &&
						topLeftPoint.getLongitude() <   lon &&
						bottomRightPoint.getLongitude() >   lon);
	}

	/**
	 * Liefert true, wenn die Koordinate echt innerhalb des Rechtecks liegt.
	 * Ist einer der Eckpunkte null, wird false geliefert.
	 *
	 * @param topRightPoint Coordinate
	 * @param bottomLeftPoint Coordinate
	 * @return boolean
	 */
	public boolean contains2(Coordinate topRightPoint, Coordinate bottomLeftPoint) {
		double lat = this.getLatitude();
		double lon = this.getLongitude();

		// The same strict box test, given the top-right and bottom-left corners instead.
		return (topRightPoint != null &&
						bottomLeftPoint != null &&

						topRightPoint.getLatitude() > lat &&
						bottomLeftPoint.getLatitude() < lat &&

						topRightPoint.getLongitude() > lon &&
						bottomLeftPoint.getLongitude() < lon);
	}

	/**
	 * Tests against a quadrilateral that may be tilted. All three corners must be non-null.
	 */
	public boolean contains(Coordinate topLeftPoint, Coordinate topRightPoint, Coordinate bottomRightPoint) {
		double lat = this.getLatitude();
		double lon = this.getLongitude();
		double topLeftLat = topLeftPoint.getLatitude();
		double topLeftLon = topLeftPoint.getLongitude();
		double topRightLat = topRightPoint.getLatitude();
		double topRightLon = topRightPoint.getLongitude();
		double bottomRightLat = bottomRightPoint.getLatitude();
		double bottomRightLon = bottomRightPoint.getLongitude();

		// When the top edge rises to the right, this raises the top bound to the edge's height at
		// the point's longitude; for example, top-left (10, 0), top-right (12, 10) and a point at
		// lon 5 give d = 2/10·5 = 1, so the bound becomes 11.
		if (topLeftLat < topRightLat){
			double d = (Math.abs(topLeftLat - topRightLat) / Math.abs(topLeftLon - topRightLon)) * Math.abs(lon - topLeftLon);
			topLeftLat += d;
		}
		// This does the same for a leaning right edge; for example, bottom-right (0, 8), top-right
		// (12, 10) and a point at lat 6 give d = 2/12·6 = 1, so the bound becomes lon 9.
		if (bottomRightLon < topRightLon){
			double d = (Math.abs(bottomRightLon - topRightLon) / Math.abs(topRightLat - bottomRightLat)) * Math.abs(lat - bottomRightLat);
			bottomRightLon += d;
		}

		return (
			topLeftLat > lat &&
			bottomRightLat < lat &&
			topLeftLon < lon &&
			bottomRightLon > lon
		);
	}

	/**
	 * Exact latitude and longitude equality, the same test as equals but typed.
	 */
	public boolean compareTo(Coordinate geo_loc) {
		return geo_loc.getLatitude() == this.getLatitude() && geo_loc.getLongitude() == this.getLongitude();
	}

	/**
	 * Copies through the setters, so a NaN altitude becomes 0.
	 */
	public Coordinate cloneCoordinate() {
		Coordinate ret = new Coordinate(0.0d,0.0d,0.0f);
		ret.setLatitude(this.getLatitude());
		ret.setLongitude(this.getLongitude());
		ret.setAltitude(this.getAltitude());
		return ret;
	}

	/**
	 * Lenient parser: the degree, minute and second parts are parsed as floats; for example,
	 * "-47:30:36" gives -(47 + 0.5 + 0.01) = -47.51. A non-numeric part throws
	 * NumberFormatException.
	 */
	static public double convert2(String coordinate_str) {
		float sign = 1.0f;
		final String parts[] = StringHelper.split(coordinate_str, ':',3);
		float dd = Float.valueOf(parts[0]).floatValue();
		// The sign comes from the degree part only and is applied to the whole sum.
		if (dd<0) {
			dd*=-1f;
			sign = -1f;
		}

		float mm=0f;
		float ss=0f;

		if (parts.length >= 2)  mm = Float.valueOf(parts[1]).floatValue();
		if (parts.length >= 3)  ss = Float.valueOf(parts[2]).floatValue();

		return sign*(dd + mm/60f + ss/3600f);
	}

	/**
	 * Funktion zur Konvertierung von String nach Koordinate
	 *
	 * @param coordinate String im Format [-]DD:MM:SS[.FFF] oder [-]DD:MM.MMMMM
	 * @return double
	 */
	static public double convert(String coordinate) {
		if (coordinate == null) {
			throw new NullPointerException();
		}
		coordinate = coordinate.trim();
		// These checks run outside the try block, so their exceptions reach the caller unwrapped.
		// "0:30" is the shortest accepted form.
		if (coordinate.length() < 4) {
			throw new IllegalArgumentException("Coordinate should have 3 parts, actual: " +
							coordinate.length() + " : " + coordinate);
		}

		final char lastChar = coordinate.charAt(coordinate.length() - 1);

		if ( (lastChar < '0') || (lastChar > '9')) {
			throw new IllegalArgumentException(
							"Last character is not between 0-9! " + lastChar);
		}

		int ddix, mmix; // Index of minutes part identification character
		ddix = coordinate.indexOf(':');
		if(ddix<1) throw new IllegalArgumentException("S1");
		// A leading zero on a degree part of two or more digits is rejected, as in "07:" or
		// "-07:", while "0:" and "-0:" are allowed.
		if(ddix > 1 && coordinate.charAt(0)=='0' || (ddix > 2 && coordinate.charAt(0)=='-' && coordinate.charAt(1)=='0')) throw new IllegalArgumentException("S2");
		try {
			int dd = Integer.parseInt(coordinate.substring(0, ddix)); // Degrees part is the part before the first ':'
			if (dd > 180 || dd < -180) {
				throw new IllegalArgumentException(
					"Value should be between -180 and 180! : " +
					dd);
			}

			int sign = 1;
			// The sign comes from the text, not from dd, so "-0:30.0" still gives -0.5 even though
			// dd parses as 0.
			if (coordinate.startsWith("-")) {
				sign = -1;
				dd = -dd;
			}

			int inputType = 1; // DD:MM:SS by default
			String mmstr = null;  // Will contain the string representation of the minutes part
			double mm = 0.0d;
			mmix = coordinate.indexOf(':', ddix + 1);
			// With only one colon, the input is DD:MM.MMMMM.
			if (mmix < 1) { // Given coordinate in DD MM.MMMMM format.
				inputType = 2;
				mmix = coordinate.length();
			}

			if (inputType == 2) { // [S]DD:MM.MMMMM
				mmstr = coordinate.substring(ddix + 1, coordinate.length()); // Minutes
				if (mmstr.length() < 2) {
					throw new IllegalArgumentException(
						"Length < 2 \"" + mmstr + "\"");
				}
				if (mmstr.length() > 2) {

					if (mmstr.charAt(2) != '.') {
						throw new IllegalArgumentException(
							"Missing . at 2 " + mmstr);
					}
				}
				// First char is 0-9?
				char minIntChar1 = mmstr.charAt(0);
				if ( (minIntChar1 < '0') || (minIntChar1 > '9')) {
					throw new IllegalArgumentException(
						"minIntChar1 character is not between 0-9! " + lastChar);
				}

				// Second char is 0-9?
				char minIntChar2 = mmstr.charAt(1);
				if ( (minIntChar2 < '0') || (minIntChar2 > '9')) {
					throw new IllegalArgumentException(
						"minIntChar2 character is not between 0-9! " + lastChar);
				}
				// At most two digits, a dot, and five decimals.
				if (mmstr.length() > (2 + 6)) {
					throw new IllegalArgumentException(
						"Length>8 " +
						mmstr.length());
				}

				mm = Double.parseDouble(mmstr);
				if ( (mm >= 60d) || (mm < 0)) {
					throw new IllegalArgumentException(
						"Minutes and seconds must be 0-59!");
				}

				// For example, "47:30.5" gives 47 + 30.5/60 = 47.508333; this form accepts results
				// in [-180, 180].
				double res = sign *
								(dd + (mm / 60d));

				if ( (res > 180) || (res < -180)) {
					throw new IllegalArgumentException("S3");
				}
				return res;
			}
			else if (inputType == 1) { // [S]DD:MM:SS[.FFF] or [S]DD:MM:SS
				//check mm if it is well formated
				if ( (mmix - (ddix + 1)) < 2) {
					throw new IllegalArgumentException("S4");
				}
				mmstr = coordinate.substring(ddix + 1, mmix);
				// A fractional minute such as "30.5" passes this dot check, but Integer.parseInt
				// below rejects it, ending in S16.
				if (mmstr.length() > 2 && mmstr.charAt(2) != '.') {
					throw new IllegalArgumentException("S5");
				}
				char minIntChar1 = mmstr.charAt(0);
				if ( (minIntChar1 < '0') || (minIntChar1 > '9')) {
					throw new IllegalArgumentException("S6");
				}
				char minIntChar2 = mmstr.charAt(1);
				if ( (minIntChar2 < '0') || (minIntChar2 > '9')) {
					throw new IllegalArgumentException("S7");
				}

				mm = Integer.parseInt(mmstr);
				if ( (mm > 59) || (mm < 0)) {
					throw new IllegalArgumentException("S8");
				}

				String ssstr = null; // Will contain the string representation of the seconds part
				double ss = 0.0d;
				// The seconds part is optional; "47:30" never gets here, because it takes the
				// one-colon branch.
				if (mmix != coordinate.length()) {

					ssstr = coordinate.substring(mmix + 1, coordinate.length());
					if (ssstr.length() < 2) {
						throw new IllegalArgumentException("S9");
					}
					if (ssstr.length() > 2 && ssstr.charAt(2) != '.') {
						throw new IllegalArgumentException();
					}

					// First char is 0-9?
					char secIntChar1 = ssstr.charAt(0);
					if ( (secIntChar1 < '0') || (secIntChar1 > '9')) {
						throw new IllegalArgumentException("S10");
					}

					// Second char is 0-9?
					char secIntChar2 = ssstr.charAt(1);
					if ( (secIntChar2 < '0') || (secIntChar2 > '9')) {
						throw new IllegalArgumentException("S11");
					}

					ss = Double.parseDouble(ssstr);
					if (ss >= 60.000) {
						throw new IllegalArgumentException("S13");
					}
					if (ss < 0) {
						throw new IllegalArgumentException("S13");
					}

				}

				double res = sign * (dd + (mm / 60d) + (ss / 3600d));

				// This form accepts only [-180, 180), so "180:00:00" fails while "-180:00:00"
				// passes.
				if ( (res >= 180) || (res < -180)) {
					throw new IllegalArgumentException("S14");
				}

				return res;
			}
			else {
				throw new IllegalArgumentException("S15");
			}
		}
		catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("S16");
		}
		catch (Exception e) {
			throw new IllegalArgumentException("S17" + e);
		}
	}

	/**
	 * convert a Coordinate field to a String
	 * OutputType
	 * DD_MM_SS    DD:MM:SS
	 * DD_MM_SS_F  DD:MM:SS.[FFF]
	 * DD_MM       DD:MM.MMMMM
	 * DD          DD.DDDD
	 * DD6         DD.DDDDDD
	 */
	static public String convert(double value, int outputType) {
		final double coordinate = value;

		if (coordinate >= 180.0d || coordinate < -180.0d) {
			throw new IllegalArgumentException();
		}
		// NaN passes the range test because its comparisons are false, so it is caught here
		// instead.
		if (Double.isNaN(coordinate)) {
			throw new IllegalArgumentException();
		}

		int dd;
		int mm;
		int mmi;
		int mmd; // mmi= minutes, mmd= minutes decimal part
		int ssi;
		int ssd;
		int rmm; // rmm = rounded minutes
		int rss; // rss = "    " seconds
		StringBuffer result = new StringBuffer(16);
		boolean sign = (coordinate < 0);
		double c = Math.abs(coordinate);
		if (outputType == DD_MM) {

			// Rounds to units of 1e-5 minute; for example, 47.508333 gives rmm = 285,050,000, dd =
			// 47, mmi = 30 and mmd = 50,000.
			rmm = (int) Math.floor( (c * 6000000d) + 0.5d); //  Round minutes
			dd = rmm / 6000000; // Get degrees
			mmi = rmm / 100000 - 60 * dd; // Get minutes
			mmd = rmm - 100000 * (60 * dd + mmi); // Get decimal part

			result.append( (sign ? "-" : "")); // Sign

			result.append(dd);
			result.append(":");

			// Leading zeroes for minutes
			result.append( ( (mmi >= 10) ? "" : "0"));

			// Minutes
			result.append(mmi);

			result.append(".");

			// Leading zeroes for minute decimal part
			if (mmd != 0) {
				if (mmd < 10) {
					result.append("0000");
				}
				else if (mmd < 100) {
					result.append("000");
				}
				else if (mmd < 1000) {
					result.append("00");
				}
				else if (mmd < 10000) {
					result.append("0");
				}

				while ( (mmd % 10) == 0) {
					mmd = mmd / 10;
				}
			}

			// Minute decimal part
			result.append(mmd);
			return result.toString();
		}
		else if (outputType == DD_MM_SS ||
						outputType == DD_MM_SS_F) {
			// Rounds to thousandths of a second; for example, 47.51 gives rss = 171,036,000, which
			// yields 47, 30 and 36 with ssd 0, so the output is "47:30:36".
			rss = (int) Math.floor( (c * 3600000d) + 0.5d); //  Round seconds
			dd = rss / 3600000; // Get degrees
			mm = rss / 60000 - 60 * dd; // Get minutes
			ssi = rss / 1000 - (3600 * dd + 60 * mm); // Get seconds
			ssd = rss - 1000 * (3600 * dd + 60 * mm + ssi); // Get decimal part

			result.append( (sign ? "-" : "")); // Sign
			result.append(dd);
			result.append(":");

			// Leading zeroes for minutes
			result.append( ( (mm >= 10) ? "" : "0"));

			// Minutes
			result.append(mm);

			result.append(":");

			// Leading zeroes for seconds
			result.append( ( (ssi >= 10) ? "" : "0"));

			// Seconds
			result.append(ssi);

			// DD_MM_SS drops ssd without rounding it into the seconds. DD_MM_SS_F always appends
			// the dot, so a zero fraction prints as "47:30:36.".
			result.append( ( (outputType != DD_MM_SS_F)
											? ""
											: "."));

			if ( (ssd != 0) &&
					 (outputType == DD_MM_SS_F)) {

				if (ssd < 10) {
					result.append("00");
				}
				else if (ssd < 100) {
					result.append("0");
				}
				while ( (ssd % 10) == 0) {
					ssd = ssd / 10;
				}
				result.append(ssd);
			}
			return result.toString();
		}
		else if (outputType == DD) {
			// Truncates toward zero, keeping the sign; for example, 47.51237 becomes 47.5123.
			value = (int) (value * 10000d);
			value = value / 10000d;
			return Double.toString(value);
		}
		else if (outputType == DD6) {
			value = (int) (value * 1000000d);
			value = value / 1000000d;
			return Double.toString(value);
		}
		// UTM, CH1903, UTMREF_MGRS and unknown ids have no text form here.
		throw new IllegalArgumentException("OutputType " + outputType);
	}

	/**
	 * The same text as Formatter.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(convert(this.getLatitude(), DD_MM_SS));
		sb.append(",");
		sb.append(convert(this.getLongitude(), DD_MM_SS));
		return sb.toString();
	}


}
