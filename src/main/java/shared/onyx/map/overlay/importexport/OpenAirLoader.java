/*
 * Loads OpenAir airspace text into FlightZoneOverlay polygons at construction time. loadFromStream
 * calls readNextPolygon until it returns null. Each call reads one record of attribute lines and
 * DP vertex lines up to a blank line, and toCoordinate and getDegrees parse the colon-separated DP
 * coordinates. readNext then enumerates the stored overlays.
 */
package shared.onyx.map.overlay.importexport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import shared.onyx.geometry.Point2d;
import shared.onyx.geometry.Polygon2d;
import shared.onyx.io.BufferedReader2;
import shared.onyx.io.FileIo;
import shared.onyx.log.OnyxLogger;
import shared.onyx.map.overlay.AOverlay;
import shared.onyx.map.overlay.FlightZoneOverlay;
import shared.onyx.map.overlay.style.IDrawingStyleDefinitions;
import shared.onyx.util.VectorNS;

/**
 * <p>
 * Loads airspace files in OpenAir format.
 * <p>
 */
public class OpenAirLoader extends AOverlayReader implements IOverlayReader {

	public Hashtable							Errors	= new Hashtable();
	private Enumeration<AOverlay> mCurrentEnumeration;
	public VectorNS<AOverlay>				Overlays	= new VectorNS<AOverlay>();

/**
	 * loads overlays
	 * 
	 * @throws Exception
	 */
	public OpenAirLoader(IDrawingStyleDefinitions styles, String ovlFile) throws Exception {
		long start = System.currentTimeMillis();
		new FileIo(ovlFile) {

			@Override
			protected void process(InputStream istream, OutputStream ostream, Object context) throws Exception {
				loadFromStream(istream);
			}
		}.process();
		long duration = System.currentTimeMillis() - start;
		OnyxLogger.info("Loading '" + ovlFile + "' duration: " + duration + "ms");
	}

	private void loadFromStream(InputStream istr) throws IOException {
		BufferedReader2 reader = new BufferedReader2(new InputStreamReader(istr, "UTF-8"));
		while (true) {
			AOverlay next = readNextPolygon(reader);
			if (next == null) {
				return;
			}
			Overlays.add(next);
		}
	}

	// sample one:
	// AC D
	// AN 2000-5000 ED-Ixx ESSEN
	// AL FL50
	// AH 9000
	// DP 51:31:46 N 006:22:35 E
	// DP 51:29:22 N 006:40:31 E
	// DP 51:31:28 N 006:48:51 E
	// DP 51:38:36 N 006:30:56 E
	// DC 7.5
	// V D=+

	private AOverlay readNextPolygon(BufferedReader2 reader) throws IOException {
		boolean[] oneDigit = new boolean[1];
		VectorNS<Point2d> coordinates = new VectorNS<Point2d>();
		// A record ends at the first blank line after at least one DP line. Blank lines before any
		// DP are skipped, so attributes can come before the vertices with blank lines in between.
		FlightZoneOverlay ret = new FlightZoneOverlay();
		String line;
		while (true) {
			line = reader.readLine();
			if (line == null) {
				break;
			}
			if (line.startsWith("DP")) {
				coordinates.add(toCoordinate(line, oneDigit));
			} else {
				if (line.length() == 0) {
					if (coordinates.size() > 0) {
						break;
					}
				} else {
					// Attribute values start at column 3, after the two-letter key and a space,
					// and AC only matches with that space. Lines with any other key, including
					// comments and DC or V lines, are ignored.
					if (line.startsWith("AH")) {
						ret.setHigh(line.substring(3));
					} else if (line.startsWith("AL")) {
						ret.setLow(line.substring(3));
					} else if (line.startsWith("AC ")) {
						ret.setAc(line.substring(3));
					} else if (line.startsWith("AN")) {
						ret.setDescription(line.substring(3));
					} else if (line.startsWith("*")) {
						// ignore comment
					}
				}
			}

		}
		// Returns null only at end of file with no vertices, which stops loading; a final record
		// that has vertices is still returned.
		if (line == null && coordinates.size() == 0) {
			return null;
		}
		ret.setPolygon(new Polygon2d(coordinates));
		return ret;
	}

	static Point2d toCoordinate(String p, boolean[] retOneDigit) {
		double lat = getDegrees(p, 3, retOneDigit);
		// retOneDigit reports whether the latitude degrees had one digit, which moves the
		// longitude start from column 14 to 13.
		int offset = retOneDigit[0] ? -1 : 0;
		double lon = getDegrees(p, 14 + offset, retOneDigit);
		return new Point2d(lon, lat);
	}

	static double getDegrees(String input, int idx, boolean[] retOneDigit) {

		int degrees;
		// Worked example for DP 51:31:46 N 006:22:35 E: latitude at 3 has two-digit degrees, with
		// minutes at 6, seconds at 9 and the letter at 12, giving 51.5294. Longitude at 14 has
		// three digits, so offset 1 puts minutes at 18, seconds at 21 and the letter at 24, giving
		// 6.3764.
		boolean oneDigit = input.charAt(idx + 1) == ':';
		// Three-digit degrees (longitude) shift every later field one column right.
		boolean threeDigit = !oneDigit && input.charAt(idx + 2) != ':';
		if (threeDigit) {
			degrees = (input.charAt(idx + 0) - '0') * 100 + getInt(input, idx + 1, false);
		} else {
			degrees = getInt(input, idx + 0, oneDigit);
		}
		// With one-digit degrees such as 5:31:46, offset -1 moves every later field one column
		// left.
		int offset = oneDigit ? -1 : (threeDigit ? 1 : 0);
		int minutes = getInt(input, idx + 3 + offset, false);
		int seconds = getInt(input, idx + 6 + offset, false);

		// 00000000001111111111222222222233333333334444444444
		// 01234567890123456789012345678901234567890123456789
		// DP010:00:00N002:00:30E
		char orientation = input.charAt(idx + 9 + offset);
		double sign = orientation == 'S' || orientation == 'W' ? -1 : 1;
		if (retOneDigit != null) {
			retOneDigit[0] = oneDigit;
		}
		return sign * (degrees + (minutes / 60.0) + (seconds / (60.0 * 60.0)));
	}

	/**
	 * With oneDigit set, a single character is the value; otherwise two characters are read as
	 * tens and units.
	 */
	private static int getInt(String input, int idx, boolean oneDigit) {
		int high;
		int low;
		if (oneDigit) {
			high = 0;
			low = input.charAt(idx + 0) - '0';
		} else {
			high = input.charAt(idx + 0) - '0';
			low = input.charAt(idx + 1) - '0';
		}
		return high * 10 + low;
	}

	@Override
	public AOverlay readNext() throws Exception {
		// The enumeration is created on the first call only, so the overlays are handed out a
		// single time.
		if (this.mCurrentEnumeration == null) {
			mCurrentEnumeration = Overlays.elements();
		}
		if (mCurrentEnumeration.hasMoreElements()) {
			return mCurrentEnumeration.nextElement();
		} else {
			return null;
		}
	}

	@Override
	public void close() throws Exception {
	}

}
