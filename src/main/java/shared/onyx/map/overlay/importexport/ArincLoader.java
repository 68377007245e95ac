/*
 * Loads flight zones from a fixed-column text file into FlightZoneOverlay objects, all at
 * construction time. The constructor opens the file through FileIo. loadFromStream skips two
 * header lines and calls readNextPolygon until it returns null, storing each polygon in Overlays.
 * readNext then hands out the stored overlays one at a time through an enumeration it creates on
 * its first call.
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

public class ArincLoader extends AOverlayReader implements IOverlayReader {

	public Hashtable				Errors					= new Hashtable();
	private Enumeration<AOverlay>	mCurrentEnumeration;
	public VectorNS<AOverlay>		Overlays				= new VectorNS<AOverlay>();

	/**
	 * loads overlays
	 * 
	 * @throws Exception
	 */
	public ArincLoader(IDrawingStyleDefinitions styles, String ovlFile) throws Exception {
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
		reader.readLine(); // skip first line
		reader.readLine(); // skip second line
		// Each readNextPolygon call consumes lines up to and including one closing GE record, so
		// the reader advances through the file one polygon at a time.
		while (true) {
			AOverlay next = readNextPolygon(reader);
			if (next == null) {
				return;
			}
			Overlays.add(next);
		}
	}

	// SEUMA POLYSACACAO8PBUEAEMSDF B 00000.00N000003.55E360.00SCOO04

	public static boolean isInterstingLine(String line) {
		// Only records with this five-character prefix are used; readNextPolygon skips every other
		// line.
		return line.startsWith("SEURU");
	}

	// line:
	// 00000000111111111122222222223333333333444444444455555555556666666666777777777788888888889999999999000000000011111111112222222222333333333344444444445555555555666666666677777777778888888888999999999900000000001111111111
	// 01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890
	// SEUCA POLYEDDEDRZRHEC C3710004542328N0075853366E 0069GS 0061500.0 SMAT FATTR DDRI
	// 0078AGL098000098000AIS DDRI++
	private AOverlay readNextPolygon(BufferedReader2 reader) throws IOException {
		
		boolean[] oneDigit = new boolean[1];
		VectorNS<Point2d> coordinates = new VectorNS<Point2d>();
		FlightZoneOverlay ret = null;
		while (true) {
			String line = reader.readLine();
			if (line == null) {
				return null;
			}
			if (isInterstingLine(line)) {
				// Columns 30 and 31 hold the record kind: G adds a vertex, GE adds the final
				// vertex and closes the polygon, and other kinds are ignored.
				String type = line.substring(30, 32).trim();
				if (type.equals("G")) {
					coordinates.add(getCoordinate(line, 32));
					// Zone attributes come from the first G record only: class at column 16, lower
					// and upper limits at 81-86 and 87-92, and the description at 93-122, trimmed.
					if (ret == null) {
						ret = new FlightZoneOverlay();
						String ac = line.substring(16, 17);
						ret.setAc(ac);
						String low = line.substring(81, 87);
						ret.setLow(toHeight(low));
						String high = line.substring(87, 93);
						ret.setHigh(toHeight(high));
						/*
						00000000001111111111222222222233333333334444444444555555555566666666667777777777888888888899999999990000000000
						01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789
						SEURA POLYMG     LFXXA      P OAEM002YMG 05899.00N001154.90E LNOATO022TATO23851237480BT ONAT

						*/
						String description = line.substring(93, 123);
						ret.setDescription(description.trim());
					}
				} else {
					if (type.equals("GE")) {
						// A GE seen before any G record is ignored. Reaching end of file before a
						// GE returns null, which drops the vertices collected so far and also ends
						// loading.
						if (ret != null) {
							coordinates.add(getCoordinate(line, 32));
							if (coordinates.size() < 3) {
								System.out.println("aa");
							}
							ret.setPolygon(new Polygon2d(coordinates));
							return ret;
						}
					}
				}
			}
		}
	}

	/**
	 * Turns a six-character limit field into text, where the sixth character is a reference flag
	 * and the first five are the value. UNLTD and FL values pass through, GND becomes 0agl, and
	 * one leading zero is removed. The flag A selects agl and anything else msl. Example: 05500A
	 * gives 5500agl, and 00350M gives 0350msl.
	 */
	static String toHeight(String h) {
		char lastChar = h.charAt(5);
		h = h.substring(0, h.length() - 1);
		if (h.equals("UNLTD")) {
			return h;
		}
		if (h.trim().equals("GND")) {
			return "0agl";
		}
		if (h.startsWith("FL")) {
			return h;
		}
		if (h.length() > 1) {
			if (h.charAt(0) == '0') {
				h = h.substring(1);
			}
		}
		if (lastChar == 'A') {
			return h + "agl";
		}
		return h + "msl";
	}

	/**
	 * Reads latitude at idx as a cardinal letter plus DDMMSS, and longitude at idx+9 as a cardinal
	 * letter plus DDDMMSS. The result has x = longitude and y = latitude.
	 */
	static Point2d getCoordinate(String line, int idx) {
		char latCardinal = line.charAt(idx);
		double lat = getDegrees(line, idx, false);
		double lon = getDegrees(line, idx + 9, true);
		return new Point2d(lon, lat);
	}

	static double getDegrees(String input, int idx, boolean threeDigitsForDegrees) {

		int degrees;
		char orientation = input.charAt(idx);
		int offset = threeDigitsForDegrees ? 1 : 0;
		degrees = threeDigitsForDegrees ? getInt3(input, idx + 1) : getInt(input, idx + 1);
		int minutes = getInt(input, idx + 3 + offset);
		int seconds = getInt(input, idx + 5 + offset);

		// Example: N471530 gives 47 + 15/60 + 30/3600 = 47.2583; S or W makes the value negative.
		double sign = orientation == 'S' || orientation == 'W' ? -1 : 1;
		return sign * (degrees + (minutes / 60.0) + (seconds / (60.0 * 60.0)));
	}

	/**
	 * Reads two characters as decimal digits, so '0','7' gives 7.
	 */
	private static int getInt(String input, int idx) {
		int high = input.charAt(idx + 0) - '0';
		int low = input.charAt(idx + 1) - '0';
		return high * 10 + low;
	}

	private static int getInt3(String input, int idx) {
		int high = input.charAt(idx + 0) - '0';
		int mid = input.charAt(idx + 1) - '0';
		int low = input.charAt(idx + 2) - '0';
		return high * 100 + mid * 10 + low;
	}

	@Override
	public AOverlay readNext() throws Exception {
		// The enumeration is created once, so repeated calls walk the list a single time and then
		// keep returning null.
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
